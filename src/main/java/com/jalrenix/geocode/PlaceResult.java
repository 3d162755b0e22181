package com.jalrenix.geocode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.util.Logger;
import com.jalrenix.widget.util.WidgetProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Value holder for one search hit, filled by PlaceParser through the package-private setters. The
 * static helpers for network search, client version and market checks also live here.
 */
public class PlaceResult {

    private String locality;
    private String countryName;
    private String countryCode;
    private String adminArea;
    private double latitude;
    private double longitude;


    /**
     * Searches for given query on server. If nothing could be loaded - empty list is returned.
     *
     * @param context     the context, for the server setting
     * @param namePattern name to search
     * @return list of addresses that match with query value
     */
    public static List<Address> searchPlaces(Context context, String namePattern) {
        // The query language picks which localized names the parser returns. Here it is the device
        // language, the same value the SearchQuery constructor already sets.
        SearchQuery query = new NameSearchQuery(namePattern);
        query.setLanguage(Locale.getDefault().getLanguage());
        // A null result means the download failed. It becomes an empty list below, so this method
        // never returns null.
        List<PlaceResult> places = fetchPlaces(query, WidgetProperties.getInstance(context).getProperty(
                "GEO_SEARCH_URL", "http://geo.widget-service.example/rest/search"));
        List<Address> addresses = new LinkedList<Address>();
        if (places == null) {
            return addresses;
        }
        for (PlaceResult place : places) {

            // Each Address is created with the device locale, not the query language. A name
            // missing from the response arrives here as an empty string.
            Address address = new Address(Locale.getDefault());
            address.setCountryName(place.getCountryName());
            address.setCountryCode(place.getCountryCode());
            address.setAdminArea(place.getAdminArea());
            address.setLocality(place.getLocality());
            address.setLatitude(place.getLatitude());
            address.setLongitude(place.getLongitude());
            addresses.add(address);
        }
        return addresses;
    }

    public final String getLocality() {
        return locality;
    }

    public static SearchQuery coordinatesQuery(double latitude, double longitude) {
        return new CoordinatesSearchQuery(latitude, longitude);
    }

    /**
     * Returns the client application's package name.
     *
     * @param context {@link android.content.Context}
     * @return package name
     */
    public static String getClientPackageName(Context context) {
        // The CLIENT_PACKAGE_NAME property wins. Otherwise every ".widget" is removed from this
        // package name, e.g. "a.b.widget" gives "a.b".
        return WidgetProperties.getInstance(context).getProperty(
                "CLIENT_PACKAGE_NAME", context.getPackageName().replace(".widget", ""));
    }

    final void setLocality(String locality) {
        this.locality = locality;
    }

    public static List<PlaceResult> fetchPlaces(SearchQuery query, String baseUrl) {
        // The query string is appended as is, so baseUrl must not carry its own query part, e.g.
        // base + "?q=Paris".
        String url = baseUrl + query.buildQueryString();

        byte[] places = null;
        // Any IOException leaves places null, and the caller receives null instead of a list.
        try {
            places = downloadBytes(url);
        } catch (IOException e) {

        }
        // The parser may return a partial or empty list; only a failed download yields null.
        return places != null ? PlaceParser.parsePlaces(places, query.getLanguage()) : null;
    }

    public final String getCountryName() {
        return countryName;
    }

    final void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Состояние, является ли версия устанавливаемого клиента корректной.
     *
     * @param context the context
     * @return {@code true}, если версия корректная, иначе {@code false}
     */
    public static boolean isClientVersionValid(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean result;
        try {
            // A missing client package counts as invalid. A versionCode equal to the required one
            // is valid.
            PackageInfo info = packageManager.getPackageInfo(getClientPackageName(context), PackageManager.GET_ACTIVITIES);
            int requiredVersion = context.getResources().getInteger(R.integer.required_app_version_code);
            result = info.versionCode >= requiredVersion;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        Logger.warn("AppHelper", "client valid version installed: %b", result);
        return result;
    }

    public final String getAdminArea() {
        return adminArea;
    }

    /**
     * Loads url content.
     *
     * @param targetUrl - url to loading.
     * @return loaded content
     * @throws IOException - if any io error occurred
     */
    private static byte[] downloadBytes(String targetUrl) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetUrl).openConnection();
            // Only the read timeout is set, at 20 s.
            connection.setReadTimeout(20000);
            final byte[] buffer = new byte[1024];
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The input stream is opened before the status is read. For error statuses
            // HttpURLConnection throws IOException here, which fetchPlaces turns into null.
            final InputStream in = connection.getInputStream();
            final int responseCode = connection.getResponseCode();
            // Any other status besides 200 returns null without reading the body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Copies the body in 1 KB chunks until read returns -1.
            while (true) {
                final int bytesRead = in.read(buffer);
                if (bytesRead != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                } else {
                    break;
                }
            }
            final byte[] bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return bytes;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    final void setAdminArea(String adminArea) {
        this.adminArea = adminArea;
    }

