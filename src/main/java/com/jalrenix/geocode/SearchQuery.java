/*
 * Base for search queries: it holds the response language, initially the default locale's, and
 * leaves the query string to subclasses.
 */
package com.jalrenix.geocode;

import java.util.Locale;

public abstract class SearchQuery {

    private String language;

    public SearchQuery() {
        language = Locale.getDefault().getLanguage();
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final String getLanguage() {
        return language;
    }

    abstract String buildQueryString();
}
