/*
 * Activity that only shows the tutorial layout, with no logic beyond setting that content view.
 */
package com.jalrenix.widget;

import android.app.Activity;
import android.os.Bundle;

import com.jalrenix.weather.clock.widget.R;

public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
    }
}
