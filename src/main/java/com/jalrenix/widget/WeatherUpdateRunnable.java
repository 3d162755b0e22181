/*
 * Runs on the worker thread started by WeatherUpdater and calls getWeatherForecast on the
 * provider. When the result is non-null, it starts WidgetService with an UPDATE_WEATHER intent
 * carrying the updater's widget id. It then hands clearing of the fetch task back to the service's
 * handler.
 */
package com.jalrenix.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.jalrenix.widget.util.Logger;
import com.jalrenix.widget.weather.WeatherProvider;

final class WeatherUpdateRunnable implements Runnable {

	final WeatherUpdater updater;
	private WeatherProvider weather;

	WeatherUpdateRunnable(WeatherUpdater pUpdater, WeatherProvider pWeather) {
		updater = pUpdater;
		weather = pWeather;
	}


	@Override
	public final void run() {
		// A null forecast only logs, and no update intent is sent.
		if (weather.getWeatherForecast() != null) {
			Logger.verbose("UpdateWeatherRunnable: run - current condition OK");

			Intent intent = new Intent(updater.service, WidgetService.class);
			intent.setAction("com.jalrenix.widget.UPDATE_WEATHER");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, updater.appWidgetId);
			updater.service.startService(intent);
		}
		else Logger.info("UpdateWeatherRunnable: run - current condition weather null");

		// Posted on both paths, so WidgetService.clearWeatherFetchTask (through
		// ClearFetchTaskRunnable) runs on the handler's thread even when fetching failed.
		updater.service.handler.post(new ClearFetchTaskRunnable(this));
	}
}
