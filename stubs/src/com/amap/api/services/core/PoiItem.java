// Stand-in for the AMap (Gaode) search SDK: one place (point of interest).
// Not the vendor's library; written from the app's calls only.
package com.amap.api.services.core;

/**
 * A place that {@link com.amap.api.services.poisearch.PoiSearch} can find: its name (title), its
 * address line (snippet) and the city it lies in, which is matched against a query's city.
 */
public class PoiItem {

    private final String title;
    private final String snippet;
    private final String city;

    public PoiItem(String title, String snippet, String city) {
        this.title = title;
        this.snippet = snippet;
        this.city = city;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getCity() {
        return city;
    }
}