    public final double getLatitude() {
        return latitude;
    }

    final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final double getLongitude() {
        return longitude;
    }

    final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Служебный метод, проверяет наличие установленного клиента Google Play.
     *
     * @param context the context
     * @return {@code true}, если клиент установлен, иначе {@code false}
     */
    public static boolean isMarketAvailable(Context context) {
        boolean result;
        WidgetProperties widgetProperties = WidgetProperties.getInstance(context);
        // Configured action data takes precedence over the package name. With neither property set
        // this throws, so at least one must be configured.
        String marketData = widgetProperties.getProperty("MARKET_ACTION_VIEW_DATA", null);
        String packageName = widgetProperties.getProperty("MARKET_PACKAGE_NAME", null);
        if (!TextUtils.isEmpty(marketData)) {
            result = isMarketActionResolvable(context, marketData);
        } else if (!TextUtils.isEmpty(packageName)) {
            result = isPackageInstalled(context, packageName);
        } else {
            throw new RuntimeException("Cannot check market availability. Specify action data or package name in properties");
        }
        return result;
    }

    /**
     * Служебный метод, проверяет наличие установленного клиента Google Play.
     *
     * @param context the context
     * @return {@code true}, если клиент установлен, иначе {@code false}
     */
    public static boolean isMarketAvailableFor(Context context, String packageName) {
        // Like isMarketAvailable, but the package name comes from the caller. When action data is
        // configured, the argument is ignored.
        boolean result;
        WidgetProperties widgetProperties = WidgetProperties.getInstance(context);
        String marketData = widgetProperties.getProperty("MARKET_ACTION_VIEW_DATA", null);
        if (!TextUtils.isEmpty(marketData)) {
            result = isMarketActionResolvable(context, marketData);
        } else if (!TextUtils.isEmpty(packageName)) {
            result = isPackageInstalled(context, packageName);
        } else {
            throw new RuntimeException("Cannot check market availability. Specify action data or package name in properties");
        }
        return result;
    }

    /**
     * Служебный метод, проверяет наличие установленной программы с зарегистрированным обработчиком
     * для указанных данных.
     *
     * @param context  the context
     * @param dataPath the data path
     * @return {@code true}, если программа установлена, иначе {@code false}
     */
    private static boolean isMarketActionResolvable(Context context, String dataPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(dataPath));
        // Available means at least one activity can handle ACTION_VIEW for the configured URI.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        boolean result = list != null && !list.isEmpty();
        Logger.info("AppHelper", "Android market is %sinstalled", result ? "" : "not ");
        return result;
    }

    /**
     * Служебный метод, проверяет наличие установленной программы.
     *
     * @param context     the context
     * @param packageName package name искомой программы
     * @return {@code true}, если программа установлена, иначе {@code false}
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean result;
        try {
            // Only whether the lookup succeeds matters; the returned info is discarded.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        Logger.warn("AppHelper", "package '%s' installation: %b", packageName, result);
        return result;
    }

    public final String getCountryCode() {
        return countryCode;
    }

    final void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Возвращает код локали, учитывая язык и страну.
     *
     * @param context {@link android.content.Context}
     * @return код локали, учитывая язык и страну
     */
    public static String getLocaleCode(Context context) {
        // e.g. "en_US"; a locale without a country gives "en_" with a trailing underscore.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        String language = currentLocale.getLanguage();
        String country = currentLocale.getCountry();
        return language + "_" + country;
    }

}
