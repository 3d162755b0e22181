package com.jalrenix.geocode;

import java.util.Locale;

final class CoordinatesSearchQuery extends SearchQuery {

    private double latitude;
    private double longitude;

    public CoordinatesSearchQuery(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    String buildQueryString() {
        // e.g. "?lat=55.75&lon=37.62". The null locale keeps the decimal point whatever the device
        // language.
        return String.format((Locale) null, "?lat=%s&lon=%s", latitude, longitude);
    }
}
