/*
 * Reports every editor action on the search box as handled, so the keyboard's action key adds
 * nothing to the text-change search.
 */
package com.jalrenix.widget.location;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionConsumer implements
		android.widget.TextView.OnEditorActionListener {

	EditorActionConsumer(CityPickerActivity activity) {
	}

	@Override
	public final boolean onEditorAction(TextView view, int actionId,
			KeyEvent event) {
		return true;
	}
}
