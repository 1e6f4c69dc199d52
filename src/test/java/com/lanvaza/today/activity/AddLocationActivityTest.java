/*
 * Drives AddLocationActivity under Robolectric by setting the address that LocationManagerProxy
 * reports and the places that PoiSearch returns, then typing into the input and checking the
 * list's rows by name. It waits until the recent-locations label hides, then clicks a row and
 * reads the picked name from the result intent. The first test launches the screen twice, so the
 * second launch shows the first pick as recent. It then checks the "recent_location" preference
 * set.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanvaza.data.model.Location;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddLocationActivityTest extends AppTestBase {

    private static final String ADDRESS = "88 Lakeside Road, Hangzhou";

    /**
     * Runs after every test and clears both static settings back to null. It also destroys the
     * shared getInstance object, so a location set by one test cannot reach the next.
     */
    @After
    public void resetStandIns() {
        LocationManagerProxy.setLocation(null);
        LocationManagerProxy.getInstance(MainApp.CONTEXT).destroy();
        PoiSearch.setPlaces(null);
    }

    /** Opens the screen, types the text and picks the row; returns what it handed back. */
    private String pick(String recentShown, String typed, String suggested, int row) {
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs the work posted meanwhile, so the recent list is filled before it is checked.
        ActivityController<AddLocationActivity> controller = Robolectric.buildActivity(AddLocationActivity.class).setup();
        AddLocationActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_suggested_locations);
        // Before anything is typed, the adapter holds the recent picks, so an empty recentShown
        // means no pick has been kept yet.
        assertEquals(recentShown, names(list.getAdapter()));
        ((EditText) activity.findViewById(R.id.et_input_location)).setText(typed);
        // The recent label turning GONE shows that the adapter now holds suggestions rather than
        // recents. The search answers asynchronously, so this polls instead of asserting at once.
        waitUntil("suggestions", () -> activity.findViewById(R.id.label_recent_location).getVisibility() == View.GONE);
        assertEquals(suggested, names(list.getAdapter()));
        shadowOf(list).performItemClick(row);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The activity is torn down before the result is read, so each call to pick starts from a
        // fresh screen.
        controller.pause().stop().destroy();
        return shadowOf(activity).getResultIntent().getStringExtra(AddLocationActivity.EXTRA_LOCATION);
    }

    /**
     * Joins the item names with "|" and no leading separator, so three rows give "A|B|C" and an
     * empty adapter gives "".
     */
    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(names.length() == 0 ? "" : "|").append(((Location) adapter.getItem(i)).name);
        }
        return names.toString();
    }

    @Test
    public void suggestsPlacesOfTheCurrentCityAndKeepsThePickedOnesAsRecent() {
        LocationManagerProxy.setLocation(new AMapLocation(ADDRESS, "0571"));
        // The third place carries "010", not the location's "0571", and the expected suggestions
        // leave it out.
        PoiSearch.setPlaces(Arrays.asList(new PoiItem("West Lake", "Lakeside Road", "0571"),
                new PoiItem("West Station", "Station Square", "0571"),
                new PoiItem("West Mall", "Capital Street", "010")));

        // Row 0 is the current address, then the places of this city that match.
        String suggested = "Current location|West Lake|West Station";
        // The first launch has no recents, and row 2 is the second matching place. The second
        // launch shows that place as recent, and row 0 hands back the full address, not the
        // "Current location" label.
        assertEquals("West Station", pick("", "west", suggested, 2));
        assertEquals(ADDRESS, pick("West Station", "west", suggested, 0));

        // Both picks are kept as a set, so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("West Station", ADDRESS)),
                MainApp.PREF_UTIL.getStringSet("recent_location"));
    }

    @Test
    public void theFirstSuggestionIsPickedWhenTheAddressCameAfterTheSuggestions() {
        // The city is known from an earlier fix; this time the address comes after the list.
        MainApp.PREF_UTIL.putString("key_city_code", "0571");
        PoiSearch.setPlaces(Arrays.asList(new PoiItem("West Lake", "Lakeside Road", "0571")));
        AddLocationActivity activity = Robolectric.buildActivity(AddLocationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_input_location)).setText("west");
        waitUntil("suggestions", () -> activity.findViewById(R.id.label_recent_location).getVisibility() == View.GONE);
        // Here the places answer before the location arrives. The check below expects no "Current
        // location" row to be added afterwards, so row 0 is still the place.
        LocationManagerProxy.setLocation(new AMapLocation(ADDRESS, "0571"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.lv_suggested_locations);
        assertEquals("West Lake", names(list.getAdapter()));
        shadowOf(list).performItemClick(0);
        assertEquals("West Lake", shadowOf(activity).getResultIntent().getStringExtra(AddLocationActivity.EXTRA_LOCATION));
    }
}
