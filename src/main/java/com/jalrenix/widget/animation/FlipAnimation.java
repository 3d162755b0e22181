package com.jalrenix.widget.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class FlipAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final int pivotXType;
	private final float pivotX;
	private final int pivotYType;
	private final float pivotY;
	private float resolvedPivotX;
	private float resolvedPivotY;
	private Camera camera;
	private final int axis; // 0 for X, 1 for Y, else Z

	/**
	 * Creates a new 3D flip animation that rotates around the given axis, between the given angles,
	 * about the given pivot.
	 */
	public FlipAnimation(int pAxis, float pFromDegrees, float pToDegrees, int pPivotXType, float pPivotX,
			int pPivotYType, float pPivotY) {
		axis = pAxis;
		fromDegrees = pFromDegrees;
		toDegrees = pToDegrees;
		pivotXType = pPivotXType;
		pivotX = pPivotX;
		pivotYType = pPivotYType;
		pivotY = pPivotY;
	}


	@Override
	public final void initialize(int pWidth, int pHeight, int pParentWidth, int pParentHeight) {
		super.initialize(pWidth, pHeight, pParentWidth, pParentHeight);
		// The camera exists only after initialize, which must run before applyTransformation.
		camera = new Camera();
		// For example, a pivot of (0.5, 1.0) relative to self on a 200x100 view gives (100, 100).
		resolvedPivotX = resolveSize(pivotXType, pivotX, pWidth, pParentWidth);
		resolvedPivotY = resolveSize(pivotYType, pivotY, pHeight, pParentHeight);
	}


	@Override
	protected final void applyTransformation(float pInterpolatedTime, Transformation pTransformation) {
		Matrix matrix = pTransformation.getMatrix();
		// Save and restore keep rotations from piling up across frames.
		camera.save();
		// The angle runs from fromDegrees to toDegrees, e.g. 45 at half time for 0 to 90.
		final float angle = fromDegrees + (toDegrees - fromDegrees) * pInterpolatedTime;
		switch (axis) {
			case 0:
				camera.rotateX(angle);
				break;
			case 1:
				camera.rotateY(angle);
				break;
			default:
				camera.rotateZ(angle);
		}
		camera.getMatrix(matrix);
		camera.restore();
		// Moving to the pivot and back makes the rotation turn about the pivot, not the corner.
		matrix.preTranslate(-resolvedPivotX, -resolvedPivotY);
		matrix.postTranslate(resolvedPivotX, resolvedPivotY);
	}
}
