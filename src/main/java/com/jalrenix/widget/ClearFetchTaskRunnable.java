/*
 * Lets the service handler's thread run WidgetService.clearWeatherFetchTask for the service
 * reached through the parent's updater.
 */
package com.jalrenix.widget;

final class ClearFetchTaskRunnable implements Runnable {

	private WeatherUpdateRunnable parent;

	ClearFetchTaskRunnable(WeatherUpdateRunnable pParent) {
		parent = pParent;
	}

	@Override
	public final void run() {
		WidgetService.clearWeatherFetchTask(parent.updater.service, null);
	}
}
