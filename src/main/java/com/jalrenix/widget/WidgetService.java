/*
 * Keeps one CardState per home-screen widget in a sparse array, builds card views with CardBuilder
 * and pushes them through AppWidgetManager. Work arrives through onStartCommand (widget taps and
 * alarms) and through processBroadcast (settings and refresh broadcasts from the client app), and
 * both lead into processAction, which dispatches on the action string. That method switches cards,
 * opens the client app or local fallback activities, redraws cards and starts or stops the
 * countdown timer. setupWidgetCard records the card shown and sets an alarm that restarts the
 * service with UPDATE_CURRENT_CARD when the card's timestamp arrives. Receivers registered in
 * onCreate are unregistered in onDestroy, which also cancels the countdown timer; static helpers
 * give other classes in the package access to private state.
 */
package com.jalrenix.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.jalrenix.geocode.PlaceResult;
import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.card.CardBuilder;
import com.jalrenix.widget.location.CityPickerActivity;
import com.jalrenix.widget.preferences.PreferencesActivity;
import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.receivers.ScreenReceiver;
import com.jalrenix.widget.receivers.TimeChangedReceiver;
import com.jalrenix.widget.statistics.Statistics;
import com.jalrenix.widget.util.Logger;
import com.jalrenix.widget.util.WidgetProperties;
import com.jalrenix.widget.weather.WeatherProvider;

import java.util.Date;
import java.util.Locale;

/**
 * Service that builds and updates the widget cards.
 */
public class WidgetService extends Service {

	/**
	 * Registered in onCreate for the UPDATE_CARD2 and ACTION_WIDGET_SETTINGS2 actions and
	 * unregistered in onDestroy.
	 */
	private final WidgetReceiver settingsReceiver = new WidgetReceiver(this);

	/**
	 * Registered in onCreate for connectivity changes; must stay paired with the unregister call
	 * in onDestroy.
	 */
	final private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

	/**
	 * Keyed by appWidgetId and filled lazily by getState. It lives only as long as this service
	 * instance, so onStartCommand reloads currentCardNumber from WidgetSettings on every start.
	 */
	private final SparseArray<CardState> widgetStates = new SparseArray<CardState>();

	/**
	 * Created in onCreate, which the framework runs before any onStartCommand, so every
	 * card-building path can assume it is set.
	 */
	private CardBuilder cardFactory;

	/**
	 * Bound to the thread that constructs the service; getWidgetWeatherData posts the weather
	 * fetch task onto it.
	 */
	Handler handler = new Handler();

	/**
	 * Non-null while a fetch is posted. getWidgetWeatherData creates a new task only when this is
	 * null, so repeated cache misses do not queue duplicate fetches; clearWeatherFetchTask resets
	 * it.
	 */
	WeatherUpdater weatherFetchTask = null;

	/**
	 * At most one timer exists: checkCountdownTimer only creates one while this is null, and every
	 * cancel path sets it back to null.
	 */
	RefreshTimer countdownTimer;

	/**
	 * onCreate replaces this instance with a fresh one before registering it, and onDestroy
	 * unregisters whichever instance the field then holds.
	 */
	private ScreenReceiver screenReceiver = new ScreenReceiver();

	private TimeChangedReceiver timeChangedReceiver = new TimeChangedReceiver();

	/** Clears the countdown timer reference of the given service. */
	static RefreshTimer clearCountdownTimer(WidgetService service, RefreshTimer timer) {
		// Clearing the field lets the next checkCountdownTimer call create a new timer, because
		// that method starts one only when the field is null.
		service.countdownTimer = null;
		return null;
	}

	/** Clears the pending weather fetch task of the given service. */
	static WeatherUpdater clearWeatherFetchTask(WidgetService service, WeatherUpdater task) {
		// Once the field is null, the next cache miss in getWidgetWeatherData may post a new
		// fetch.
		service.weatherFetchTask = null;
		return null;
	}

	static CardState stateOf(WidgetService service, int appWidgetId) {
		// Goes through getState, so a state is created and stored if this widget has none yet.
		return service.getState(appWidgetId);
	}

	/**
	 * Gives classes outside this one access to the private action dispatcher.
	 */
	static void dispatchAction(WidgetService service, int appWidgetId, Intent intent) {
		service.processAction(appWidgetId, intent);
	}

