/*
 * Fetches the current weather for the address stored in a widget's settings and caches it there
 * for one hour. getWeatherForecast first asks getCachedForecast, which returns the cache only when
 * isCachedForecastValid accepts it. Otherwise it POSTs the coordinates as JSON to a configured
 * URL, parses the reply into WeatherData and saves it. When that request yields nothing, the saved
 * cache is returned even if stale, and getCacheExpiry reports when saved data stops counting as
 * valid.
 */
package com.jalrenix.widget.weather;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.os.Build;

import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.util.Logger;
import com.jalrenix.widget.util.WidgetProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherProvider {
    private final String userAgent;
    private final String weatherUrl;
    private WidgetSettings preferences;

    public WeatherProvider(WidgetSettings preferences, Context context) {
        this.preferences = preferences;
        this.userAgent = buildUserAgent(context);
        // The endpoint comes from the widget properties, with a built-in default when the property
        // is absent.
        this.weatherUrl = WidgetProperties.getInstance(context).getProperty("WEATHER_URL", "https://weather.example/weathercc");
    }

    /**
     * Load the weather forecast for the location defined in the preferences object.
     *
     * @return updated weather data
     */
    public final WeatherData getWeatherForecast() {

        // Without an address there are no coordinates to query, so null is returned without
        // touching the cache.
        Address addr = preferences.getAddress();
        if (addr == null) {
            Logger.warn("WeatherProvider.getWeatherForecast: Unable to retrieve weather forecast: Locality is NULL");
            return null;
        }
        WeatherData wd = getCachedForecast();
        boolean updweather = (wd == null);
        if (updweather) {
            try {
                Logger.info("WeatherProvider.getWeatherForecast: city=[%s], country=[%s]", addr.getLocality(),
                        addr.getCountryName());
                wd = requestForecast(addr.getLatitude(), addr.getLongitude());
            } catch (Exception e) {
                Logger.info("getWeatherForecast: Unable to obtain weather forecast over network");
                Logger.error("getWeatherForecast: ", e);
            }

            if (wd != null) {
                // The saved record carries the locality it was fetched for.
                wd.setCity(addr.getLocality());
                updateWeatherCache(wd);
            } else {
                // Attempt to load from cache
                wd = preferences.getWeatherCache();
                if (wd == null) {
                    Logger.info("WeatherProvider.getWeatherForecast: Unable to load from cache");
                    return null;
                }
            }
        }

        return wd;
    }

    /**
     * Returns the cached weather forecast if it is still valid.
     *
     * @return cached weather data, or null
     */
    public final WeatherData getCachedForecast() {

        WeatherData wd = null;
        Address addr = preferences.getAddress();
        if (addr == null) {
            Logger.warn("WeatherProvider.getWeatherForecast: Unable to retrieve weather forecast: Locality is NULL");
            return wd;
        }

        if (isCachedForecastValid()) {
            wd = preferences.getWeatherCache();
            if (wd == null) {
                Logger.info("WeatherProvider.getWeatherForecast: Unable to load from cache");
                return wd;
            }
            Logger.verbose("WeatherProvider.getWeatherForecast: weather from cache.");
        }
        return wd;
    }

    /**
     * Rejects the cache when it is empty, when its timestamp lies in the future (e.g. the device
     * clock was set back), when it is older than one hour (3600000 ms), when there is no address,
     * or when the current locality differs from the cached city, ignoring case.
     */
    private boolean isCachedForecastValid() {
        boolean isvalid = true;
        if (preferences.getWeatherCache() == null) {
            isvalid = false;
            Logger.verbose("WeatherProvider.isCachedForecastValid: cache empty");
        } else {
            long time = preferences.getWeatherCacheTimestamp();
            long now = Calendar.getInstance().getTimeInMillis();
            if (now - time < 0) {
                isvalid = false;
                Logger.verbose("WeatherProvider.isCachedForecastValid: seems that data has been changed on device: "
                    + time);
            } else if (now - time > 3600000) {
                isvalid = false;
                Logger.verbose("WeatherProvider.isCachedForecastValid: cache is out of date: " + time);
            } else if (preferences.getAddress() == null) {
                isvalid = false;
                Logger.verbose("WeatherProvider.isCachedForecastValid: address info empty");
            } else {
                String cache_city = preferences.getCityCache();

                if (!preferences.getAddress().getLocality().equalsIgnoreCase(cache_city)) {
                    isvalid = false;
                    Logger.verbose("WeatherProvider.isCachedForecastValid: city changed - was " + cache_city + " is "
                        + preferences.getAddress().getLocality());
                }
            }
        }
        return isvalid;
    }

    public final long getCacheExpiry() {
        long cachetime = preferences.getWeatherCacheTimestamp();
        // -1 passes through unchanged; otherwise a timestamp of 1000000 gives 4600000, the moment
        // after which isCachedForecastValid rejects the cache.
        if (cachetime != -1) {
            return cachetime + 3600000;
        }
        return -1;
    }

    private WeatherData requestForecast(double latitude, double longitude) throws IOException {
        Logger.verbose("WeatherProvider.requestWeather() url = " + weatherUrl);
        // The body sends both coordinates as JSON strings, e.g.
        // {"latitude":"51.5","longitude":"-0.1"}.
        JSONObject json = buildRequestJson(latitude, longitude);
        if (json == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(weatherUrl).openConnection();
            conn.setRequestProperty("content-type", "application/json");
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes());
            // Any status other than 200 falls through to return null; reading the status also
            // completes the request written above.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int count;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole response is buffered in memory before parsing.
                while ((count = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                return parseForecast(baos.toByteArray());
            }
        } finally {
            if (conn != null) {
                // Runs on every path, including exceptions thrown while writing or reading.
                conn.disconnect();
            }
        }
        return null;
    }

    private static WeatherData parseForecast(byte[] result) {
        WeatherData wd = null;
        String str_result = new String(result);
        Logger.verbose("Trying to parse result from server " + str_result);
        try {
            JSONObject json = new JSONObject(str_result);
            // An "error" key wins over "data"; a reply with neither key, or a "data" object
            // lacking "tf" or "s", yields null.
            if (json.has("error")) {
                Logger.verbose("Server returned an error");
            } else if (json.has("data")) {
                JSONObject data = json.getJSONObject("data");
                // "tf" becomes the temperature and "s" the summary, both kept as strings.
                wd = new WeatherData(data.getString("tf"), data.getString("s"));
            } else {
                Logger.verbose("Server returned an response with unknown format");
            }
        } catch (JSONException e) {
            Logger.warn("Unable to parse response", e);
        }
        return wd;
    }

    private static JSONObject buildRequestJson(double latitude, double longitude) {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", String.valueOf(latitude));
            json.put("longitude", String.valueOf(longitude));
        } catch (JSONException e) {
            Logger.info("unable to create JSON request object" + e.getMessage());
            json = null;
        }
        if (json != null) {
            Logger.verbose("weather json request %s", json.toString());
        }
        return json;
    }

    private static String buildUserAgent(Context context) {
        String packageName = "unknown";
        String versionName = packageName;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = pi.packageName;
            versionName = pi.versionName;
        } catch (Exception e) {
            Logger.warn("Can't get package information", e);
        }
        // A null locale keeps the text unlocalized, giving e.g. "com.example.app/1.0 (model/13)";
        // if package info is unavailable, both the package and version parts read "unknown".
        return String.format((Locale) null, "%s/%s (%s/%s)", packageName, versionName, Build.MODEL, Build.VERSION.RELEASE);
    }

    private void updateWeatherCache(WeatherData wd) {
        Logger.verbose("WeatherProvider.updateWeatherCache()");
        preferences.saveWeatherCache(wd);
    }
}
