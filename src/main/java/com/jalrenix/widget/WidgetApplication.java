/*
 * Starts a BugSense crash-reporting session when the application is created and closes it on
 * termination, but only when the app is not debuggable.
 */
package com.jalrenix.widget;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bugsense.trace.BugSenseHandler;

public class WidgetApplication extends Application {

	@Override
	public void onCreate() {
		if (!isDebuggable()) {
			BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		}
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        if (!isDebuggable()) {
            BugSenseHandler.closeSession(this);
        }
        super.onTerminate();
    }

    
    /**
     * Reads the FLAG_DEBUGGABLE bit from the app's own package info; a NameNotFoundException is
     * rethrown unchecked, since the package looked up is the app itself.
     */
    private boolean isDebuggable() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Unbelievable!!!", e);
		}
    }
}
