/*
 * Tests InviteActivity, its recipient field and the device contacts picker against the test server
 * and the DeviceContacts provider. pickDeviceContacts is shared: it runs AddLocalContactsActivity
 * from the intent the invite screen started and returns the picker's result, which the tests then
 * feed back through receiveResult. Invitees are read from the serialized result list and compared
 * as one joined string, so their order and every destination are checked together. The adapter
 * test checks row reuse while a photo load is held open by a latch on a local photo server.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.ex.chips.RecipientEditTextView;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.RecentInviteeAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class InviteActivityTest extends AppTestBase {

    /** Picks both people with a phone on the device contacts screen; returns its result. */
    static Intent pickDeviceContacts(Intent pick) {
        // Built from the caller's intent so any extras the invite screen sent reach the picker.
        AddLocalContactsActivity picker = Robolectric.buildActivity(AddLocalContactsActivity.class, pick).setup().get();
        ListView people = (ListView) picker.findViewById(R.id.contacts);
        waitUntil("the device contacts", () -> people.getAdapter() != null);
        // Two rows, not three: the book's third person has no phone.
        assertEquals(2, people.getAdapter().getCount());
        // Without populateItems the ListView creates no child views, and getChildAt would return
        // null.
        shadowOf(people).populateItems();
        people.getChildAt(0).performClick();
        people.getChildAt(1).performClick();
        // With both rows checked, add must finish with RESULT_OK; the caller forwards the result
        // intent.
        shadowOf(picker).clickMenuItem(R.id.menu_add);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void addWithNoDeviceContactsListedKeepsThePickerOpen() {
        // No address book is installed, so the query fails and no list is set.
        AddLocalContactsActivity picker = Robolectric.buildActivity(AddLocalContactsActivity.class).setup().get();
        // The progress bar hides at the end of the query, whether it succeeded or failed.
        waitUntil("the query's end", () -> picker.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        shadowOf(picker).clickMenuItem(R.id.menu_add);
        assertFalse(picker.isFinishing());
    }

    /**
     * Joins display names with a bar in adapter order and skips null items, so two contacts with a
     * null item between them still give two names joined by one bar.
     */
    static String names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                names.add(((Contact) item).getDisplayName());
            }
        }
        return String.join("|", names);
    }

    /** Types one key at a time, as a keyboard does. */
    private static void type(RecipientEditTextView field, String text) {
        // Appending one character at a time lets the field react to each keystroke, so a comma can
        // turn the text before it into a chip.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    @Test
    public void aRecentRowReusedForAnAddedContactKeepsItsMark() throws Exception {
        // The latch holds back the photo server's answer, so the first row's photo is still
        // loading when the row is reused.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer photos = photoServer(release);
        try {
            Contact amy = new Contact();
            amy.fn = "Amy Chen";
            amy.emails.add("amy@example.com");
            amy.photo = "http://127.0.0.1:" + photos.getAddress().getPort() + "/amy.png";
            Contact bo = new Contact();
            bo.fn = "Bo Li";
            bo.tels.add("13900000000");
            RecentInviteeAdapter adapter = new RecentInviteeAdapter(MainApp.CONTEXT, new ArrayList<>(Arrays.asList(amy, bo)));
            // Marks the second contact as added; this is the mark the reused row must keep.
            adapter.addDest(bo.getDestination());
            // Scrolled on while Amy's photo loads, the row shows Bo, added.
            assertReusedRowKeepsItsAvatar(adapter, release);
        } finally {
            // stop(0) closes the server without a grace period, and the finally block runs it even
            // when the assertion fails.
            photos.stop(0);
        }
    }

    @Test
    public void invitesRecentContactsTypedAddressesAndDeviceContacts() throws Exception {
        String token = signUpAndSync("me@example.com");
        // Bo Li is added first and invited from another device after Amy Chen is added.
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':[{'fn':'Bo Li','tels':['13900000000']}]}");
        // A few milliseconds apart, so the two contact posts and the event get distinct server
        // times and the orders asserted below stay stable.
        Thread.sleep(5);
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':[{'fn':'Amy Chen','emails':['amy@example.com']}]}");
        Thread.sleep(5);
        // The invitee's number is written with spaces, yet it matches the contact saved without
        // them.
        ServerCalls.call(server, token, "POST", "/v3/calendars/" + server.findAccount("me@example.com").calendarId("reminder")
                + "/events", "{'content':'Tea','invitees':[{'fn':'Bo Li','tels':['139 0000 0000']}]}");
        // Installed before the activity is built, so the picker's query finds the book.
        DeviceContacts.install();

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView recent = (ListView) activity.findViewById(R.id.recent_contacts);
        ListView all = (ListView) activity.findViewById(R.id.all_contacts);
        waitUntil("the contacts", () -> recent.getAdapter() != null && all.getAdapter() != null);
        // The two lists hold the same contacts in different orders, so each list's order is
        // checked on its own.
        assertEquals("Bo Li|Amy Chen", names(recent));
        assertEquals("Amy Chen|Bo Li", names(all));

        RecipientEditTextView field = (RecipientEditTextView) activity.findViewById(R.id.recipientEditTextView);
        // Position 1 is the second recent row, the contact with an email, whose chip comes first
        // in the field.
        shadowOf(recent).performItemClick(1);
        // Each comma ends a token: the partial address comes back completed and the bare number
        // becomes its own entry, as the text check shows.
        type(field, "amy@example,13800138000,");
        assertEquals("amy@example.com, 13800138000, ", field.getText().toString());

        activity.findViewById(R.id.layout_contacts).performClick();
        // The contacts button starts the picker for a result; its intent is taken here and
        // answered directly.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickDeviceContacts(pick));
        // Four chips: the recent contact, the typed number and the two picked people.
        waitUntil("the device contacts' chips", () -> field.getRecipients().length == 4);
        // Typed with no trailing comma, so no chip is made; pressing add must still take this
        // text.
        type(field, "fay@example.com");
        activity.findViewById(R.id.add).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> invited = new ArrayList<>();
        for (Contact invitee : (List<Contact>) shadowOf(activity).getResultIntent().getSerializableExtra("extra_invitees")) {
            invited.add(invitee.fn + " <" + invitee.getDestination() + ">");
        }
        // A typed entry has a null fn, and a picked phone keeps only its digits, so +86 137 3333
        // 4444 becomes 8613733334444.
        assertEquals("[null <fay@example.com>, Amy Chen <amy@example.com>, 13800138000 <13800138000>,"
                + " Cai Wen <cai@example.com>, Dan Wu <8613733334444>]", invited.toString());
    }

    @Test
    public void aChipOrPickedContactThatCannotBeAddedSkipsOnlyItself() throws Exception {
        // Both contacts come from one post, so their order in the recent list is not fixed.
        String token = signUpAndSync("me@example.com");
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':[{'fn':'Bo Li','tels':['139 0000 0000']},"
                + "{'fn':'Amy Chen','emails':['amy@example.com']}]}");
        DeviceContacts.install();

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView recent = (ListView) activity.findViewById(R.id.recent_contacts);
        waitUntil("the contacts", () -> recent.getAdapter() != null);
        // A number written with spaces, then an address.
        shadowOf(recent).performItemClick(names(recent).startsWith("Bo Li") ? 0 : 1);
        shadowOf(recent).performItemClick(names(recent).startsWith("Bo Li") ? 1 : 0);
        RecipientEditTextView field = (RecipientEditTextView) activity.findViewById(R.id.recipientEditTextView);
        // This address equals a device contact's email, so picking that contact later finds a chip
        // already there.
        type(field, "cai@example.com,");

        // Cai Wen is a chip already; Dan Wu, picked after him, is added.
        activity.findViewById(R.id.layout_contacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickDeviceContacts(pick));
        // Four chips, not five: the picked contact whose email is already a chip adds nothing, and
        // the other adds one.
        waitUntil("Dan Wu's chip", () -> field.getRecipients().length == 4);
        activity.findViewById(R.id.add).performClick();

        List<String> invited = new ArrayList<>();
        for (Contact invitee : (List<Contact>) shadowOf(activity).getResultIntent().getSerializableExtra("extra_invitees")) {
            invited.add(invitee.fn + " <" + invitee.getDestination() + ">");
        }
        // The number written with spaces is absent from the invitees while every other entry is
        // kept; a typed address is its own fn.
        assertEquals("[Amy Chen <amy@example.com>, cai@example.com <cai@example.com>, Dan Wu <8613733334444>]",
                invited.toString());
    }
}
