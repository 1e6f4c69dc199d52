/*
 * Drives SyncHelper against the test server in both directions. Events are made or changed through
 * the REST API as another client would, and local cards are marked created, modified or deleted in
 * CardDataHelper; a sync must merge both. A second test checks that a failed request ends the sync
 * with an unsuccessful SyncCompleteEvent on the bus. token and cid are set by signUp and the
 * account's reminder calendar, and every helper below needs them first.
 */
package com.lanvaza.today;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.util.PrefUtil;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SyncHelperTest extends AppTestBase {

    private static final String EMAIL = "sync@example.com";

    private String token;
    private String cid;

    @Test
    public void bringsServerChangesHomeAndSendsLocalChanges() throws Exception {
        token = signUp(EMAIL);
        // Events go into the reminder calendar, and the last-sync time for each calendar is stored
        // under that calendar's id.
        cid = server.findAccount(EMAIL).calendarId("reminder");
        String a = create("A");
        String b = create("B");
        String c = create("C");
        String d = create("D");
        // After the first sync, all four server events must exist locally with syncStatus 0, which
        // the loop checks.
        sync();
        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
        for (String id : new String[]{a, b, c, d}) {
            assertEquals(0, cards.query(id).syncStatus);
        }
        PrefUtil syncTimes = PrefUtil.make(MainApp.CONTEXT, SyncHelper.PREF_UPDATED_TIME);
        // Kept so the test can require that the second sync stores a value sorting after this one.
        String firstSync = syncTimes.getString(cid);
        // The task calendar gets a sync time as well, even though it holds no events here.
        assertFalse(syncTimes.getString(server.findAccount(EMAIL).calendarId("task")).isEmpty());

        // another client edits A, deletes B and adds E
        call("PUT", "/v3/calendars/" + cid + "/events/" + a, token, "{\"content\":\"A edited\",\"startAt\":\"2030-01-01T10:00:00.000Z\"}");
        // Server-side changes made after the first sync, which the second sync must bring home.
        call("DELETE", "/v3/calendars/" + cid + "/events/" + b, token, null);
        String e = create("E");
        // this device changed C (1), added N (2) and deleted D (3)
        Card changed = cards.query(c);
        // Local changes made through CardDataHelper with status flags only; the sync has to send
        // them.
        changed.content = "C edited";
        changed.syncStatus = Card.STATUS_MODIFIED;
        cards.update(changed);
        Card added = new Card();
        added._id = added.tempId = "local-n";
        added._cid = cid;
        added.content = "N";
        added.startAt = new Date();
        added.syncStatus = Card.STATUS_CREATED;
        cards.insert(added);
        Card deleted = cards.query(d);
        deleted.syncStatus = Card.STATUS_DELETED;
        cards.update(deleted);

        // Server changes are checked as soon as sync() returns, but the sending of local changes
        // is waited for separately below.
        sync();
        assertEquals("A edited", cards.query(a).content);
        assertNull(cards.query(b));
        assertEquals("E", cards.query(e).content);
        assertTrue(syncTimes.getString(cid).compareTo(firstSync) > 0);
        // N must now sit under a server id, with "local-n" kept only as its tempId. D must be gone
        // locally, and C must be back at status 0.
        waitUntil("the local changes sent", () -> cards.query(c).syncStatus == 0 && cards.query(d) == null
                && cards.queryByTempId("local-n") != null && cards.query("local-n") == null);
        assertEquals("C edited", server(c).get("content").getAsString());
        assertTrue(server(d).get("isDeleted").getAsBoolean());
        // N is looked up on the server by the id the sync gave it locally.
        assertEquals("N", server(cards.queryByTempId("local-n")._id).get("content").getAsString());
    }

    @Test
    public void aFailedRequestEndsTheSyncAsAFailure() throws Exception {
        token = signUp(EMAIL);
        List<Boolean> ends = new ArrayList<Boolean>();
        // Records isSuccess from each SyncCompleteEvent, so the test can require exactly one end
        // event.
        Object home = new Object() {
            @Subscribe
            public void onSyncComplete(SyncHelper.SyncCompleteEvent event) {
                ends.add(event.isSuccess);
            }
        };
        BusProvider.getInstance().register(home);
        try {
            // The session has expired: the user request fails.
            TodayRestClient.getInstance().setAccessToken("expired");
            // With the token replaced, the user request made during the sync is refused.
            sync();
        } finally {
            // Unregistered in finally so a failing sync does not leave the subscriber on the
            // shared bus.
            BusProvider.getInstance().unregister(home);
        }
        // Exactly one end event, and a failed one: no success is posted, and the sync does not end
        // twice.
        assertEquals(Arrays.asList(false), ends);
    }

    /** A new event made by another client of the account; returns its id. */
    private String create(String content) throws Exception {
        // content goes into the JSON unescaped, so it must hold no quotes or backslashes.
        String json = call("POST", "/v3/calendars/" + cid + "/events", token,
                "{\"content\":\"" + content + "\",\"startAt\":\"2030-01-01T09:00:00.000Z\"}");
        return new JsonParser().parse(json).getAsJsonObject().get("_id").getAsString();
    }

    /**
     * The server's copy of the event with this id; null when there is none.
     */
    private JsonObject server(String id) {
        for (JsonObject event : server.events(EMAIL)) {
            if (id.equals(event.get("_id").getAsString())) {
                return event;
            }
        }
        return null;
    }

    /** A sync as the app starts it, until its own work is over. */
    private static void sync() {
        // startSync only starts the work; waitUntil keeps going until isSyncing turns false.
        MainApp.SYNC_HELPER.startSync();
        waitUntil("the sync", () -> !MainApp.SYNC_HELPER.isSyncing());
    }
}
