package com.lanvaza.today.activity;

import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ContactDetailActivityTest extends AppTestBase {

    @Before
    public void setUpPhotos() throws Exception {
        ContactListActivityTest.forgetFileProviderPaths();
    }

    private ContactDetailActivity open(ContactListActivity list, int row) {
        shadowOf((ListView) list.findViewById(R.id.contacts)).performItemClick(row);
        return Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static String text(ContactDetailActivity detail, int id) {
        return ((EditText) detail.findViewById(id)).getText().toString();
    }

    private String onServer(String token) throws Exception {
        StringBuilder contacts = new StringBuilder();
        for (JsonElement contact : ServerCalls.call(server, token, "GET", "/v3/contacts", null).getAsJsonArray()) {
            contacts.append(contacts.length() == 0 ? "" : "|").append(contact.getAsJsonObject().get("fn").getAsString())
                    .append(" ").append(contact.getAsJsonObject().get("emails"))
                    .append(" ").append(contact.getAsJsonObject().get("tels"));
        }
        return contacts.toString();
    }

    @Test
    public void editsAndDeletesAContact() throws Exception {
        String token = signUpAndSync("me@example.com");
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':["
                + "{'fn':'Bo Li','tels':['13900000000']},{'fn':'Amy Chen','emails':['amy@example.com']}]}");
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView contacts = (ListView) list.findViewById(R.id.contacts);
        waitUntil("the contacts", () -> contacts.getAdapter().getCount() == 1 + 2);

        ContactDetailActivity amy = open(list, 1);
        assertEquals("Amy Chen|amy@example.com|", text(amy, R.id.name) + "|" + text(amy, R.id.email) + "|" + text(amy, R.id.phone));
        ((EditText) amy.findViewById(R.id.phone)).setText("not a number");
        amy.findViewById(R.id.btn_save).performClick();
        assertEquals(amy.getString(R.string.msg_email_or_phone_error), ShadowToast.getTextOfLatestToast());
        assertFalse(amy.isFinishing());
        ((EditText) amy.findViewById(R.id.name)).setText("Amy Zhang");
        ((EditText) amy.findViewById(R.id.phone)).setText("13700000000");
        amy.findViewById(R.id.btn_save).performClick();
        waitUntil("the saved contact", amy::isFinishing);
        assertEquals("Bo Li null [\"13900000000\"]|Amy Zhang [\"amy@example.com\"] [\"13700000000\"]", onServer(token));
        waitUntil("the list to follow", () -> "Amy Zhang".equals(((Contact) contacts.getAdapter().getItem(1)).fn));

        ContactDetailActivity bo = open(list, 2);
        bo.findViewById(R.id.btn_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the deletion", bo::isFinishing);
        assertEquals("Amy Zhang [\"amy@example.com\"] [\"13700000000\"]", onServer(token));
        waitUntil("the list to follow", () -> contacts.getAdapter().getCount() == 1 + 1);
    }
}
