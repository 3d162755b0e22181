/*
 * Tells whether a weather result is valid (OK) or which kind of error occurred.
 */
package com.jalrenix.widget;

public enum WeatherStatus {
	OK,
	GENERAL_ERROR,
	SOURCE_UNAVAILABLE_ERROR,
	LOCATION_NOT_SET_ERROR
}
