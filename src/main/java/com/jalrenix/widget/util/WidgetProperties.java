package com.jalrenix.widget.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class to get properties for the Widget. Contains methods to get properties for the widget, from
 * asset folder, with possibility to overwrite them from a file on external storage (widget.properties)
 * when the app is debuggable.
 */
public class WidgetProperties {

	/**
	 * Built once from the first context passed. Contexts passed to later getInstance calls are
	 * ignored.
	 */
	private static volatile WidgetProperties instance;
	private Properties properties;
	/**
	 * Resolved once, when the class loads.
	 */
	private static final String propertiesPath = Environment.getExternalStorageDirectory() + "/widget.properties";
	private static final String tag = WidgetProperties.class.getName();
	
	private WidgetProperties(Context applicationContext) {
        Properties localFileProperties = null;
        // If the app is debuggable allow to overwrite values in assets/widget.properties with values in widget.properties on external storage
        if (isDebuggable(applicationContext)) {
        	FileInputStream fileInputStream = null;
            File file = new File(propertiesPath);
            if (file.exists()) {
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (FileNotFoundException ex) {
                    // Local file is unreadable; use asset properties only
                }
            }
            if (fileInputStream != null) {
                localFileProperties = loadProperties(fileInputStream);
            }
        }

		InputStream assetInputStream = null;
		try{
			assetInputStream = applicationContext.getAssets().open("widget.properties");
		}catch (IOException ex) {
            // No asset properties available
        }
        Properties properties = null;
		// If the asset file cannot be opened, properties stays null. getProperty then returns
		// defaults, and the local file is ignored too.
		if (assetInputStream != null) {
			properties = loadProperties(assetInputStream);
		}
		// Only use properties if the asset file was loaded
		if (properties != null) {
			this.properties = properties;

			// If file success and also local file success we will add both property bags
			if(localFileProperties != null){
				// Loaded after the asset values, so a key present in both files takes the local
				// file's value.
				this.properties.putAll(localFileProperties);
			}
		}
	}

    /**
     * Method loads properties from input stream
     *
     * @param inputStream
     * @return properties
     * */
    private static Properties loadProperties(InputStream inputStream) {
        Properties properties = new Properties();
        try (InputStream in = inputStream) {
            // On a read failure, the keys parsed before the error are kept and returned. The
            // stream is closed either way.
            properties.load(in);
        } catch (IOException ex) {
		    // Keep whatever was loaded before the failure
        }
        return properties;
    }

    /**
     * Method detects whether the app is debuggable (use to enable overwriting
     * some values)
     *
     * @param applicationContext
     * @return true if activity is debugable, false otherwise
     * */
    private static boolean isDebuggable(Context applicationContext) {
        boolean debuggable = false;
        String packageName = applicationContext.getApplicationContext().getPackageName();
        PackageManager pm = applicationContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // Tests the FLAG_DEBUGGABLE bit of the installed package's flags. A failed package
            // lookup counts as not debuggable.
            debuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.error(ex);
        }
        return debuggable;
    }
	
	/**
	 * Method returns single instance for this class.
	 * 
	 * @return WidgetProperties
	 */
	public static WidgetProperties getInstance(Context applicationContext){
		// Double-checked, so the lock is taken only while no instance exists yet.
		if(instance == null){
			synchronized (WidgetProperties.class) {
				if(instance == null){
					instance = new WidgetProperties(applicationContext);
				}
			}
		}
		return instance;
	}
	
	
	/**
	 * Method to get property, or default value if property from properties file doesn't exist.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return String
	 */
	public String getProperty(String propertyName, String defaultValue){
		// Returns defaultValue when nothing was loaded or the key is absent. A key present with an
		// empty value returns "".
		if(properties == null)
			Logger.verbose(tag, "No properties loaded");
		else if(properties.containsKey(propertyName))
			return properties.getProperty(propertyName);
		
		return defaultValue;
	}
}
