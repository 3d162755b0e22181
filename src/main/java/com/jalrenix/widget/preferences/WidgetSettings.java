/*
 * Keeps each widget's settings and cached weather in the app's default SharedPreferences, so all
 * instances share one file. They are kept apart by the "_" plus widget-id suffix that getKey adds.
 * Each setter opens an editor and commits before returning, and each getter supplies a default
 * when its key is absent. The voice recognition flag is the one value stored without the suffix,
 * so it is shared by all widgets. clearAll deletes one widget's keys, including the year keys that
 * carry a locale code after the id.
 */
package com.jalrenix.widget.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.jalrenix.geocode.PlaceResult;
import com.jalrenix.widget.weather.WeatherData;

import java.util.Calendar;
import java.util.Locale;

public final class WidgetSettings {

	private static final String CARD_NUM = "com.jalrenix.widget.preferences.CARD_NUM";
	private static final String COUNTRY = "com.jalrenix.widget.preferences.COUNTRY";
	private static final String CITY = "com.jalrenix.widget.preferences.CITY";
	private static final String LATITUDE = "com.jalrenix.widget.preferences.LATITUDE";
	private static final String LONGITUDE = "com.jalrenix.widget.preferences.LONGITUDE";
	private static final String VOICE_RECOGNITION_ENABLED = "com.jalrenix.widget.preferences.VOICE_RECOGNITION_ENABLED";
	private static final String UNITS_DEGREES = "com.jalrenix.widget.preferences.PREF_UNITS_DEGREES";
	private static final String TEMPERATURE_CACHE = "com.jalrenix.widget.preferences.TEMPERATURE_CACHE";
	private static final String PRECIPITATION_CACHE = "com.jalrenix.widget.preferences.PRECIPITATION_CACHE";
	private static final String CITY_CACHE = "com.jalrenix.widget.preferences.CITY_CACHE";
	private static final String WEATHER_CACHE_TIMESTAMP = "com.jalrenix.widget.preferences.WEATHER_CACHE_TIMESTAMP";	

	private final SharedPreferences prefs;

	/**
	 * Appended to every suffixed key, so two WidgetSettings objects for the same id read and write
	 * the same entries.
	 */
	private final int widgetId;

