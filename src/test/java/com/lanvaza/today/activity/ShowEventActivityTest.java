/*
 * Tests the event screen for the event's creator and for an invitee. Each scenario signs up, posts
 * a daily recurring stand-up through ServerCalls and waits until the app's sync has stored it
 * locally, then opens ShowEventActivity with the card as its extra. Deletes go through the
 * MaterialDialog choice; because started services are only recorded, runStartedSync runs the
 * SyncService itself, and the result is compared against the server through onServer. The invitee
 * scenario uses a second account, the invitation notification and an Otto subscriber to catch the
 * decline event.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.service.SyncService;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowEventActivityTest extends AppTestBase {

    /**
     * A daily series with two invitees, one joined and one not; the server reads single-quoted
     * JSON.
     */
    private static final String STAND_UP = "{'content':'Stand-up','startAt':'2030-01-06T01:00:00.000Z',"
            + "'endAt':'2030-01-06T01:30:00.000Z','recurrence':['RRULE:FREQ=DAILY'],'invitees':["
            + "{'fn':'Amy Chen','emails':['amy@example.com'],'isJoined':true},"
            + "{'fn':'Bo Li','tels':['13900000000'],'isJoined':false}]}";

    private static ShowEventActivity show(Card card) {
        // The whole card travels in the "extra_event" extra, so the screen starts from exactly the
        // card given.
        Intent intent = new Intent(MainApp.CONTEXT, ShowEventActivity.class).putExtra("extra_event", card);
        return Robolectric.buildActivity(ShowEventActivity.class, intent).setup().get();
    }

    /** Deletes with the given choice of the dialog (this occurrence, the following, all). */
    private static void delete(ShowEventActivity activity, int choice) {
        activity.findViewById(R.id.btn_delete).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Runs pending main-thread work so the dialog's choice list is populated before an item is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // The list is reached as the parent of the first row's text view; the item click selects
        // the choice and the positive button confirms it.
        shadowOf((ListView) dialog.findViewById(android.R.id.text1).getParent()).performItemClick(choice);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the screen to close", activity::isFinishing);
    }

    /** Runs the sync service the app started, as the system would. */
    private static void runStartedSync() {
        // A one-slot array, because the lambda can only capture effectively final locals yet has
        // to hand the intent out.
        Intent[] sync = new Intent[1];
        waitUntil("the sync service to be started", () -> {
            // Each poll drains every recorded service and keeps the last SyncService intent; other
            // services are discarded.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    sync[0] = started;
                }
            }
            return sync[0] != null;
        });
        // onStartCommand runs once with flags 0 and start id 1, as a single start by the system
        // would.
        Robolectric.buildService(SyncService.class, sync[0]).create().startCommand(0, 1);
    }

    /** This account's events on the server: content, start, whether deleted. */
    private String onServer() {
        List<String> events = new ArrayList<>();
        for (JsonObject event : server.events("me@example.com")) {
            // The first 16 characters keep date, hour and minute and drop seconds and zone; a
            // deleted event gets " deleted" appended, in the server's list order.
            events.add(event.get("startAt").getAsString().substring(0, 16) + (event.get("isDeleted").getAsBoolean() ? " deleted" : ""));
        }
        // An account with no events gives the empty string.
        return String.join("|", events);
    }

    /** Signs up, puts the daily stand-up on the server and waits until the app has synced it. */
    private String syncedStandUp() throws Exception {
        String token = signUpAndSync("me@example.com");
        // The event goes into the calendar whose id the app stored as its reminder calendar, so
        // the app's own sync picks it up.
        String id = ServerCalls.call(server, token, "POST", "/v3/calendars/"
                + MainApp.PREF_UTIL.getString("reminder_calendar_id") + "/events", STAND_UP).getAsJsonObject().get("_id").getAsString();
        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
        MainApp.SYNC_HELPER.startSync();
        // Waiting for the sync to finish as well keeps it from overlapping the syncs that follow.
        waitUntil("the synced event", () -> cards.query(id) != null && !MainApp.SYNC_HELPER.isSyncing());
        return id;
    }

    @Test
    public void theCreatorSeesTheInviteesEditsAndDeletesAnOccurrenceThenTheSeries() throws Exception {
        String id = syncedStandUp();
        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);

        ShowEventActivity first = show(cards.query(id));
        assertEquals("Stand-up", ((TextView) first.findViewById(R.id.event_title)).getText().toString());
        // Those who have not joined come first.
        assertEquals("Bo Li|Amy Chen", InviteActivityTest.names((ListView) first.findViewById(R.id.lv_attendee)));
        // The decline button is hidden on the creator's own event.
        assertEquals(View.GONE, first.findViewById(R.id.btn_decline).getVisibility());
        first.findViewById(R.id.btn_edit).performClick();
        Intent edit = shadowOf(first).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), edit.getComponent().getClassName());
        // Editing hands the shown card to AddEventActivity under "arg_origin".
        assertEquals(id, ((Card) edit.getSerializableExtra("arg_origin"))._id);

        delete(first, 0);
        runStartedSync();
        waitUntil("the first occurrence deleted, the rest a series of its own",
                () -> onServer().equals("2030-01-06T01:00 deleted|2030-01-07T01:00"));

        // Index 1 is the new event holding the rest of the series, by the server's list order.
        String rest = server.events("me@example.com").get(1).get("_id").getAsString();
        waitUntil("the rest stored", () -> cards.query(rest) != null && !MainApp.SYNC_HELPER.isSyncing());
        // Choice 2 deletes the whole series of the remaining events.
        delete(show(cards.query(rest)), 2);
        runStartedSync();
        waitUntil("the whole series deleted", () -> onServer().equals("2030-01-06T01:00 deleted|2030-01-07T01:00 deleted"));
    }

    @Test
    public void deletingALaterOccurrenceClosesTheScreenAndSyncsOnce() throws Exception {
        String id = syncedStandUp();
        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
        // The third day's occurrence, as the Today list hands it over.
        Card third = cards.query(id);
        // Two days of 86 400 000 ms each move the card to the third occurrence.
        third.startAt = new Date(third.startAt.getTime() + 2 * 86400000L);
        third.endAt = new Date(third.endAt.getTime() + 2 * 86400000L);
        ShowEventActivity activity = show(third);
        List<String> started = new ArrayList<>();
        waitUntil("the screen", () -> true);
        // Drains services started while the screen was set up, so only those started by the delete
        // are counted.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // started before the delete
        }

        delete(activity, 0);
        // The delete cuts the local series short: its first recurrence rule gains an UNTIL part.
        waitUntil("the series cut short", () -> cards.query(id).recurrence.get(0).contains("UNTIL="));
        // The pause and the idle give any further service start the chance to show up before the
        // count.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        // Exactly one service, a single SyncService, was started by the delete.
        assertEquals(Collections.singletonList(SyncService.class.getName()), started);
    }

    @Test
    public void anInviteeOpensAnEventFromItsMessageAndDeclinesIt() throws Exception {
        String token = signUpAndSync("me@example.com");
        String host = ServerCalls.signUp(server, "hana@example.com", "Hana");
        String events = "/v3/calendars/" + server.findAccount("hana@example.com").calendarId("reminder") + "/events";
        // "false}" only matches the end of the second invitee, so this account is appended as the
        // third invitee, index 2.
        String invite = STAND_UP.replace("false}", "false},{'fn':'Me','emails':['me@example.com']}");
        String id = ServerCalls.call(server, host, "POST", events, invite).getAsJsonObject().get("_id").getAsString();
        // The first notification of this account is the invitation; its eventObj becomes the card
        // the screen opens with.
        JsonObject message = ServerCalls.call(server, token, "GET", "/v3/notifications", null).getAsJsonArray().get(0).getAsJsonObject();
        Card invitation = GsonProvider.getInstance().fromJson(message.get("eventObj"), Card.class);
        // Moved since the message was sent: the screen shows the event as the server has it.
        ServerCalls.call(server, host, "PUT", events + "/" + id, invite.replace("Stand-up", "Stand-up moved"));
        List<Card> declined = new ArrayList<>();
        Object home = new Object() {
            // Otto calls onDecline for every DeclineCardEvent posted while this object is
            // registered; the finally block unregisters it even when the test fails.
            @Subscribe
            public void onDecline(HomeActivity.DeclineCardEvent event) {
                declined.add(event.card);
            }
        };
        BusProvider.getInstance().register(home);
        try {
            ShowEventActivity activity = show(invitation);
            TextView title = (TextView) activity.findViewById(R.id.event_title);
            waitUntil("the event from the server", () -> title.getText().toString().equals("Stand-up moved"));
            // The invitee sees neither edit nor delete.
            assertEquals(View.GONE, activity.findViewById(R.id.btn_edit).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.btn_delete).getVisibility());
            // The invitation comes with this account's own sync.
            CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
            MainApp.SYNC_HELPER.startSync();
            waitUntil("the invitation synced", () -> cards.query(id) != null && !MainApp.SYNC_HELPER.isSyncing());
            activity.findViewById(R.id.btn_decline).performClick();
            waitUntil("the screen to close", activity::isFinishing);
        } finally {
            BusProvider.getInstance().unregister(home);
        }
        assertEquals(invitation._id, declined.get(0)._id);
        // The declined card is handed over with its sync status set to deleted.
        assertEquals(Card.STATUS_DELETED, declined.get(0).syncStatus);

        runStartedSync();
        waitUntil("the decline on the creator's event", () -> {
            JsonObject event = server.events("hana@example.com").get(0);
            // Index 2 is this account, after the two invitees of STAND_UP.
            JsonObject me = event.getAsJsonArray("invitees").get(2).getAsJsonObject();
            return me.has("status") && me.get("status").getAsString().equals("declined");
        });
        // Declining leaves the event to its creator.
        assertTrue(ServerCalls.call(server, host, "GET", events + "/" + id, null).isJsonObject());
    }
}