	/** Handles settings and card update broadcasts sent by the client app. */
	static void processBroadcast(WidgetService service, Intent intent) {
		// Has three branches. The settings branch stores the client app's settings for every
		// widget, and all three branches then redraw only the widgets currently showing card 0.
		final String action = intent.getAction();
		Logger.verbose("processBroadcast: ACTION=%s", new Object[] { action });

		// This action is matched ignoring case, while the other two are matched exactly.
		if ("com.jalrenix.app.widget.ACTION_WIDGET_SETTINGS2".equalsIgnoreCase(action)) {
			final int[] widgetIds = service.getWidgetIds();
			// The false default never reaches storage, because the setter below runs only when the
			// extra is present.
			boolean voiceRecognitionEnabled = intent.getBooleanExtra("EXTRA_VOICE_RECOGNITION_ENABLED", false);
			Logger.debugValue("Voice recognition enabled: %b", voiceRecognitionEnabled);

			// 666 marks a missing coordinate
			Address address = new Address(Locale.getDefault());
			address.setCountryName(intent.getStringExtra("EXTRA_COUNTRY"));
			address.setLocality(intent.getStringExtra("EXTRA_CITY"));
			// The float default 666.0F is exactly representable, so after widening to double it
			// compares equal to the 666.0 literal in the check below.
			address.setLatitude(intent.getFloatExtra("EXTRA_LATITUDE", 666.0F));
			address.setLongitude(intent.getFloatExtra("EXTRA_LONGITUDE", 666.0F));
			Logger.debug("Address: %s, %s (%s, %s)", new Object[] { address.getLocality(), address.getCountryName(),
					address.getLatitude(), address.getLongitude() });

			// Null when the extra is missing; the hasExtra guard below keeps a null from being
			// stored.
			String degreeUnits = intent.getStringExtra("EXTRA_UNITS_DEGREES");
			Logger.debugValue("Degree units: [%s]", degreeUnits);

			for (int appWidgetId : widgetIds) {
				WidgetSettings settings = new WidgetSettings(service, appWidgetId);
				if (intent.hasExtra("EXTRA_VOICE_RECOGNITION_ENABLED")) {
					settings.setVoiceRecognitionEnabled(voiceRecognitionEnabled);
					Logger.debugValue("Saving voiceRecognitionEnabled: %b", voiceRecognitionEnabled);
				} else {
					Logger.debugValue("voiceRecognitionEnabled is not stored in extras, default is %b", settings.isVoiceRecognitionEnabled());
				}
				// The address is saved only when both coordinates were sent; a city or country
				// without coordinates is dropped.
				if (address.getLatitude() != 666.0 && address.getLongitude() != 666.0) {
					settings.saveAddress(address);
				}
				if (intent.hasExtra("EXTRA_UNITS_DEGREES")) {
					settings.setUnits(degreeUnits);
				}
				// Widgets on the countdown or promo card keep it, and they pick up the new
				// settings when they next return to card 0.
				if (service.getState(appWidgetId).currentCardNumber == 0) {
					Logger.debugValue("Updating main card for appWidgetId=%d", appWidgetId);
					service.processAction(appWidgetId, new Intent("com.jalrenix.widget.UPDATE_CURRENT_CARD"));
				}
			}
		} else if ("com.jalrenix.app.UPDATE_CARD2".equals(action)) {
			// Only redraws: no settings are stored on this path.
			for (int appWidgetId : service.getWidgetIds()) {
				if (service.getState(appWidgetId).currentCardNumber == 0) {
					Logger.debugValue("Updating main card for appWidgetId=%d", appWidgetId);
					service.processAction(appWidgetId, new Intent("com.jalrenix.widget.UPDATE_CURRENT_CARD"));
				}
			}
		} else if ("com.jalrenix.widget.UPDATE_CURRENT_CARD".equals(action)) {
			for (int appWidgetId : service.getWidgetIds()) {
				if (service.getState(appWidgetId).currentCardNumber == 0) {
					Logger.debugValue("Updating main card for appWidgetId=%d", appWidgetId);
					service.processAction(appWidgetId, new Intent("com.jalrenix.widget.UPDATE_CURRENT_CARD"));
				}
			}
		}
	}

