package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.android.ex.chips.RecipientEditTextView;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteActivityTest extends AppTestBase {

    /** Types the text one key at a time, as a keyboard does. */
    static void type(RecipientEditTextView field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    /** Picks the rows of the device contacts screen the intent opens; returns its result. */
    static Intent pickDeviceContacts(Intent pick, int... rows) {
        AddLocalContactsActivity picker = Robolectric.buildActivity(AddLocalContactsActivity.class, pick).setup().get();
        ListView people = (ListView) picker.findViewById(R.id.contacts);
        waitUntil("the device contacts", () -> people.getAdapter() != null);
        // Only people with a phone number are offered.
        assertEquals(2, people.getAdapter().getCount());
        shadowOf(people).populateItems();
        for (int row : rows) {
            people.getChildAt(row).performClick();
        }
        shadowOf(picker).clickMenuItem(R.id.menu_add);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    static void addDeviceContacts() {
        DeviceContacts book = DeviceContacts.install();
        book.add("Cai Wen", "cai@example.com", "139-1111-2222");
        book.add("Dan Wu", null, "+86 137 3333 4444");
        book.add("Eve Ng", "eve@example.com", null);
    }

    @Test
    public void invitesRecentContactsTypedAddressesAndDeviceContacts() throws Exception {
        String token = signUpAndSync("me@example.com");
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':["
                + "{'fn':'Amy Chen','emails':['amy@example.com'],'lastInviteDate':'2026-01-02T00:00:00.000Z'},"
                + "{'fn':'Bo Li','tels':['13900000000'],'lastInviteDate':'2026-03-04T00:00:00.000Z'}]}");
        addDeviceContacts();

        InviteActivity activity = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ListView recent = (ListView) activity.findViewById(R.id.recent_contacts);
        ListView all = (ListView) activity.findViewById(R.id.all_contacts);
        waitUntil("the contacts", () -> recent.getAdapter() != null && all.getAdapter() != null);
        // Recent: the last invited first; all: by name.
        assertEquals("Bo Li|Amy Chen", names(recent));
        assertEquals("Amy Chen|Bo Li", names(all));

        RecipientEditTextView field = (RecipientEditTextView) activity.findViewById(R.id.recipientEditTextView);
        shadowOf(recent).performItemClick(1);
        type(field, "amy@example,");
        type(field, "13800138000,");
        assertEquals("amy@example.com, 13800138000, ", field.getText().toString());

        activity.findViewById(R.id.layout_contacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pickDeviceContacts(pick, 0, 1));
        waitUntil("the device contacts' chips", () -> field.getRecipients().length == 4);
        type(field, "fay@example.com");
        activity.findViewById(R.id.add).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> invited = new ArrayList<>();
        for (Contact invitee : (List<Contact>) shadowOf(activity).getResultIntent().getSerializableExtra("extra_invitees")) {
            invited.add(invitee.fn + " <" + invitee.getDestination() + ">");
        }
        assertEquals("[null <fay@example.com>, Amy Chen <amy@example.com>, 13800138000 <13800138000>,"
                + " Cai Wen <cai@example.com>, Dan Wu <8613733334444>]", invited.toString());
    }

    static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : "|").append(((Contact) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names.toString();
    }
}
