/*
 * Turns the raw bytes of a place-search response, a JSON array of place objects, into PlaceResult
 * values. Each entry provides a country code, coordinates, and localized locality, country and
 * admin-area names chosen for the requested language with English as fallback. Parsing stops at
 * the first malformed entry, and the places read before it are kept.
 */
package com.jalrenix.geocode;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaceParser {

    private static final String ENGLISH_LANGUAGE = Locale.ENGLISH.getLanguage();

    static List<PlaceResult> parsePlaces(byte[] stream, String language) {
        // The bytes are decoded with the platform's default charset.
        String source = new String(stream);
        List<PlaceResult> places = new LinkedList<PlaceResult>();

        JSONArray placesJson;
        try {
            placesJson = new JSONArray(source);
            int length = placesJson.length();
            for (int i = 0; i < length; i++) {
                PlaceResult place = new PlaceResult();

                JSONObject placeJson = placesJson.getJSONObject(i);
                // Fails the parsing if the entry has no id
                placeJson.getString("id");

                String countryCode = placeJson.getString("country");
                place.setCountryCode(countryCode);

                JSONObject namesJson = placeJson.getJSONObject("names");
                String locality = pickLocalizedName(namesJson, language);
                place.setLocality(locality);

                JSONObject countriesNamesJson = placeJson.getJSONObject("countries");
                String country = pickLocalizedName(countriesNamesJson, language);
                place.setCountryName(country);

                JSONObject adminsNamesJson = placeJson.getJSONObject("admins");
                String adminNames = pickLocalizedName(adminsNamesJson, language);
                place.setAdminArea(adminNames);

                JSONArray geoCoordinatesJson = placeJson.getJSONArray("location");
                // The location array holds latitude at index 0 and longitude at index 1.
                place.setLatitude(geoCoordinatesJson.getDouble(0));
                place.setLongitude(geoCoordinatesJson.getDouble(1));
                places.add(place);
            }

        } catch (JSONException e) {
            // Any JSONException ends the whole loop, and the failing entry is dropped because a
            // place is added only after all its fields are read.
            e.printStackTrace();
        }

        return places;
    }

    /**
     * Returns the value under the language key if present, else the English one; an empty object,
     * or a missing English entry, yields "".
     */
    private static String pickLocalizedName(JSONObject namesJson, String language) {
        String value = "";
        if (namesJson.length() != 0) {
            try {
                if (namesJson.has(language)) {
                    value = namesJson.getString(language);
                } else {
                    value = namesJson.getString(ENGLISH_LANGUAGE);
                }
            } catch (JSONException e) {

            }
        }
        return value;
    }
}