	/**
	 * Looks the id up with indexOfKey and creates and stores a new CardState on the first request,
	 * so it never returns null and later calls for the same id get the same object.
	 */
	private CardState getState(int appWidgetId) {
		CardState state;
		int index = widgetStates.indexOfKey(appWidgetId);
		if (index >= 0) {
			state = widgetStates.valueAt(index);
		} else {
			Logger.verbose("WidgetService.getState() building state for appWidgetId=%d", appWidgetId);
			state = new CardState(this);
			widgetStates.put(appWidgetId, state);
		}
		return state;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.verbose("WidgetService.onCreate() called");
		// Four receivers are registered below; each must be matched by an unregisterReceiver call
		// in onDestroy, or the receiver leaks when the service stops.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalrenix.app.UPDATE_CARD2");
		filter.addAction("com.jalrenix.app.widget.ACTION_WIDGET_SETTINGS2");

		registerReceiver(settingsReceiver, filter);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter1);

		cardFactory = new CardBuilder(this);
		// The statistics session opened here is closed in onDestroy.
		Statistics.getInstance(getApplicationContext()).startSession();
		Statistics.getInstance(getApplicationContext()).trackPageView("Widget.Start");

		// Widget requires screen receiver
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter2.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter2);

		// Widget requires time changed receiver
		IntentFilter filter3 = new IntentFilter(Intent.ACTION_TIME_CHANGED);
		filter3.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		timeChangedReceiver = new TimeChangedReceiver();
		registerReceiver(timeChangedReceiver, filter3);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand is overridden without calling super, so the framework's default path from
		// onStartCommand into this method is not taken.
		Logger.debug("WidgetService.onStart");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.verbose("WidgetService.onStartCommand() intent=%s", intent);

		// A null intent draws nothing and changes no state.
		if (intent != null) {
			// A missing widget id falls back to 0, which then gets its own state and settings like
			// any other id.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			CardState state = getState(appWidgetId);
			WidgetSettings settings = new WidgetSettings(this, appWidgetId);
			// The stored card number overrides whatever is in memory, so the card shown survives
			// the service being killed and restarted.
			state.currentCardNumber = settings.getCardNum();
			Logger.info("	appWidgetId=%d, currentCardNumber=%d", appWidgetId, state.currentCardNumber);

			final String action = intent.getAction();
			// A plain start with no action draws the main card straight away, without asking the
			// client app for settings.
			if (action == null) {
				setupWidgetCard(appWidgetId, getMainWidgetCard(appWidgetId), false);
			} else if (action.equals("com.jalrenix.widget.UPDATE_WIDGET")) {
				Intent settingsIntent = new Intent("com.jalrenix.app.ACTION_GET_WIDGET_SETTINGS2");
				// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the client app even when
				// it is in the stopped state, and setPackage limits delivery to that package.
				settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				settingsIntent.setPackage(PlaceResult.getClientPackageName(this));
				sendBroadcast(settingsIntent);
				Logger.verbose("Sending broadcast action [%s]", new Object[] { "com.jalrenix.app.ACTION_GET_WIDGET_SETTINGS2" });

				// The main card is drawn at once from current data instead of waiting for the
				// client app to answer.
				WidgetCard card = getMainWidgetCard(appWidgetId);
				setupWidgetCard(appWidgetId, card, false);
			} else {
				processAction(appWidgetId, intent);
			}
		}

		// After the system kills the service it is not recreated until a new start intent arrives;
		// per-widget state is then rebuilt from WidgetSettings.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.verbose("WidgetService.onDestroy() called");
		// Each unregister pairs with a registerReceiver call in onCreate.
		unregisterReceiver(settingsReceiver);
		unregisterReceiver(connectivityReceiver);

		// Remove screen receiver
		unregisterReceiver(screenReceiver);
		unregisterReceiver(timeChangedReceiver);

		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}

		Statistics.getInstance(getApplicationContext()).stopSession();
	}

	/**
	 * Dispatches on the action with equals, so the action must be non-null; onStartCommand and
	 * processBroadcast only pass intents that have one.
	 */
	private void processAction(int appWidgetId, Intent intent) {
		final String action = intent.getAction();
		Logger.verbose("WidgetService.processAction() called: action = " + action);

		final CardState state = getState(appWidgetId);
		
		// Redraws the current card in its tapped state, works out the next card and starts
		// WidgetAnimationActivity with both cards and the widget's on-screen bounds. The stored
		// card number is not advanced here; the NEXT_CARD branch does that.
		if (action.equals("com.jalrenix.widget.CHANGE_CARD")) {
			// currentCard is null when this CardState was just created, for example after a
			// service restart, so the card is rebuilt from the stored card number.
			if (state.currentCard == null) {
				Logger.info("WidgetService.processAction(): state EMPTY. resetting to main card");
				WidgetSettings settings = new WidgetSettings(this, appWidgetId);
				int restoredCardNum = settings.getCardNum();
				Logger.verbose("WidgetService.processAction(): restored card number %d", restoredCardNum);
				state.currentCard = getCardByNumber(appWidgetId, restoredCardNum);
			}

			String cardName = getCardName(state.currentCardNumber);

			int nextCardNum = getNextCardNum(state);
			String nextCardName = getCardName(nextCardNum);
			// Logs the move as a pair such as "MAIN_CARD->COUNTDOWN_CARD" for card 0 going to card
			// 1.
			Statistics.getInstance(getApplicationContext()).trackEvent("Widget", "SwitchCards", cardName + "->" + nextCardName);

			setupWidgetCard(appWidgetId, state.currentCard, true);

			Rect sourceBounds = intent.getSourceBounds();
			// start the assist activity
			Logger.verbose("WidgetService.onStartAssistActivity() called");

			Intent assistIntent = new Intent(this, WidgetAnimationActivity.class);
			assistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			assistIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			assistIntent.setSourceBounds(sourceBounds);
			assistIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			assistIntent.putExtra("com.jalrenix.widget.CURRENT_CARD_NUM", state.currentCardNumber);
			assistIntent.putExtra("com.jalrenix.widget.NEXT_CARD_NUM", nextCardNum);
			// If building either card throws, the error is logged and no activity starts, so the
			// widget stays on the tapped view drawn just above.
			try {
				WidgetCard currentCard = getCardByNumber(appWidgetId, state.currentCardNumber), nextCard = getCardByNumber(appWidgetId, nextCardNum);
				assistIntent.putExtra("com.jalrenix.widget.CURRENT_CARD", currentCard);
				assistIntent.putExtra("com.jalrenix.widget.NEXT_CARD", nextCard);
				startActivity(assistIntent);
			} catch (Exception e) {
				Logger.error("ERROR: StartAssistActivity", e);
			}
		} else if (action.equals("com.jalrenix.widget.HIDE_CARD")) {
			// Emptying the slides container leaves only the bare frame on the widget; the
			// BroadcastStarter runs 100 ms later on a handler made on the calling thread.
			RemoteViews frame = new RemoteViews(getPackageName(), R.layout.widget_frame);
			frame.removeAllViews(R.id.slides);
			updateWidget(appWidgetId, frame);
			// wait for some time and send broadcast
			new Handler().postDelayed(new BroadcastStarter(this), 100);
		} else if (action.equals("com.jalrenix.widget.NEXT_CARD")) {
			WidgetCard card;
			// A pending card on the state takes priority over the one in the extras, and clearing
			// it means it is used only once.
			if (state.pendingCard != null) {
				// reuse the pending card instead of the one passed in the extras
				card = state.pendingCard;
				CardState.clearPendingCard(state, null);
			} else {
				card = intent.getExtras().getParcelable("com.jalrenix.widget.NEXT_CARD");
			}
			setupWidgetCard(appWidgetId, card, false);
			// getNextCardNum must read currentCardNumber before the line below overwrites it. For
			// example, from card 0 it returns 1, which is then stored both in settings and in the
			// state.
			int nextCardNum = getNextCardNum(state);
			Logger.verbose("WidgetService.setCurrentCardNumber() called: cardNumber=" + nextCardNum);
			new WidgetSettings(this, appWidgetId).setCardNum(nextCardNum);
			getState(appWidgetId).currentCardNumber = nextCardNum;
			sendBroadcast(new Intent("com.jalrenix.widget.FINISH_ACTIVITY"));

			// The new card may be the countdown card or may have just left it, so the timer is
			// checked again.
			checkCountdownTimer();
		} else if (action.equals("com.jalrenix.widget.SHOW_CLOCK")) {
			// try to open the installed client app
			if (PlaceResult.isClientVersionValid(this)) {
				Logger.info("Show clock action, sending broadcast");
				// send broadcast to client app
				Intent settingsIntent = new Intent("com.jalrenix.app.ACTION_ALARM_CLOCK2");
				settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				settingsIntent.setPackage(PlaceResult.getClientPackageName(this));
				sendBroadcast(settingsIntent);
			} else {
				startSystemClockActivity();
			}
		} else if (action.equals("com.jalrenix.widget.SHOW_WEATHER")) {
			// Without a valid client app the widget's own PreferencesActivity opens for this
			// widget instead.
			if (PlaceResult.isClientVersionValid(this)) {
				// send broadcast to client app
				Intent settingsIntent = new Intent("com.jalrenix.app.ACTION_WEATHER2");
				settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				settingsIntent.setPackage(PlaceResult.getClientPackageName(this));
				sendBroadcast(settingsIntent);
			}  else {
				Logger.verbose("WidgetService.onStartPreferencesActivity() called: appWidgetId=" + appWidgetId);
				Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
				preferencesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(preferencesIntent);
			}
		} else if (action.equals("com.jalrenix.widget.SNOW_PROMO")) {
			// redirect user to market link
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);

			Uri appPackageLink;
			WidgetProperties properties = WidgetProperties.getInstance(getApplicationContext());
			// The link comes from the CLIENT_MARKET_LINK property when a market app is available,
			// and from a string resource otherwise.
			if (PlaceResult.isMarketAvailable(this)) {
				final String appPackageLinkString = properties.getProperty("CLIENT_MARKET_LINK", null);
				appPackageLink = Uri.parse(appPackageLinkString);
				Logger.debug("WidgetService", "Market is installed, package link: %s", new Object[] { appPackageLink });
			} else {
				final String appPackageLinkString = getString(R.string.client_alternative_link);
				appPackageLink = Uri.parse(appPackageLinkString);
				Logger.debug("WidgetService", "Market is not installed, package link: %s", new Object[] { appPackageLink });
			}

			Logger.debug("WidgetService", "packageName: %s", new Object[] { PlaceResult.getClientPackageName(getApplicationContext()) });
			Logger.debug("WidgetService", "market link: %s", new Object[] { properties.getProperty("CLIENT_MARKET_LINK", null) });
			Logger.debug("WidgetService", "alternative link: %s", new Object[] { getString(R.string.client_alternative_link) });
			Logger.debug("WidgetService", "appPackageLink: %s", new Object[] { appPackageLink });

			browserIntent.setData(appPackageLink);
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(browserIntent);

			// google analytics code
			Statistics.getInstance(getApplicationContext()).trackEvent("ReferrerPromocard", "MarketOpen", "");
		} else if (action.equals("com.jalrenix.widget.SNOW_COUNDOWN_PROMO")) {
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			final WidgetProperties properties = WidgetProperties.getInstance(getApplicationContext());
			final String packageName = properties.getProperty("CLIENT_COUNTDOWN_PACKAGE_NAME", null);
			// Opens the countdown package when its name is configured and the package is
			// installed; otherwise it falls back to the market link.
			if (!TextUtils.isEmpty(packageName) && PlaceResult.isPackageInstalled(getApplicationContext(), packageName)) {
				// if countdown package is not empty and present on device launch it
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				startActivity(launchIntent);
			} else {
				final String marketLink = properties.getProperty("CLIENT_COUNTDOWN_MARKET_LINK", null);
				// When there is no market link or no market for the package, the tap does nothing.
				if (!TextUtils.isEmpty(marketLink) && PlaceResult.isMarketAvailableFor(this, packageName)) {
					// redirect user to market link
					browserIntent.setData(Uri.parse(marketLink));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browserIntent);

					Logger.debug("WidgetService", "packageName: %s", new Object[] { packageName });
					Logger.debug("WidgetService", "market link: %s", new Object[] { marketLink });
				}
			}
		}else if (action.equals("com.jalrenix.widget.CITY_PICKER")) {
			// try to open the installed client app
			if (PlaceResult.isClientVersionValid(this)) {
				// send broadcast to client app
				Logger.info("Show city picker, sending broadcast");
				Intent settingsIntent = new Intent("com.jalrenix.app.ACTION_CITY_PICKER2");
				settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				settingsIntent.setPackage(PlaceResult.getClientPackageName(this));
				sendBroadcast(settingsIntent);
			} else {
				Intent startIntent = new Intent(this, CityPickerActivity.class);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				startActivity(startIntent);
			}
		} else if (action.equals("com.jalrenix.widget.UPDATE_WEATHER")) {
			// Draws the main card whatever currentCardNumber holds; the stored card number is left
			// unchanged.
			WidgetCard card = getMainWidgetCard(appWidgetId);
			setupWidgetCard(appWidgetId, card, false);
		} else if (action.equals("com.jalrenix.widget.UPDATE_CURRENT_CARD")) {
			WidgetCard card;
			try {
				// Also the path taken by the alarm that setupWidgetCard sets. An unknown card
				// number makes getCardByNumber return null; the exception that setupWidgetCard
				// then throws is caught and printed, so the widget keeps its previous views.
				card = getCardByNumber(appWidgetId, state.currentCardNumber);
				setupWidgetCard(appWidgetId, card, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equals("com.jalrenix.widget.OPEN_VOICE_RECOGNITION")) {
			// request from user to start speech activity
			Intent settingsIntent = new Intent("com.jalrenix.app.ACTION_OPEN_VOICE_RECOGNITION2");
			settingsIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			settingsIntent.setPackage(PlaceResult.getClientPackageName(this));
			sendBroadcast(settingsIntent);
		} else if (action.equals("com.jalrenix.widget.ACTION_UPDATE_COUNTDOWN_CARD")) {
			// build countdown card
			WidgetCard card;
			try {
				// Sent per widget by updateCountdownCards for widgets showing card 1.
				card = cardFactory.buildCountDownCard(appWidgetId);
				setupWidgetCard(appWidgetId, card, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equals("com.jalrenix.widget.RESET_FTIMER")) {
			// After the first year is reset to -1, the timer is cancelled so that
			// checkCountdownTimer, which only creates a timer when none exists, builds a new one
			// with a fresh update time.
			new WidgetSettings(getApplicationContext(), appWidgetId).setFirstYear(getApplicationContext(), -1);

			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}

			checkCountdownTimer();
		} else if (action.equals("com.jalrenix.widget.RESET_STIMER")) {
			// Same sequence as RESET_FTIMER, for the second year.
			new WidgetSettings(getApplicationContext(), appWidgetId).setSecondYear(getApplicationContext(), -1);

			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}

			checkCountdownTimer();
		} else if (action.equals("com.jalrenix.widget.STOP_ALL_TIMERS")) {
			// Stops the timer without checking again, so no timer runs until the next
			// checkCountdownTimer call.
			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}
		} else if (action.equals("com.jalrenix.widget.ALL_TIMERS")) {
			checkCountdownTimer();
		}
	}

	/**
	 * Scans the widgets until it finds one showing card 1 whose next countdown update lies in the
	 * future, then chooses one of three outcomes. It starts a timer if none is running, stops any
	 * running timer when no widget needs one, or else refreshes the countdown cards. Example: with
	 * now at 1000 and a card-1 widget due at 61000, a timer for 61000 is started.
	 */
	final void checkCountdownTimer() {
		final int[] widgetIds = getWidgetIds();
		boolean shouldStartTimer = false;
		long timeToUpdate = -1;

		for (int appWidgetId : widgetIds) {
			final CardState state = getState(appWidgetId);
			if (state.currentCardNumber == 1) {
				// case for multiple cards
				timeToUpdate = cardFactory.getCountDownUpdateTime(appWidgetId);
				// The check is strict, so an update time equal to the current time does not count
				// and the loop moves on.
				if (timeToUpdate - System.currentTimeMillis() > 0) {
					shouldStartTimer = true;
					break;
				}
			}
		}

		if (shouldStartTimer && countdownTimer == null && timeToUpdate > 0) {
			countdownTimer = new RefreshTimer(this, timeToUpdate);
			countdownTimer.start();
			Logger.verbose("checkCountdownTimer() Start countDownTimer");
		} else if (!shouldStartTimer) {
			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
				Logger.verbose("checkCountdownTimer() ->Stop countDownTimer");
			}
		} else {
			// Reached when a timer is already running; it is left as it is and the countdown cards
			// are redrawn.
			Logger.verbose("checkCountdownTimer() else: updateCountdownCards()");
			updateCountdownCards();
		}
	}

	/**
	 * Maps the weather status to a card: OK gives the main card, LOCATION_NOT_SET_ERROR gives
	 * error card 3 and any other status gives error card 2. Without data, the error card depends
	 * on whether any network is connected or connecting.
	 */
	private WidgetCard getMainWidgetCard(int appWidgetId) {
		Logger.verbose("WidgetService.getMainWidgetCard() called");
	
		WidgetCard card;
		WeatherData weatherData = getWidgetWeatherData(appWidgetId);
		
		if (weatherData != null) {
			Logger.debugValue("	WeatherData : %s", weatherData.toString());
			switch (weatherData.getStatus()) {
			case OK:
				card = cardFactory.buildMainCard(appWidgetId, weatherData);
				break;
			case LOCATION_NOT_SET_ERROR:
				card = cardFactory.buildErrorCard(appWidgetId, 3);
				break;
			default:
				card = cardFactory.buildErrorCard(appWidgetId, 2);
			}
		} else {
			final ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] infos = conMan.getAllNetworkInfo();
			boolean connected = false;
			if (infos != null) {
				for (NetworkInfo info : infos) {
					// Null entries in the array are skipped, and one connected or connecting
					// network is enough.
					if (info != null && info.isConnectedOrConnecting()) {
						connected = true;
						break;
					}
				}
			}
			if (!connected) {
				Logger.verbose("	WeatherData : null");
				card = cardFactory.buildErrorCard(appWidgetId, 1);
			} else {
				Logger.verbose("	WeatherData : null");
				card = cardFactory.buildErrorCard(appWidgetId, 2);
			}
		}
		return card;
	}

	/**
	 * Records the card as current and builds a fresh frame. The tapped flag picks the bottom
	 * image, and the frame's slides are replaced with the card's views and its click actions
	 * before the frame is pushed. The alarm below then schedules the next redraw.
	 */
	private void setupWidgetCard(int appWidgetId, WidgetCard card, boolean tapped) {
		Logger.verbose("WidgetService.setupWidgetCard() appWidgetId=%d, pressed=%b, card=%s", appWidgetId, tapped, card);
		getState(appWidgetId).currentCard = card;
		// build widget frame (use custom font)
		final RemoteViews frame = cardFactory.buildFramework(appWidgetId);
		frame.setImageViewResource(R.id.bottom_img, tapped ? R.drawable.tapped_zone_down : R.drawable.tapped_zone);
		frame.removeAllViews(R.id.slides);
		frame.addView(R.id.slides, card.getViews());
		cardFactory.setupActions(frame, card.getAttributes(), appWidgetId);
		updateWidget(appWidgetId, frame);

		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, WidgetService.class);
		intent.setAction("com.jalrenix.widget.UPDATE_CURRENT_CARD");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// one pending intent per widget, so widgets do not share or cancel each other's alarms
		PendingIntent pendingUpdate = PendingIntent.getService(this, appWidgetId, intent, 0);
		// Cancelling first means every redraw replaces the previous alarm, and a card with a
		// timestamp of 0 or less leaves no alarm at all.
		alarmManager.cancel(pendingUpdate);
		if (card.getTimestamp() > 0) {
			Logger.verbose("Setup alarm: timeToUpdate=" + new Date(card.getTimestamp()));
			// RTC_WAKEUP fires at wall-clock time even when the device is asleep; for a weather
			// card the timestamp carries the cache expiry.
			alarmManager.set(AlarmManager.RTC_WAKEUP, card.getTimestamp(), pendingUpdate);
		}
	}

	private void updateWidget(int appWidgetId, RemoteViews view) {
		// Replaces the widget's whole view with the given RemoteViews.
		AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, view);
	}

	/**
	 * Checks each entry of a fixed table of clock components with getActivityInfo, where
	 * NameNotFoundException means the component is absent. The loop does not stop at the first
	 * match, so the last entry found is the one launched; when none is found nothing starts.
	 */
	private void startSystemClockActivity() {
		Logger.verbose("WidgetService.onStartSystemClockActivity() called");
		final PackageManager mgr = getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		boolean found = false;

		// put here all known system clock activities
		final String[][] activities = {
				{ "HTC Alarm Clock", "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
				{ "Standar Alarm Clock", "com.android.deskclock", "com.android.deskclock.AlarmClock" },
				{ "Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
				{ "Moto Blur Alarm Clock", "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
				{ "Galaxy S Alarm Clock", "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" },
				{ "Android Alarm Clock", "com.android.alarmclock", "com.android.alarmclock.AlarmClock" }
		};

		for (int i=0; i<activities.length; i++) {
			final String name = activities[i][0]; 
			final String pname = activities[i][1]; 
			final String cname = activities[i][2];
			try {
				final ComponentName componentName = new ComponentName(pname, cname);
				mgr.getActivityInfo(componentName, PackageManager.GET_META_DATA);
				intent.setComponent(componentName);
				Logger.verbose("Found " + name + " --> " + pname + "/" + cname);
				found = true;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.verbose(name + " does not exists");
			}
		}

		if (found) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Card 0 is the main weather card, 1 the countdown card and 2 the promo card; any other number
	 * logs a warning and returns null, which callers must handle.
	 */
	private WidgetCard getCardByNumber(int appWidgetId, int cardNumber) {
		Logger.verbose("WidgetService.getCardByNumber(): cardNumber=" + cardNumber);
		switch (cardNumber) {
		case 0:
			return getMainWidgetCard(appWidgetId);
		case 1:
			return cardFactory.buildCountDownCard(appWidgetId);
		case 2:
			return cardFactory.buildPromoCard();
		default:
			Logger.warn("Cannot get card with number " + cardNumber);
		}

		return null;
	}

	/**
	 * With a valid client app the cycle is 0, 1, 0; without one it is 0, 1, 2, 0. Any unknown
	 * number goes to 0.
	 */
	private int getNextCardNum(CardState state) {
		int result;

		switch (state.currentCardNumber) {
			case 0:
				result = 1;
				break;
			case 1:
				if (PlaceResult.isClientVersionValid(this)) {
					result = 0;
				} else {
					result = 2;
				}
				break;
			case 2:
				result = 0;
				break;
			default:
				result = 0;
				break;
		}
		Logger.verbose("WidgetService.getNextCardNum() state.currentCardNumber=%d, result=%d", state.currentCardNumber, result);
		return result;
	}

	/**
	 * Unknown numbers are reported as MAIN_CARD, matching getNextCardNum's fallback to card 0.
	 */
	private static String getCardName(int cardNum) {
		switch (cardNum) {
		case 0:
			return "MAIN_CARD";
		case 1:
			return "COUNTDOWN_CARD";
		case 2:
			return "PROMO_CARD";
		default:
			return "MAIN_CARD";
		}
	}

	/**
	 * Returns data built from the cached forecast when there is one. Temperature and summary must
	 * parse as integers, for example "12", or the result is SOURCE_UNAVAILABLE_ERROR. Units count
	 * as Celsius only for an exact "C". With no cache and no saved locality the result is
	 * LOCATION_NOT_SET_ERROR; with a locality one fetch task is posted and
	 * SOURCE_UNAVAILABLE_ERROR is returned for now.
	 */
	private WeatherData getWidgetWeatherData(int appWidgetId) {
		Logger.verbose("WidgetService.getWidgetWeatherData() called");
		WidgetSettings settings = new WidgetSettings(this, appWidgetId);
		WeatherProvider weatherProvider = new WeatherProvider(settings, getApplicationContext());
		com.jalrenix.widget.weather.WeatherData forecast = weatherProvider.getCachedForecast();

		Address address = settings.getAddress();
		String locality = address == null ? null : address.getLocality();
		Logger.debugValue("Getting weather data for %s", locality);

		WeatherData weather;
		if (forecast != null) {
			int temperature, condition;
			try {
				temperature = Integer.parseInt(forecast.getTemperature());
				condition = Integer.parseInt(forecast.getSummary());
			} catch (NumberFormatException e) {
				Logger.info("Error parsing weather data" + e);
				return new WeatherData(WeatherStatus.SOURCE_UNAVAILABLE_ERROR);
			}
			String units = settings.getUnits();
			weather = new WeatherData(locality, temperature, condition, "C".equals(units));
			// update timestamp to cache expiration value
			weather.setTimestamp(weatherProvider.getCacheExpiry());
		} else if (locality == null) {
			weather = new WeatherData(WeatherStatus.LOCATION_NOT_SET_ERROR);
		} else {
			if (weatherFetchTask == null) {
				weatherFetchTask = new WeatherUpdater(this, appWidgetId);
				handler.post(weatherFetchTask);
			}
			weather = new WeatherData(WeatherStatus.SOURCE_UNAVAILABLE_ERROR);
		}

		return weather;
	}

	/**
	 * Returns the ids of all instances of WidgetProvider; an empty array makes every loop over it
	 * do nothing.
	 */
	final int[] getWidgetIds() {
		final ComponentName widget = new ComponentName(this, WidgetProvider.class);
		return AppWidgetManager.getInstance(this).getAppWidgetIds(widget);
	}

	/**
	 * Only widgets showing card 1 are redrawn, each through the ACTION_UPDATE_COUNTDOWN_CARD
	 * branch of processAction.
	 */
	final void updateCountdownCards() {
		final int[] widgetIds = getWidgetIds();

		for (int appWidgetId : widgetIds) {
			final CardState state = getState(appWidgetId);
			if (state.currentCardNumber == 1) {
				Logger.debugValue("Updating main card for appWidgetId=%d", appWidgetId);
				processAction(appWidgetId, new Intent("com.jalrenix.widget.ACTION_UPDATE_COUNTDOWN_CARD"));
			}
		}
	}
}
