/*
 * Holds one weather result for a widget: either an OK reading with city, temperature and
 * precipitation, or an error status with placeholder readings. Temperature is stored as given and
 * converted to Fahrenheit on read when the Celsius flag is off. The timestamp stays -1 until
 * setTimestamp is called.
 */
package com.jalrenix.widget;

import android.text.TextUtils;

public final class WeatherData {

	private String city;
	private int temperature;
	private int precipitation;
	private WeatherStatus status;

	private boolean celsius = true;
	private long timestamp = -1L;

	public WeatherData(WeatherStatus pError) {
		if (pError == null) throw new IllegalArgumentException("error can't be null");

		status = pError;

		// placeholder values used while in an error state
		city = "Unknown";
		temperature = -666;
		precipitation = 1;
	}

	public WeatherData(String pCity, int pTemperature, int pPrecipitation, boolean pUseCelsius) {
		if (TextUtils.isEmpty(pCity)) throw new IllegalArgumentException("city can't be null or empty");

		status = WeatherStatus.OK;

		city = pCity;
		temperature = pTemperature;
		precipitation = pPrecipitation;
		celsius = pUseCelsius;
	}


	public final String getCity() {
		return city;
	}

	public final int getTemperature() {
		// Converts with F = C × 1.8 + 32 and rounds, so a stored 20 returns 68. Error objects keep
		// the default Celsius flag, so -666 comes back unchanged.
		return celsius ? temperature : Math.round(temperature * 1.8f + 32.0f);
	}

	public final int getPrecipitation() {
		return precipitation;
	}

	public final WeatherStatus getStatus() {
		return status;
	}

	public final void setTimestamp(long pTimestamp) {
		timestamp = pTimestamp;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	@Override
	public final String toString() {
		// Prints the stored temperature, without the Fahrenheit conversion that getTemperature
		// applies.
		return String.format(
			"WidgetWeatherData: temperature=%d, precipitaion=%d, city=%s", temperature, precipitation, city);
	}
}
