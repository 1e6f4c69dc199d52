/*
 * Base class for home-screen tests. signUp creates a signed-in account and keeps its token,
 * serverEvent puts events straight into the account's server calendars, and launchHome starts
 * HomeActivity with a fixed location and waits for the list and the start-up sync. The static
 * helpers read what the list shows through its TodayCardListAdapter, matching a card by the name
 * the list displays and by local midnight of its day. The location set for launchHome is cleared
 * after each test.
 */
package com.lanvaza.today;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvaza.client.model.Card;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.adapter.TodayCardListAdapter;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A signed-in user (signed up on the replacement server, token stored as LoginActivity stores
 * it) with cards on the server, and the home screen started on them.
 */
public abstract class TodayScreenTestBase extends AppTestBase {

    protected static final String EMAIL = "dana@example.com";
    /**
     * Set by signUp and needed by serverEvent, so signUp must run first.
     */
    protected String token;

    @After
    public void resetLocation() {
        // Clears the fixed location and tears down the location manager, so the next test's home
        // screen starts without a fix.
        LocationManagerProxy.setLocation(null);
        LocationManagerProxy.getInstance(MainApp.CONTEXT).destroy();
    }

    /** Signs up, stores the token as LoginActivity does and lets the sync fetch the user. */
    protected void signUp() throws IOException {
        token = signUpAndSync(EMAIL);
    }

    /** Stores an event in the named server calendar ("reminder" or "task") and returns it. */
    protected JsonObject serverEvent(String calendar, String content, Date start, Date end, String rrule)
            throws IOException {
        JsonObject card = new JsonObject();
        card.addProperty("content", content);
        // A null start leaves startAt out entirely. end is always formatted, so it must be given.
        if (start != null) {
            card.addProperty("startAt", iso(start));
        }
        card.addProperty("endAt", iso(end));
        if (rrule != null) {
            // The rule becomes the only element of a recurrence array; "RRULE:FREQ=DAILY" is sent
            // as ["RRULE:FREQ=DAILY"].
            JsonArray recurrence = new JsonArray();
            recurrence.add(rrule);
            card.add("recurrence", recurrence);
        }
        // The calendar name is looked up among the account's calendars, and the event is posted
        // with the stored token.
        String cid = server.findAccount(EMAIL).calendarId(calendar);
        return new JsonParser().parse(call("POST", "/v3/calendars/" + cid + "/events", token, card.toString()))
                .getAsJsonObject();
    }

    /** The server's copy of the event with this content; null when there is none. */
    protected JsonObject serverCopy(String content) {
        for (JsonObject event : server.events(EMAIL)) {
            // Returns the first exact match. Every server event must carry content, since a
            // missing field would make getAsString fail on null.
            if (content.equals(event.get("content").getAsString())) {
                return event;
            }
        }
        return null;
    }

    /** dayOffset days from today at the given hour, local time. */
    protected static Date at(int dayOffset, int hour) {
        Calendar cal = Calendar.getInstance();
        // Days are added through DAY_OF_YEAR, so offsets cross month and year ends; -1 on 1
        // January gives 31 December. Everything below the hour is then zeroed.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    protected static long dayStart(int dayOffset) {
        // Local midnight of that day; indexOf and dayCards compare list items against this value.
        return at(dayOffset, 0).getTime();
    }

    private static String iso(Date date) {
        // The Z is literal text, so the zone has to be set to UTC for the output to be correct;
        // local 10:00 at UTC+8 is written as 02:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Starts the home screen with a location fix for the weather and waits until the list shows
     * the named card on that day and the sync home started has sent what it found to send (so the
     * changes a test makes next are left to the syncs the test runs).
     */
    protected HomeActivity launchHome(String name, int dayOffset) {
        // Set before setup, so the location is already there when the activity is created.
        LocationManagerProxy.setLocation(new AMapLocation("Main Street 1", "010"));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Both conditions are checked on every pass, so a card that shows up before the sync has
        // ended still waits for that sync.
        waitUntil(name + " in the list", () -> indexOf(home, name, dayOffset) >= 0
                && !MainApp.SYNC_HELPER.isSyncing());
        return home;
    }

    protected static RecyclerView cardList(HomeActivity home) {
        return (RecyclerView) home.findViewById(R.id.card_list);
    }

    protected static TodayCardListAdapter adapter(HomeActivity home) {
        return (TodayCardListAdapter) cardList(home).getAdapter();
    }

    /** What the list shows of a card: its content, or "todos" and "weather" for those cards. */
    protected static String name(Card card) {
        // Content comes first. A card without content shows as "weather" when its view type is
        // WEATHER_VIEW, and otherwise as its refer value.
        return card.content != null ? card.content : card.viewType == Card.WEATHER_VIEW ? "weather" : card.refer;
    }

    /** The list position of the card with this name on the given day; -1 when absent. */
    protected static int indexOf(HomeActivity home, String name, int dayOffset) {
        TodayCardListAdapter adapter = adapter(home);
        // A null adapter, as before the list is set up, gives -1 instead of failing, which lets
        // launchHome poll from the start.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            TodayCardListAdapter.TodayCardViewModel model = adapter.getItem(i);
            // Rows without a card are skipped. A card shown on several days matches only on the
            // day asked for.
            if (model.card != null && name.equals(name(model.card)) && model.dateInMilli == dayStart(dayOffset)) {
                return i;
            }
        }
        return -1;
    }

    /** Names of the cards the list shows under the given day's header, in list order. */
    protected static List<String> dayCards(HomeActivity home, int dayOffset) {
        List<String> names = new ArrayList<>();
        TodayCardListAdapter adapter = adapter(home);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Groups by header id instead of dateInMilli, so it lists every card under that day's
            // header.
            if (adapter.getItem(i).card != null && adapter.getHeaderId(i) == dayStart(dayOffset)) {
                names.add(name(adapter.getItem(i).card));
            }
        }
        return names;
    }

    /** Scrolls the row at this position into view and returns it. */
    protected static View row(HomeActivity home, int position) {
        RecyclerView list = cardList(home);
        list.scrollToPosition(position);
        // A fixed 480x800 measure and layout pass makes the RecyclerView bind the row it scrolled
        // to, so a view holder exists for it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
