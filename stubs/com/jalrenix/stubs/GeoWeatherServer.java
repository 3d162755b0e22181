package com.jalrenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stub of the geocoding and weather servers, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers from a data file of places (stubs/places.json).
 * <ul>
 * <li>GET /rest/search?q=term: the places whose name in any language starts with the term, ignoring
 * case, as the JSON array that PlaceParser reads;</li>
 * <li>GET /rest/search?lat=..&amp;lon=..: the nearest place, in the same form;</li>
 * <li>POST /weathercc {"latitude","longitude"}: {"data":{"tf":temperature,"s":condition}} of the
 * nearest place within 100 km, else {"error":...}.</li>
 * </ul>
 * Alone: {@code java com.jalrenix.stubs.GeoWeatherServer PORT [DATA_FILE]}.
 */
public final class GeoWeatherServer {

    private static final double WEATHER_RANGE_KM = 100;

    private final JSONArray places;
    private final HttpServer server;

    public GeoWeatherServer(int port, File data) throws IOException, JSONException {
        places = new JSONArray(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/search", this::search);
        server.createContext("/weathercc", this::weather);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JSONArray found = new JSONArray();
        try {
            if (query.containsKey("q")) {
                String term = query.get("q").toLowerCase(Locale.ROOT);
                for (int i = 0; i < places.length(); i++) {
                    JSONObject names = places.getJSONObject(i).getJSONObject("names");
                    for (Iterator<String> it = names.keys(); it.hasNext(); ) {
                        if (names.getString(it.next()).toLowerCase(Locale.ROOT).startsWith(term)) {
                            found.put(places.getJSONObject(i));
                            break;
                        }
                    }
                }
            } else {
                JSONObject nearest = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                if (nearest != null) {
                    found.put(nearest);
                }
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        reply(exchange, 200, found.toString());
    }

    private void weather(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            double latitude = Double.parseDouble(request.getString("latitude"));
            double longitude = Double.parseDouble(request.getString("longitude"));
            JSONObject place = nearest(latitude, longitude);
            JSONArray location = place == null ? null : place.getJSONArray("location");
            if (place == null || distanceKm(latitude, longitude, location.getDouble(0), location.getDouble(1)) > WEATHER_RANGE_KM) {
                answer.put("error", "no weather data near " + latitude + ", " + longitude);
            } else {
                JSONObject data = new JSONObject();
                data.put("tf", String.valueOf(place.getInt("temperature")));
                data.put("s", String.valueOf(place.getInt("condition")));
                answer.put("data", data);
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        reply(exchange, 200, answer.toString());
    }

    private JSONObject nearest(double latitude, double longitude) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONArray location = places.getJSONObject(i).getJSONArray("location");
            double distance = distanceKm(latitude, longitude, location.getDouble(0), location.getDouble(1));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = places.getJSONObject(i);
            }
        }
        return best;
    }

    /** Great-circle distance (haversine) on a sphere of the Earth's mean radius. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        GeoWeatherServer server = new GeoWeatherServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/places.json"));
        System.out.println("Geocoding and weather stub on http://127.0.0.1:" + server.getPort());
    }
}
