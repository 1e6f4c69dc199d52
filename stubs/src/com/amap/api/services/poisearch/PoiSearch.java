// Stand-in for the AMap (Gaode) place (POI) search SDK. There is no search service here: places
// come from the list given to setPlaces (by a test or the start runner) and are filtered by the
// query. Not the vendor's library; written from the app's calls only.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the places set through {@link #setPlaces}: a place matches when its title or snippet
 * contains the query's keyword (ignoring case) and, if the query names a city, it lies in that
 * city. The requested page is delivered to the listener on the main thread with code 0; a query
 * without a keyword is answered with {@link #CODE_INVALID_QUERY} and no result.
 */
public class PoiSearch {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_INVALID_QUERY = 1;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static final List<PoiItem> places = new ArrayList<>();

    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    /**
     * Replaces the places searches are made in; null clears them.
     */
    public static void setPlaces(List<PoiItem> newPlaces) {
        synchronized (places) {
            places.clear();
            if (newPlaces != null) {
                places.addAll(newPlaces);
            }
        }
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final OnPoiSearchListener target = listener;
        if (target == null) {
            return;
        }
        final String keyword = query.getQueryString() == null ? "" : query.getQueryString().trim();
        if (keyword.isEmpty()) {
            MAIN_HANDLER.post(() -> target.onPoiSearched(null, CODE_INVALID_QUERY));
            return;
        }

        String lowerKeyword = keyword.toLowerCase(Locale.ROOT);
        String city = query.getCity();
        boolean anyCity = city == null || city.trim().isEmpty();
        List<PoiItem> matches = new ArrayList<>();
        synchronized (places) {
            for (PoiItem place : places) {
                if (!anyCity && !city.trim().equalsIgnoreCase(place.getCity())) {
                    continue;
                }
                if (contains(place.getTitle(), lowerKeyword) || contains(place.getSnippet(), lowerKeyword)) {
                    matches.add(place);
                }
            }
        }

        // Pages count from 0.
        int pageSize = Math.max(0, query.getPageSize());
        int from = Math.min(matches.size(), Math.max(0, query.getPageNum()) * pageSize);
        int to = Math.min(matches.size(), from + pageSize);
        final PoiResult result = new PoiResult(query, matches.subList(from, to));
        MAIN_HANDLER.post(() -> target.onPoiSearched(result, CODE_SUCCESS));
    }

    private static boolean contains(String text, String lowerKeyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerKeyword);
    }

    public interface OnPoiSearchListener {

        void onPoiSearched(PoiResult poiResult, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode);
    }

    /**
     * A keyword search, optionally limited to a city.
     */
    public static class Query {

        private final String queryString;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        public Query(String queryString, String category, String city) {
            // The category is not kept: this stand-in's places have none.
            this.queryString = queryString;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }
    }
}