	public WidgetSettings(Context context, int widgetId){
		this.widgetId = widgetId;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * For example, CITY with widget id 5 becomes "com.jalrenix.widget.preferences.CITY_5".
	 */
	private String getKey(String key) {
		return key + "_" + widgetId;
	}

	public final void setCardNum(final int num) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getKey(CARD_NUM), num);
		// commit writes synchronously on the calling thread, unlike apply.
		editor.commit();
	}

	public final int getCardNum() {
		// The card number is 0 when none was saved.
		return prefs.getInt(getKey(CARD_NUM),0);
	}

	public final void saveAddress(final Address address) {
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getKey(COUNTRY), address.getCountryName());
		editor.putString(getKey(CITY), address.getLocality());
		// The coordinates are narrowed from double to float, so stored values keep about seven
		// significant digits.
		editor.putFloat(getKey(LATITUDE), (float) address.getLatitude());
		editor.putFloat(getKey(LONGITUDE), (float) address.getLongitude());
		editor.commit();
	}

	public final Address getAddress() {
		String country = prefs.getString(getKey(COUNTRY), null);
		String city = prefs.getString(getKey(CITY), null);
		// 666f is the default for an absent coordinate. A stored value equal to it is treated like
		// a missing one below.
		float latitude = prefs.getFloat(getKey(LATITUDE), 666f);
		float longitude = prefs.getFloat(getKey(LONGITUDE), 666f);

		// Any missing part makes the whole result null, so callers see a city only when all four
		// values were saved together, as saveAddress does.
		if (country == null || city == null || latitude == 666f || longitude == 666f)
			return null;

		// Only these four fields are restored, and the Address uses the current default locale.
		Address address = new Address(Locale.getDefault());
		address.setCountryName(country);
		address.setLocality(city);
		address.setLatitude(latitude);
		address.setLongitude(longitude);

		return address;
	}

	public final boolean isVoiceRecognitionEnabled() {
		// The flag is read without getKey, so one value covers every widget.
		return prefs.getBoolean(VOICE_RECOGNITION_ENABLED, false);
	}

	public final void setVoiceRecognitionEnabled(boolean enabled) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VOICE_RECOGNITION_ENABLED, enabled);
		editor.commit();
	}

	public final String getUnits() {
		return prefs.getString(getKey(UNITS_DEGREES), "C");
	}

	public final void setUnits(String units) {
		SharedPreferences.Editor editor = prefs.edit();
		// A null removes this widget's entry, so getUnits falls back to "C".
		if (units == null)
			editor.remove(getKey(UNITS_DEGREES));
		else
			editor.putString(getKey(UNITS_DEGREES), units);

		editor.commit();
	}

	public final WeatherData getWeatherCache() {
		String temperatureCache = prefs.getString(getKey(TEMPERATURE_CACHE), null);
		String precipitationCache = prefs.getString(getKey(PRECIPITATION_CACHE), null);
		String cityCache = prefs.getString(getKey(CITY_CACHE), null);
		// The cache counts only if all three strings are non-empty. Otherwise null is returned,
		// whatever the timestamp says.
		if (TextUtils.isEmpty(temperatureCache) || TextUtils.isEmpty(precipitationCache) || TextUtils.isEmpty(cityCache))
			return null;
		WeatherData wd = new WeatherData();
		wd.setTemperature(temperatureCache);
		wd.setSummary(precipitationCache);
		wd.setCity(cityCache);
		return wd;
	}

	public final long getWeatherCacheTimestamp() {
		// The timestamp is -1 when no cache was saved, otherwise the save time in milliseconds
		// since the epoch.
		return prefs.getLong(getKey(WEATHER_CACHE_TIMESTAMP), -1L);
	}

	public final String getCityCache () {
		return prefs.getString(getKey(CITY_CACHE), null);
	}

	public final void saveWeatherCache(WeatherData data) {
		SharedPreferences.Editor editor = prefs.edit();
		// putString with a null city removes the key, which makes getWeatherCache return null.
		editor.putString(getKey(CITY_CACHE), data.getCity());
		editor.putString(getKey(TEMPERATURE_CACHE), String.valueOf(data.getTemperature()));
		editor.putString(getKey(PRECIPITATION_CACHE), String.valueOf(data.getSummary()));
		editor.putLong(getKey(WEATHER_CACHE_TIMESTAMP), Calendar.getInstance().getTimeInMillis());
		editor.commit();
	}

	public final void clearAll(){

		SharedPreferences.Editor editor = prefs.edit();
		for (String s : prefs.getAll().keySet()) {
			// Removes every key ending in "_" plus the widget id, and the yearly keys whose locale
			// code follows the id, so widget 12's keys stay when widget 1 is cleared. Keys without
			// the id, such as the voice setting, are kept.
			if (s.endsWith(getKey("")) || s.matches("pref_(first|second)_year_" + widgetId + "\\D.*"))
				editor.remove(s);
		}

		editor.commit();
	}

	public final void setFirstYear(Context context, int year) {
		SharedPreferences.Editor editor = prefs.edit();
		// For widget 5 the key is "pref_first_year_5" followed by PlaceResult's locale code, so
		// years are kept per widget and per locale. The getter returns -1 when none is stored.
		editor.putInt(getKey("pref_first_year") + PlaceResult.getLocaleCode(context), year);
		editor.commit();
	}

	public final int getFirstYear(Context context) {
		return prefs.getInt(getKey("pref_first_year") + PlaceResult.getLocaleCode(context), -1);
	}

	public final void setSecondYear(Context context, int year) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getKey("pref_second_year") + PlaceResult.getLocaleCode(context), year);
		editor.commit();
	}

	public final int getSecondYear(Context context) {
		return prefs.getInt(getKey("pref_second_year") + PlaceResult.getLocaleCode(context), -1);
	}
}
