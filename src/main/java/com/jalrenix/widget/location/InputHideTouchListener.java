/*
 * Hides the soft keyboard whenever the city list is touched.
 */
package com.jalrenix.widget.location;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class InputHideTouchListener implements View.OnTouchListener {

	private CityPickerActivity activity;

	InputHideTouchListener(CityPickerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.cityListView.getWindowToken(), 0);
		// Returning false leaves the touch to the list, so scrolling and row clicks still work.
		return false;
	}

}
