/*
 * Builds settings for one widget id and a WeatherProvider from the service's application context
 * on the calling thread. It then starts a new thread running WeatherUpdateRunnable, which reaches
 * back to this object for the service and widget id.
 */
package com.jalrenix.widget;

import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.weather.WeatherProvider;

final class WeatherUpdater implements Runnable {

	final WidgetService service;
	int appWidgetId;

	public WeatherUpdater(WidgetService pService, int pAppWidgetId) {
		service = pService;
		appWidgetId = pAppWidgetId;
	}


	@Override
	public final void run() {
		WidgetSettings settings = new WidgetSettings(service, appWidgetId);
		WeatherProvider weather = new WeatherProvider(settings, service.getApplicationContext());

		// the weather is fetched on a separate thread
		new Thread(new WeatherUpdateRunnable(this, weather)).start();
	}
}
