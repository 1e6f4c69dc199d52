/*
 * Finds the device's city through the AMap location service, searches points of interest in that
 * city for typed text, and keeps a preference-backed set of recently chosen place names.
 * getCurrentLocation starts network-only updates. Its listener stores the city code in the field
 * and in preferences, then reports the address to the view. The constructor seeds cityCode from
 * the same preference, so suggestions can work before a fresh fix arrives. stopGettingLocation
 * uses the proxy that getCurrentLocation creates, so getCurrentLocation must be called first.
 */
package com.lanvaza.presenter;

import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanvaza.today.MainApp;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.PrefUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.ILocationView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LocationPresenter extends BasePresenter {
    public final static String TAG = LocationPresenter.class.getSimpleName();
    private ILocationView view;
    private LocationManagerProxy locationManagerProxy;
    private String cityCode;

    private AMapLocationListener mLocListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only a non-null result with error code 0 updates cityCode, the stored preference and
            // the view; any other fix is dropped without notice.
            if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                LocationPresenter.this.cityCode = aMapLocation.getCityCode();
                MainApp.PREF_UTIL.putString("key_city_code", cityCode);
                view.onCurrentLocationFetched(aMapLocation.getAddress());
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Left empty; only the AMapLocation overload above acts on updates.
        @Override
        public void onLocationChanged(Location location) {
        }
    };

    public LocationPresenter(ILocationView view) {
        this.view = view;
        cityCode = MainApp.PREF_UTIL.getString("key_city_code");
    }

    public void getCurrentLocation() {
        locationManagerProxy = LocationManagerProxy.getInstance(MainApp.CONTEXT);
        locationManagerProxy.setGpsEnable(false);
        // Asks for updates from the "lbs" provider at intervals of at least one minute and 15
        // units of distance; GPS has been switched off just before.
        locationManagerProxy.requestLocationData("lbs", DateUtils.MINUTE_IN_MILLIS, 15, mLocListener);
    }

    public void getSuggestions(final String suggestion) {
        // With no city code, from preferences or a fix, no search runs and the view gets no
        // callback.
        if (StringUtil.isBlank(cityCode)) {
            return;
        }

        view.showProgressDialog(true);
        // The query uses the typed text, an empty category and the stored city, and the next two
        // calls request the first page of 15 results.
        final PoiSearch.Query query = new PoiSearch.Query(suggestion, "", cityCode);
        query.setPageSize(15);
        query.setPageNum(0);
        PoiSearch poiSearch = new PoiSearch(MainApp.CONTEXT, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                // The progress dialog is closed on every reply, before the result code is checked.
                view.showProgressDialog(false);
                if (rCode == 0) {
                    if (poiResult != null && poiResult.getQuery() != null) {
                        // A list reaches the view only when the returned query equals the one
                        // built here; otherwise this reply produces nothing.
                        if (poiResult.getQuery().equals(query)) {
                            List<PoiItem> poiItems = poiResult.getPois();
                            List<com.lanvaza.data.model.Location> locations = new ArrayList<>();
                            for (PoiItem poiItem : poiItems) {
                                com.lanvaza.data.model.Location location =
                                        new com.lanvaza.data.model.Location(poiItem.getTitle(), poiItem.getSnippet());
                                locations.add(location);
                                LogUtil.d(TAG, location);
                            }
                            view.onGetSuggestedLocations(locations);
                        }
                    }
                }
                else {
                    // A non-zero code is only logged, and the view receives no list.
                    LogUtil.e(TAG, "get suggestion error", new AssertionError());
                }
            }

            @Override
            public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

            }
        });

        poiSearch.searchPOIAsyn();
    }

    public void showRecentLocation() {
        // The entries come from a Set, so duplicates are already merged. Their order is the set's
        // iteration order before the reverse below. Each entry becomes a Location with an empty
        // second field.
        Set<String> locationSet = MainApp.PREF_UTIL.getStringSet("recent_location");
        List<com.lanvaza.data.model.Location> locations = new ArrayList<>();
        for (String s : locationSet) {
            locations.add(new com.lanvaza.data.model.Location(s, ""));
        }

        Collections.reverse(locations);
        view.showRecentLocations(locations);
    }

    public void saveLocation(String location) {
        PrefUtil prefUtil = MainApp.PREF_UTIL;
        Set<String> locationSet = prefUtil.getStringSet("recent_location");
        // Adding a name that is already present leaves the set unchanged, so saving the same place
        // twice keeps one entry.
        locationSet.add(location);
        prefUtil.putStringSet("recent_location", locationSet);
    }

    public void stopGettingLocation() {
        // Unregisters the listener first, then destroys the proxy.
        locationManagerProxy.removeUpdates(mLocListener);
        locationManagerProxy.destroy();
    }
}
