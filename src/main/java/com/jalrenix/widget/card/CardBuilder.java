/*
 * Builds the RemoteViews cards that a home-screen widget shows: a weather card, an error card, a
 * promo card, a countdown card and the outer frame that holds them. Each build method returns a
 * WidgetCard carrying the views, a map from view id to an action string and, for some cards, the
 * instant at which the card should next be rebuilt. A caller later passes that map to
 * setupActions, which turns each entry into a click PendingIntent aimed at WidgetService and
 * tagged with the widget id. The countdown card picks one of three states from the current date
 * and from dates read from string resources, and it saves per-widget event years through
 * WidgetSettings.
 */
package com.jalrenix.widget.card;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jalrenix.geocode.PlaceResult;
import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.WeatherData;
import com.jalrenix.widget.WidgetCard;
import com.jalrenix.widget.WidgetService;
import com.jalrenix.widget.preferences.WidgetSettings;
import com.jalrenix.widget.util.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CardBuilder {

    /**
     * Used for resources, settings, the package name and PendingIntent creation by every builder.
     */
    private final Context context;
    /**
     * Obtained once in the constructor and read only by setupImages to choose the five scene
     * drawables.
     */
    private SceneResources imageSelector;

    public CardBuilder(Context context) {
        this.context = context;
        imageSelector = SceneResources.getInstance(context);
    }

    /**
     * Fills the shared main layout with city, signed temperature, today's date and scene images.
     * It sets the card timestamp to the earlier of the next scheduled refresh and the weather
     * data's own timestamp.
     */
    public final WidgetCard buildMainCard(int appWidgetId, WeatherData weatherData) {
        Logger.verbose("CardBuilder.buildMainCard() called: Temperature=" + weatherData.getTemperature());
        WidgetCard card = createMainCard();
        RemoteViews views = card.getViews();

        // The data layout starts hidden or visible according to the layout XML; the weather card
        // shows it, while buildErrorCard shows error_layout instead.
        views.setViewVisibility(R.id.data_layout, View.VISIBLE);

        Logger.verbose("CardBuilder.setupForecast() called");
        if (weatherData != null) {
            views.setTextViewText(R.id.city, weatherData.getCity());

            StringBuilder temperature = new StringBuilder();
            // Only strictly positive values get a plus sign: 5 becomes "+5°", 0 becomes "0°", and
            // -3 becomes "-3°" because the number already carries its minus.
            if (weatherData.getTemperature() > 0) {
                temperature.append("+");
            }
            temperature.append(weatherData.getTemperature()).append('\u00B0');
            views.setTextViewText(R.id.temperature, temperature.toString());
        }

        Logger.verbose("CardBuilder.setupTime() called");
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes a
        // seven-entry array that starts with Sunday. MONTH is zero-based, so it indexes the months
        // array directly.
        views.setTextViewText(R.id.date, context.getResources().getStringArray(R.array.daysOfWeek)[dayOfWeek - 1] + ", " + dayOfMonth + " " + context.getResources().getStringArray(R.array.months)[month]);

        int precipitationStage = weatherData.getPrecipitation();

        Logger.verbose("CardBuilder.buildMainCard(): precipitation actual value=%d", precipitationStage);

        // Folds the raw precipitation code into the range the scene drawables accept. For example,
        // 57 becomes 7 and is kept, while 23 stays 23 and is replaced by 1 below. A value of 50
        // gives 0 and also ends up as 1.
        precipitationStage = precipitationStage % 50;

        if ((precipitationStage > 9) || (precipitationStage == 0)) {
            precipitationStage = 1;
        }

        Logger.verbose("CardBuilder.buildMainCard(): precipitation set to=%d", precipitationStage);

        setupImages(appWidgetId, views, precipitationStage);
        // getNextUpdateTime(1) returns the next hourly, 08:00 or 20:00 boundary.
        long defaultUpdatePeriod = getNextUpdateTime(1);
        long actualUpdatePeriod = weatherData.getTimestamp();
        // A weather timestamp of -1 means the data names no refresh time, so the default is used.
        // Otherwise the earlier of the two times wins, so the card is never rebuilt later than the
        // next scheduled boundary.
        card.setTimestamp(
                (actualUpdatePeriod == -1 || defaultUpdatePeriod < actualUpdatePeriod)
                        ? defaultUpdatePeriod
                        : actualUpdatePeriod
        );
        return card;
    }

    /**
     * Reuses the main layout but shows the error layout, a default scene (stage 1) and a message
     * chosen by errorCode. Codes 1 and 2 make a tap on the error area request a weather update and
     * schedule a retry at the next boundary. Code 3 makes the tap open the city picker and sets no
     * timestamp. Any other code leaves the error text as the layout defines it.
     */
    public final WidgetCard buildErrorCard(int appWidgetId, int errorCode) {
        Logger.verbose("CardBuilder.buildMainCard() called: errorCode=" + errorCode);
        WidgetCard card = createMainCard();
        RemoteViews views = card.getViews();
        views.setViewVisibility(R.id.error_layout, View.VISIBLE);

        setupImages(appWidgetId, views, 1);

        switch (errorCode) {
            case 1:
                views.setTextViewText(R.id.error, context.getString(R.string.no_internet));
                // This adds to the map built by createMainCard, so the card, clock, microphone and
                // data-layout actions stay in place alongside this one.
                card.getAttributes().put(R.id.error_layout, "com.jalrenix.widget.UPDATE_WEATHER");
                card.setTimestamp(getNextUpdateTime(1));
                break;
            case 2:
                views.setTextViewText(R.id.error, context.getString(R.string.server_is_unavailable));
                card.getAttributes().put(R.id.error_layout, "com.jalrenix.widget.UPDATE_WEATHER");
                card.setTimestamp(getNextUpdateTime(1));
                break;
            case 3:
                views.setTextViewText(R.id.error, context.getString(R.string.city_undefined));
                card.getAttributes().put(R.id.error_layout, "com.jalrenix.widget.CITY_PICKER");
                break;
        }

        return card;
    }

    /**
     * Shared base for buildMainCard and buildErrorCard. It inflates the main layout, decides
     * whether the microphone is shown, and installs the default tap actions. Callers then add
     * their own content and may add more actions to the returned map.
     */
    private WidgetCard createMainCard() {

        Logger.verbose("CardBuilder.buildMainCard() called");

        // Reads settings with INVALID_APPWIDGET_ID rather than a real id, so the voice-recognition
        // flag comes from settings that are not tied to any single widget.
        WidgetSettings settings = new WidgetSettings(context, AppWidgetManager.INVALID_APPWIDGET_ID);
        WidgetCard card = new WidgetCard();

        // load layout depend on uses case of voice recognition
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card_main);

        // The microphone is shown only when the client check passes and the user enabled voice
        // recognition; otherwise GONE removes it from the layout.
        boolean shouldShowSpeechRecognitionButton = PlaceResult.isClientVersionValid(context) && settings.isVoiceRecognitionEnabled();
        views.setViewVisibility(R.id.microphone, shouldShowSpeechRecognitionButton ? View.VISIBLE : View.GONE);

        card.setViews(views);

        // Keys are view ids and values are action strings. setupActions later turns each entry
        // into a click intent, so a view missing from this map does not respond to taps.
        Map<Integer, String> actions = new HashMap<>();
        actions.put(R.id.widget_card, "com.jalrenix.widget.SHOW_WEATHER");
        actions.put(R.id.analog_clock, "com.jalrenix.widget.SHOW_CLOCK");
        actions.put(R.id.microphone, "com.jalrenix.widget.OPEN_VOICE_RECOGNITION");
        actions.put(R.id.data_layout, "com.jalrenix.widget.CITY_PICKER");

        card.setAttributes(actions);

        return card;
    }

    /**
     * When the client package is already installed, the promo text and button switch to the
     * version-specific strings. Both the whole card and the button send the same action.
     */
    public final WidgetCard buildPromoCard() {
        Logger.verbose("CardBuilder.buildPromoCard() called");
        WidgetCard card = new WidgetCard();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card_promo);

        Resources resources = context.getResources();
        String promoText = resources.getString(R.string.promo_text);
        String promoButtonText = resources.getString(R.string.promo_btn);

        if (PlaceResult.isPackageInstalled(context, PlaceResult.getClientPackageName(context))) {
            promoText = resources.getString(R.string.promo_version_text);
            promoButtonText = resources.getString(R.string.promo_version_btn);
        }

        views.setTextViewText(R.id.promo_txt, promoText);
        views.setTextViewText(R.id.btn_promo, promoButtonText);
        card.setViews(views);

        Map<Integer, String> actions = new HashMap<>();
        actions.put(R.id.widget_card, "com.jalrenix.widget.SNOW_PROMO");
        actions.put(R.id.btn_promo, "com.jalrenix.widget.SNOW_PROMO");

        card.setAttributes(actions);

        return card;
    }

    /**
     * Chooses one of three mutually exclusive states in the order the checks run: waiting for
     * summer, summer itself, or the two-event countdown for the rest of the year. Each state shows
     * its own group of views and hides the others' groups, since all of them live in one layout.
     */
    public final WidgetCard buildCountDownCard(int appWidgetId) {
        Logger.verbose("CardBuilder.buildCountDownCard() called");
        WidgetCard card = new WidgetCard();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card_countdown);
        Resources resources = context.getResources();

        long currentTime = System.currentTimeMillis();

        if (isWaitingForSummer()) {
            views.setViewVisibility(R.id.ll_show_promo, View.GONE);
            views.setViewVisibility(R.id.rl_timer, View.GONE);
            views.setViewVisibility(R.id.ll_hooray_summer_label, View.GONE);
            views.setImageViewResource(R.id.background, R.drawable.bg_countdown_until_summer);

            views.setViewVisibility(R.id.ll_show_promo_summer, View.VISIBLE);
            views.setViewVisibility(R.id.rl_timer_summer, View.VISIBLE);
            views.setViewVisibility(R.id.rl_until_summer, View.VISIBLE);
            views.setViewVisibility(R.id.rl_until_summer_label, View.VISIBLE);

            // An empty till_summer_up string means there is no upper caption to show, so a plain
            // separator takes its place.
            if (TextUtils.isEmpty(resources.getString(R.string.till_summer_up))) {
                views.setViewVisibility(R.id.vw_separator, View.VISIBLE);
                views.setViewVisibility(R.id.tx_summerUntil_up, View.GONE);
            } else {
                views.setViewVisibility(R.id.vw_separator, View.GONE);
                views.setViewVisibility(R.id.tx_summerUntil_up, View.VISIBLE);
            }

            Map<Integer, String> actions = new HashMap<>();
            actions.put(R.id.ll_show_promo_summer, "com.jalrenix.widget.SNOW_COUNDOWN_PROMO");

            card.setAttributes(actions);
            // Splits milliseconds into whole days, hours within the day and minutes within the
            // hour. For example, 93,780,000 ms gives 1 day, 26 % 24 = 2 hours and 1563 % 60 = 3
            // minutes.
            long timeLeft = (getSummerStartTime() - currentTime);
            int days = (int) (timeLeft / (1000 * 60 * 60 * 24));
            int hours = (int) (timeLeft / (1000 * 60 * 60)) % 24;
            int minutes = (int) (timeLeft / (1000 * 60)) % 60;
            views.setTextViewText(R.id.tx_untilSummerDays, String.valueOf(days));
            views.setTextViewText(R.id.tx_summerHours, String.valueOf(hours));
            views.setTextViewText(R.id.tx_summerMins, String.valueOf(minutes));
            // Rebuilds at 1 June 00:00, when isSummer takes over from isWaitingForSummer.
            card.setTimestamp(getSummerStartTime());
        } else if (isSummer()) {
            views.setViewVisibility(R.id.ll_show_promo, View.GONE);
            views.setViewVisibility(R.id.rl_timer, View.GONE);
            views.setViewVisibility(R.id.ll_show_promo_summer, View.VISIBLE);
            views.setViewVisibility(R.id.rl_timer_summer, View.VISIBLE);
            views.setViewVisibility(R.id.rl_until_summer, View.GONE);
            views.setViewVisibility(R.id.rl_until_summer_label, View.GONE);
            views.setImageViewResource(R.id.background, R.drawable.bg_countdown_hooray_summer);
            views.setViewVisibility(R.id.ll_hooray_summer_label, View.VISIBLE);

            Map<Integer, String> actions = new HashMap<>();
            actions.put(R.id.ll_show_promo_summer, "com.jalrenix.widget.SNOW_COUNDOWN_PROMO");
            card.setAttributes(actions);

            // Rebuilds at 1 September, after which the two-event countdown is shown.
            card.setTimestamp(getSummerEndTime());
        } else {
            views.setViewVisibility(R.id.ll_show_promo_summer, View.GONE);
            views.setViewVisibility(R.id.rl_timer_summer, View.GONE);
            views.setViewVisibility(R.id.rl_until_summer, View.GONE);
            views.setViewVisibility(R.id.rl_until_summer_label, View.GONE);
            views.setViewVisibility(R.id.ll_hooray_summer_label, View.GONE);

            views.setViewVisibility(R.id.ll_show_promo, View.VISIBLE);
            views.setViewVisibility(R.id.rl_timer, View.VISIBLE);

            views.setImageViewResource(R.id.background, R.drawable.bg_countdown);

            // Each event time may update the per-widget stored year as a side effect, so calling
            // these getters also keeps the saved years within about a year ahead.
            long firstTimeLeft = getFirstEventTime(appWidgetId) - currentTime;
            long secondTimeLeft = getSecondEventTime(appWidgetId) - currentTime;

            // The four branches cover every sign combination of firstTimeLeft and secondTimeLeft,
            // so exactly one layout and action map is set.
            if ((firstTimeLeft > 0) && (secondTimeLeft > 0)) {
                // Both events are still ahead, so both timers run and neither congratulation is
                // shown.
                views.setViewVisibility(R.id.tx_secondCongratulation, View.GONE);
                views.setViewVisibility(R.id.tx_firstCongratulation, View.GONE);
                views.setViewVisibility(R.id.rl_first, View.VISIBLE);
                views.setViewVisibility(R.id.rl_second, View.VISIBLE);

                Map<Integer, String> actions = new HashMap<>();
                actions.put(R.id.ll_show_promo, "com.jalrenix.widget.SNOW_COUNDOWN_PROMO");

                card.setAttributes(actions);

                setupFirstTimer(views, firstTimeLeft);
                setupSecondTimer(views, secondTimeLeft);
            } else if ((firstTimeLeft <= 0) && (secondTimeLeft > 0)) {
                // The first event has passed, so its timer is replaced by a congratulation that
                // resets the first timer when tapped.
                views.setViewVisibility(R.id.rl_first, View.GONE);

                views.setViewVisibility(R.id.tx_secondCongratulation, View.GONE);
                views.setViewVisibility(R.id.tx_firstCongratulation, View.VISIBLE);
                views.setViewVisibility(R.id.rl_second, View.VISIBLE);

                Map<Integer, String> actions = new HashMap<>();
                actions.put(R.id.tx_firstCongratulation, "com.jalrenix.widget.RESET_FTIMER");
                actions.put(R.id.ll_show_promo, "com.jalrenix.widget.SNOW_COUNDOWN_PROMO");

                card.setAttributes(actions);

                setupSecondTimer(views, secondTimeLeft);
            } else if ((firstTimeLeft > 0) && (secondTimeLeft <= 0)) {
                // The second event has passed and the first has not, which is the mirror image of
                // the previous branch.
                views.setViewVisibility(R.id.tx_firstCongratulation, View.GONE);
                views.setViewVisibility(R.id.rl_second, View.GONE);

                views.setViewVisibility(R.id.rl_first, View.VISIBLE);
                views.setViewVisibility(R.id.tx_secondCongratulation, View.VISIBLE);

                Map<Integer, String> actions = new HashMap<>();
                actions.put(R.id.tx_secondCongratulation, "com.jalrenix.widget.RESET_STIMER");
                actions.put(R.id.ll_show_promo, "com.jalrenix.widget.SNOW_COUNDOWN_PROMO");

                card.setAttributes(actions);

                setupFirstTimer(views, firstTimeLeft);
            } else if ((firstTimeLeft <= 0) && (secondTimeLeft <= 0)) {
                // Both events have passed, so both congratulations are shown, each with its own
                // reset action, and no timer text is filled.
                views.setViewVisibility(R.id.rl_first, View.GONE);
                views.setViewVisibility(R.id.rl_second, View.GONE);

                views.setViewVisibility(R.id.tx_firstCongratulation, View.VISIBLE);
                views.setViewVisibility(R.id.tx_secondCongratulation, View.VISIBLE);

                Map<Integer, String> actions = new HashMap<>();
                actions.put(R.id.tx_firstCongratulation, "com.jalrenix.widget.RESET_FTIMER");
                actions.put(R.id.tx_secondCongratulation, "com.jalrenix.widget.RESET_STIMER");
                actions.put(R.id.ll_show_promo, "com.jalrenix.widget.SNOW_COUNDOWN_PROMO");

                card.setAttributes(actions);
            }
        }
        // The three branches that compute a timer never set a card timestamp;
        // getCountDownUpdateTime provides that instant separately.
        card.setViews(views);
        return card;
    }

    /**
     * Formats a remaining duration in milliseconds into the first timer's day, hour and minute
     * fields, using the same arithmetic as the summer countdown. setupSecondTimer is identical
     * apart from the view ids it writes.
     */
    private static void setupFirstTimer(RemoteViews views, long firstEvent) {

        int firstTimerDays = (int) (firstEvent / (1000 * 60 * 60 * 24));
        int firstTimerHours = (int) (firstEvent / (1000 * 60 * 60)) % 24;
        int firstTimerMins = (int) (firstEvent / (1000 * 60)) % 60;


        views.setTextViewText(R.id.tx_firstDays, String.valueOf(firstTimerDays));
        views.setTextViewText(R.id.tx_firstHours, String.valueOf(firstTimerHours));
        views.setTextViewText(R.id.tx_firstMins, String.valueOf(firstTimerMins));
    }

    private static void setupSecondTimer(RemoteViews views, long secondEvent) {
        int secondTimerDays = (int) (secondEvent / (1000 * 60 * 60 * 24));
        int secondTimerHours = (int) (secondEvent / (1000 * 60 * 60)) % 24;
        int secondTimerMins = (int) (secondEvent / (1000 * 60)) % 60;

        views.setTextViewText(R.id.tx_secondDays, String.valueOf(secondTimerDays));
        views.setTextViewText(R.id.tx_secondHours, String.valueOf(secondTimerHours));
        views.setTextViewText(R.id.tx_secondMins, String.valueOf(secondTimerMins));
    }

    /**
     * Binds each view id in the map to a click intent carrying its action. A null map leaves the
     * views untouched, and the same instance is returned for chaining.
     */
    public final RemoteViews setupActions(RemoteViews views, Map<Integer, String> actions, int appWidgetId) {
        Logger.verbose("CardBuilder.setupActions() called");
        if (actions != null) {
            for (int viewId : actions.keySet()) {
                setupButton(views, actions.get(viewId), viewId, appWidgetId);
            }
        }

        return views;
    }

    /**
     * The argument is a period in hours, and every call here passes 1. Within the hour before
     * 08:00 or 20:00, the result is cut to that boundary: at 07:45 it gives 08:00. Otherwise the
     * period is added: at 14:25 it gives 15:25, and at 23:40 the result would fall on the next
     * day, so it is cut to 00:00 of that day.
     */
    private static long getNextUpdateTime(int actualUpdatePeriod) {
        Calendar actualUpdateTime = Calendar.getInstance();

        int hour = actualUpdateTime.get(Calendar.HOUR_OF_DAY);

        // The 08:00 check comes first; at most one boundary can fall within a one-hour step, so
        // the order between the two checks only matters for longer periods.
        if ((hour < 8) && (hour + actualUpdatePeriod >= 8)) {
            // night until
            actualUpdateTime.set(Calendar.HOUR_OF_DAY, 8);
            actualUpdateTime.set(Calendar.MINUTE, 0);
            actualUpdateTime.set(Calendar.SECOND, 0);
            actualUpdateTime.set(Calendar.MILLISECOND, 0);
        } else if ((hour < 20) && (hour + actualUpdatePeriod >= 20)) {
            // day until
            actualUpdateTime.set(Calendar.HOUR_OF_DAY, 20);
            actualUpdateTime.set(Calendar.MINUTE, 0);
            actualUpdateTime.set(Calendar.SECOND, 0);
            actualUpdateTime.set(Calendar.MILLISECOND, 0);
        } else {
            // hourly
            int today = actualUpdateTime.get(Calendar.DAY_OF_MONTH);
            actualUpdateTime.add(Calendar.HOUR_OF_DAY, actualUpdatePeriod);

            int dayFinish = actualUpdateTime.get(Calendar.DAY_OF_MONTH);
            // Comparing day-of-month detects the rollover past midnight, so the refresh falls
            // exactly at 00:00 rather than partway through the new day.
            if (dayFinish != today) {
                actualUpdateTime.set(Calendar.HOUR_OF_DAY, 0);
                actualUpdateTime.set(Calendar.MINUTE, 0);
                actualUpdateTime.set(Calendar.SECOND, 0);
                actualUpdateTime.set(Calendar.MILLISECOND, 0);
            }
        }

        return actualUpdateTime.getTimeInMillis();
    }

    /**
     * Builds the outer frame layout, whose bottom view cycles cards by sending the change-card
     * action for this widget.
     */
    public final RemoteViews buildFramework(int appWidgetId) {
        Logger.verbose("CardBuilder.buildFramework() called");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_frame);
        setupButton(views, "com.jalrenix.widget.CHANGE_CARD", R.id.bottom, appWidgetId);

        return views;
    }

    /**
     * Every tap goes to WidgetService as a service PendingIntent whose action string tells the
     * service what to do, with the widget id in the extras.
     */
    private void setupButton(RemoteViews views, String action, int viewId, int appWidgetId) {
        Logger.verbose("CardBuilder.setupButton() called: action=" + action + ", appWidgetId=" + appWidgetId);

        Intent intent = new Intent(context, WidgetService.class);
        intent.setAction(action);
        // Intent equality ignores extras but compares data, so a per-widget data URI keeps the
        // PendingIntents of different widgets distinct. Without it, one widget's intent would
        // replace another's that had the same action, because the request code is always 0.
        intent.setData(Uri.parse(context.getPackageName() + '/' + appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        views.setOnClickPendingIntent(viewId, PendingIntent.getService(context, 0, intent, 0));
    }

    /**
     * Sets the five scene layers from the widget id, the current time and the precipitation stage.
     * Each layer makes its own currentTimeMillis call.
     */
    private void setupImages(int appWidgetId, RemoteViews views, int precipitationStage) {

        views.setImageViewResource(
                R.id.background,
                imageSelector.getBackground(appWidgetId, System.currentTimeMillis(), precipitationStage)
        );
        views.setImageViewResource(
                R.id.land,
                imageSelector.getLand(appWidgetId, System.currentTimeMillis(), precipitationStage)
        );
        views.setImageViewResource(
                R.id.home,
                imageSelector.getHouse(appWidgetId, System.currentTimeMillis(), precipitationStage)
        );
        views.setImageViewResource(
                R.id.character,
                imageSelector.getCharacter(appWidgetId, System.currentTimeMillis(), precipitationStage)
        );

        // set precipitation
        views.setImageViewResource(
                R.id.precipitation,
                imageSelector.getPrecipitation(appWidgetId, System.currentTimeMillis(), precipitationStage)
        );
    }

    /**
     * Picks the instant when the countdown card next needs rebuilding: the start of summer while
     * waiting for it, its end (1 September) during it. Otherwise, this is the earlier of the two
     * events still ahead. If the first has passed, the second is returned whether or not it has
     * passed too.
     */
    public final long getCountDownUpdateTime(int appWidgetId) {
        long updTime;

        if (isWaitingForSummer()) {
            updTime = getSummerStartTime();
        } else if (isSummer()) {
            updTime = getSummerEndTime();
        } else {
            long event1 = getFirstEventTime(appWidgetId);
            long event2 = getSecondEventTime(appWidgetId);

            // The first event is still ahead: choose it when the second has passed, or else the
            // earlier of the two.
            if ((event1 - System.currentTimeMillis()) > 0) {
                updTime = (event2 - System.currentTimeMillis()) <= 0
                        ? event1
                        : (event1 < event2 ? event1 : event2);
            } else {
                updTime = event2;
            }

        }

        return updTime;
    }

    /**
     * Builds the second event instant from a semicolon-separated resource. Field 0 is the day of
     * month, 1 the zero-based month passed straight to Calendar.set, 2 the hour and 3 the minute.
     * The year comes from per-widget settings, where -1 means unset. getFirstEventTime follows the
     * same steps with the first-event resource and year.
     */
    private long getSecondEventTime(int appWidgetId) {

        Resources resources = context.getResources();
        String nextEvent2 = resources.getString(R.string.date_second_event);
        String[] values2 = nextEvent2.split(";");
        WidgetSettings settings = new WidgetSettings(context, appWidgetId);

        int secondYear = settings.getSecondYear(context);

        Calendar calendar = Calendar.getInstance();
        boolean yearWasUnset = false;
        // A first-time lookup adopts the current year and saves it right away, so later calls see
        // a concrete year.
        if (secondYear == -1) {
            secondYear = calendar.get(Calendar.YEAR);
            yearWasUnset = true;
            settings.setSecondYear(context, secondYear);
        }
        calendar.set(secondYear, Integer.parseInt(values2[1]), Integer.parseInt(values2[0]), Integer.parseInt(values2[2]), Integer.parseInt(values2[3]), 0);
        long secondEventDate = calendar.getTimeInMillis();

        // Only a year that was just adopted moves forward when its date has already passed. A
        // saved year stays as it is, which is what allows the countdown card to show the
        // congratulation state.
        if (yearWasUnset && (secondEventDate < System.currentTimeMillis())) {
            secondYear++;
            calendar.set(secondYear, Integer.parseInt(values2[1]), Integer.parseInt(values2[0]), Integer.parseInt(values2[2]), Integer.parseInt(values2[3]), 0);
            secondEventDate = calendar.getTimeInMillis();
            settings.setSecondYear(context, secondYear);
        }
        // Whole days are counted by integer division of milliseconds by 86,400,000. While the
        // event is more than 365 whole days ahead, the year steps back and is saved. For example,
        // an event 400 days ahead moves back one year to about 35 days ahead.
        while (((secondEventDate - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)) > 365) {
            secondYear--;
            calendar.set(secondYear, Integer.parseInt(values2[1]), Integer.parseInt(values2[0]), Integer.parseInt(values2[2]), Integer.parseInt(values2[3]), 0);
            secondEventDate = calendar.getTimeInMillis();
            settings.setSecondYear(context, secondYear);
        }
        return secondEventDate;
    }

    /**
     * Same steps as getSecondEventTime, but using the first-event resource and the first stored
     * year.
     */
    private long getFirstEventTime(int appWidgetId) {

        Resources resources = context.getResources();
        String nextEvent1 = resources.getString(R.string.date_first_event);
        String[] values1 = nextEvent1.split(";");
        WidgetSettings settings = new WidgetSettings(context, appWidgetId);

        int firstYear = settings.getFirstYear(context);

        Calendar calendar = Calendar.getInstance();
        boolean yearWasUnset = false;
        if (firstYear == -1) {
            firstYear = calendar.get(Calendar.YEAR);
            yearWasUnset = true;
            settings.setFirstYear(context, firstYear);
        }
        calendar.set(firstYear, Integer.parseInt(values1[1]), Integer.parseInt(values1[0]), Integer.parseInt(values1[2]), Integer.parseInt(values1[3]), 0);
        long firstEventDate = calendar.getTimeInMillis();

        if (yearWasUnset && (firstEventDate < System.currentTimeMillis())) {
            firstYear++;
            calendar.set(firstYear, Integer.parseInt(values1[1]), Integer.parseInt(values1[0]), Integer.parseInt(values1[2]), Integer.parseInt(values1[3]), 0);
            firstEventDate = calendar.getTimeInMillis();
            settings.setFirstYear(context, firstYear);
        }

        while (((firstEventDate - System.currentTimeMillis()) / (24 * 60 * 60 * 1000)) > 365) {
            firstYear--;
            calendar.set(firstYear, Integer.parseInt(values1[1]), Integer.parseInt(values1[0]), Integer.parseInt(values1[2]), Integer.parseInt(values1[3]), 0);
            firstEventDate = calendar.getTimeInMillis();
            settings.setFirstYear(context, firstYear);
        }
        return firstEventDate;
    }

    /**
     * The start instant comes from the summer-wait resource in the same day;month;hour;minute
     * layout as the event resources, placed in the current year. The window ends at 1 June 00:00,
     * where isSummer begins.
     */
    private boolean isWaitingForSummer() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        Resources resources = context.getResources();
        String[] values = resources.getString(R.string.date_summer_wait).split(";");

        calendar.set(year, Integer.parseInt(values[1]), Integer.parseInt(values[0]), Integer.parseInt(values[2]), Integer.parseInt(values[3]), 0);
        long startDate = calendar.getTimeInMillis();

        calendar.set(year, Calendar.JUNE, 1, 0, 0, 0);
        long finishDate = calendar.getTimeInMillis();

        long currentTime = System.currentTimeMillis();
        return (currentTime >= startDate) && (currentTime < finishDate);
    }

    /**
     * Covers 1 June 00:00 inclusive to 1 September 00:00 exclusive of the current year, right
     * after the waiting window.
     */
    private static boolean isSummer() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.set(year, Calendar.JUNE, 1, 0, 0, 0);
        long startDate = calendar.getTimeInMillis();

        calendar.set(year, Calendar.SEPTEMBER, 1, 0, 0, 0);
        long finishDate = calendar.getTimeInMillis();
        long currentTime = System.currentTimeMillis();
        return (currentTime >= startDate) && (currentTime < finishDate);
    }

    /**
     * Always 1 June of the current year, so after June it points at an instant already past.
     */
    private static long getSummerStartTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        calendar.set(year, Calendar.JUNE, 1, 0, 0, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * 1 September 00:00 of the current year, when the summer card gives way to the countdown.
     */
    private static long getSummerEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR), Calendar.SEPTEMBER, 1, 0, 0, 0);
        return calendar.getTimeInMillis();
    }

}
