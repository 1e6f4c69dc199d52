/*
 * Location screen callbacks for recent locations, the fetched current location's name and
 * suggested locations, plus base progress and messages.
 */
package com.lanvaza.view;

import com.lanvaza.data.model.Location;

import java.util.Collection;
import java.util.List;

public interface ILocationView extends IBaseView {

    public void showRecentLocations(Collection<Location> locations);

    public void onCurrentLocationFetched(String locationName);

    public void onGetSuggestedLocations(List<Location> locations);

}
