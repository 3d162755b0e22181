/*
 * Maps a widget's current scene to drawable resource ids for its background, land, house,
 * precipitation and character layers. An XML resource, whose id comes from the app's manifest
 * meta-data, is parsed into sparse tables keyed by a scene key, and this happens again only when
 * the package name changes. Each getter builds that key from the season of the given time (flipped
 * for southern latitudes in the widget's settings), day or night, and a weather condition, then
 * looks it up. A missing key yields 0.
 */
package com.jalrenix.widget.card;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Address;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.jalrenix.weather.clock.widget.R;
import com.jalrenix.widget.preferences.WidgetSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SceneResources {

    /**
     * Scene key to resource id for each layer; filled only by parseResources and read by the
     * getters.
     */
    private SparseIntArray backgrounds = new SparseIntArray();
    private SparseIntArray houses = new SparseIntArray();
    private SparseIntArray lands = new SparseIntArray();
    private SparseIntArray precipitations = new SparseIntArray();
    /**
     * Unlike the other layers, one key may collect several character ids, and getCharacter picks
     * one of them at random.
     */
    private SparseArray<List<Integer>> characters = new SparseArray<List<Integer>>();
    /**
     * Shared instance, rebuilt whenever getInstance sees a package name different from
     * lastPackageName.
     */
    private static SceneResources instance;
    private static String lastPackageName;
    private Context appContext;

    private SceneResources(Context context, int resId) throws IOException, XmlPullParserException {
        appContext = context.getApplicationContext();
        XmlResourceParser parser = context.getResources().getXml(resId);
        parseResources(parser);
        parser.close();
    }

    public static SceneResources getInstance(Context context) {
        String packageName = context.getPackageName();
        // The first call always builds, since lastPackageName starts null; later calls with the
        // same package reuse the parsed tables.
        if (!packageName.equals(lastPackageName)) {
            lastPackageName = packageName;
            try {
                instance = new SceneResources(context, getSceneResourceId(context));
            } catch (XmlPullParserException e) {
                // Parse failures are rethrown unchecked, so callers need no checked-exception
                // handling.
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return instance;
    }

    private static int getSceneResourceId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt yields 0 when the key is absent.
            return ai.metaData.getInt("com.jalrenix.widget.cards.SceneManager");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Unbelievable!!!", e);
        }
    }


    /**
     * Example: 14:00 on a July date, with a northern or unknown address and condition 3, gives
     * (0x100 | 0x1000) + 3 = 0x1103.
     */
    private int computeSceneKey(int widgetId, long localMillis, int condition) {
        int season;
        Calendar localized = Calendar.getInstance(Locale.getDefault());
        localized.setTimeInMillis(localMillis);
        int month = localized.get(Calendar.MONTH);
        WidgetSettings ws = new WidgetSettings(appContext, widgetId);
        Address addr = ws.getAddress();
        // A latitude of zero or below shifts the month by six so seasons follow the southern
        // hemisphere, e.g. July (6) becomes January (0) and maps to winter; with no address, the
        // northern mapping is used.
        if (addr != null && addr.getLatitude() <= 0) {
            month = (month + 6) % 12;
        }
        switch (month) {
            case Calendar.DECEMBER:
            case Calendar.JANUARY:
            case Calendar.FEBRUARY:
                // winter
                season = 0x300;
                break;
            case Calendar.MARCH:
            case Calendar.APRIL:
            case Calendar.MAY:
                // spring
                season = 0x400;
                break;
            case Calendar.JUNE:
            case Calendar.JULY:
            case Calendar.AUGUST:
                // summer
                season = 0x100;
                break;
            case Calendar.SEPTEMBER:
            case Calendar.OCTOBER:
            case Calendar.NOVEMBER:
                // autumn
                season = 0x200;
                break;
            default:
                season = 0;
        }
        int hour = localized.get(Calendar.HOUR_OF_DAY);
        int timeOfDay;
        // Day covers 08:00 up to 19:59; 20:00 through 07:59 is night.
        if (hour >= 8 && hour < 20) {
            // day
            timeOfDay = 0x1000;
        } else {
            // night
            timeOfDay = 0x2000;
        }
        // The condition is added onto the season and time bits, so the condition attribute in the
        // XML must hold the same combined value for a lookup to match.
        return (season | timeOfDay) + condition;
    }

    public final int getBackground(int widgetId, long localMillis, int condition) {
        int key = computeSceneKey(widgetId, localMillis, condition);
        return lookup(backgrounds, key, 0);
    }


    public final int getHouse(int widgetId, long localMillis, int condition) {
        int key = computeSceneKey(widgetId, localMillis, condition);
        return lookup(houses, key, 0);
    }

    public final int getLand(int widgetId, long localMillis, int condition) {
        int key = computeSceneKey(widgetId, localMillis, condition);
        return lookup(lands, key, 0);
    }


    public final int getPrecipitation(int widgetId, long localMillis, int condition) {
        int key = computeSceneKey(widgetId, localMillis, condition);
        return lookup(precipitations, key, 0);
    }

    public final int getCharacter(int widgetId, long localMillis, int condition) {
        // 0 means no character is shown.
        int character = 0;
        int key = computeSceneKey(widgetId, localMillis, condition);
        int index = characters.indexOfKey(key);
        if (index >= 0) {
            List<Integer> result = characters.valueAt(index);
            // rand ranges over 0..size, so one draw in size+1 leaves no character; with two ids, a
            // draw of 2 returns 0.
            int rand = (int) (Math.random() * (result.size() + 1));
            if (rand < result.size()) {
                character = result.get(rand);
            }
        }
        return character;
    }

    private void parseResources(XmlResourceParser parser) throws IOException, XmlPullParserException {
        // Declared outside the loop, so a tag without a condition attribute reuses the key of the
        // previous tag; only tags before the first condition attribute get this default.
        int mask = 0x1101;
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();

                    int n = parser.getAttributeCount();
                    // Reset for each tag, so a tag without src stores 0 under its key.
                    int resourceId = 0;
                    for (int i = 0; i < n; i++) {
                        int attr = parser.getAttributeNameResource(i);
                        switch (attr) {
                            case android.R.attr.src:
                                resourceId = parser.getAttributeResourceValue(i, 0);
                                break;
                            case R.attr.condition:
                                mask = parser.getAttributeIntValue(i, 0x1101);
                                break;
                        }
                    }
                    // A repeated key in the same layer overwrites the earlier id; tags with other
                    // names are ignored.
                    if (tag.equals("background")) {
                        backgrounds.put(mask, resourceId);
                    } else if (tag.equals("land")) {
                        lands.put(mask, resourceId);
                    } else if (tag.equals("house")) {
                        houses.put(mask, resourceId);
                    } else if (tag.equals("precipitation")) {
                        precipitations.put(mask, resourceId);
                    } else if (tag.equals("character")) {
                        // Character tags with the same key accumulate into one list in document
                        // order, so the list is never empty.
                        List<Integer> array;
                        if (characters.indexOfKey(mask) >= 0) {
                            array = characters.get(mask);
                        } else {
                            array = new ArrayList<Integer>();
                            characters.put(mask, array);
                        }
                        array.add(resourceId);
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    /**
     * Returns the stored id, or defaultValue when the key has no entry.
     */
    private static int lookup(SparseIntArray array, int key, int defaultValue) {
        int idx = array.indexOfKey(key);
        return idx >= 0 ? array.valueAt(idx) : defaultValue;
    }
}
