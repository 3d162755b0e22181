/*
 * Builds a name-based search query that sends a free-text term as a single query parameter.
 */
package com.jalrenix.geocode;

import java.net.URLEncoder;
import java.util.Locale;

final class NameSearchQuery extends SearchQuery {

    private String searchTerm;

    public NameSearchQuery(String searchTerm) {
        super();
        this.searchTerm = searchTerm;
    }

    @Override
    String buildQueryString() {
        // A null locale applies no localization, and the term is URL-encoded, so "New York"
        // becomes "?q=New+York".
        return String.format((Locale) null, "?q=%s", URLEncoder.encode(searchTerm));
    }
}
