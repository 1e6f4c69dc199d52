/*
 * Drives ContactListActivity and ContactDetailActivity against the test server, using ServerCalls
 * both to set up data and to check what the server stored. Before each test, one account signs up
 * and syncs, and a second account is registered so an email lookup has someone to find. Two
 * contacts are posted, the list opens, and setup waits until the list shows them. shown() gives
 * what the screen lists and onServer() gives what the server keeps, and the tests compare the two
 * after each step. add() goes through the add dialog and returns whichever dialog answers. The
 * tests cover inviting a found user, adding a number with a camera and crop photo, importing
 * device contacts, editing and deleting, and failures.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactListActivityTest extends AppTestBase {

    /**
     * Session token from signUpAndSync, used for direct server calls so that checks see the
     * server's state rather than the screen's.
     */
    private String token;
    private ContactListActivity activity;
    private ListView list;

    @Before
    public void signInWithTwoContacts() throws Exception {
        token = signUpAndSync("me@example.com");
        ServerCalls.signUp(server, "fay@example.com", "Fay Wong");
        // Posts one contact known only by phone and one known only by email.
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':["
                + "{'fn':'Bo Li','tels':['13900000000']},{'fn':'Amy Chen','emails':['amy@example.com']}]}");
        activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.contacts);
        // The adapter always holds one row more than there are contacts, which is why the counts
        // here and below are written as 1 plus the contact count.
        waitUntil("the server's contacts", () -> list.getAdapter().getCount() == 1 + 2);
    }

    private String shown() {
        return InviteActivityTest.names(list);
    }

    /**
     * Prints each server contact as its name, then its emails and tels arrays as Gson prints them,
     * leaving out a missing field, and joins the contacts with "|" in server order. For example, a
     * contact with a name and a phone only gives the name followed by one quoted-number array.
     */
    private String onServer() throws Exception {
        StringBuilder contacts = new StringBuilder();
        for (JsonElement contact : ServerCalls.call(server, token, "GET", "/v3/contacts", null).getAsJsonArray()) {
            JsonObject c = contact.getAsJsonObject();
            contacts.append(contacts.length() == 0 ? "" : "|").append(c.get("fn").getAsString())
                    .append(c.has("emails") ? " " + c.get("emails") : "").append(c.has("tels") ? " " + c.get("tels") : "");
        }
        return contacts.toString();
    }

    /** Enters the email or number in the add dialog and presses Add; returns the dialog that answers. */
    private MaterialDialog add(String dest) {
        activity.findViewById(R.id.add_btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.add_contact_info)).setText(dest);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until a MaterialDialog newer than the add dialog is the latest. After that, no
        // ProgressDialog may still be showing, since that would leave the user waiting behind the
        // answer.
        waitUntil("the answer", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog() != dialog);
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("still waiting behind the answer", shown instanceof ProgressDialog && shown.isShowing());
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void findsAPersonByEmailAndInvitesThemToAnEvent() throws Exception {
        assertEquals("Amy Chen|Bo Li", shown());
        // This email belongs to the account registered in setup, so the lookup answers with a
        // dialog that shows its display name.
        MaterialDialog found = add("fay@example.com");
        assertEquals("Fay Wong", ((TextView) found.getCustomView().findViewById(R.id.name)).getText().toString());
        found.getActionButton(DialogAction.POSITIVE).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), next.getComponent().getClassName());
        // The invitee is handed over under "arg_default_INVITEE", and its destination is the email
        // that was looked up.
        assertEquals("fay@example.com", ((Contact) next.getSerializableExtra("arg_default_INVITEE")).getDestination());
        // Accepting the found user also stores them as a contact on the server, whose empty tels
        // array prints as "[]".
        assertEquals("Bo Li [\"13900000000\"]|Amy Chen [\"amy@example.com\"]|Fay Wong [\"fay@example.com\"] []", onServer());
    }

    /** The file behind one of the app's FileProvider uris (Robolectric opens no provider files). */
    private File photoFile(Uri uri) {
        // Checks that the uri uses the app's fileprovider authority. The uri path is then resolved
        // against the cache directory, so the provider's path must match the file's place under
        // the cache directory.
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        return new File(activity.getCacheDir(), uri.getPath());
    }

    /** Writes a small JPEG where the intent asks, as the camera or the crop app does; returns it. */
    private byte[] writePhoto(Intent intent, int size) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compresses a blank square bitmap at quality 90. The camera shot and the crop use
        // different sizes, so their bytes differ and the upload can be told apart.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(photoFile(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)))) {
            out.write(jpeg.toByteArray());
        }
        // Reports RESULT_OK with null data, because the photo is written to the EXTRA_OUTPUT file
        // rather than returned in the result.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        return jpeg.toByteArray();
    }

    @Test
    public void anUnknownNumberIsAddedWithItsNameAndACroppedPhoto() throws Exception {
        MaterialDialog info = add("13800138000");
        ((EditText) info.getCustomView().findViewById(R.id.name)).setText("Gao Peng");
        info.getCustomView().findViewById(R.id.avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo = writePhoto(camera, 40);

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request must point at exactly the file the camera wrote.
        assertArrayEquals(photo, Files.readAllBytes(photoFile(crop.getData()).toPath()));
        byte[] cropped = writePhoto(crop, 30);
        // The latest dialog after the crop is the upload progress, and the test waits for it to
        // close before saving.
        Dialog uploading = ShadowDialog.getLatestDialog();
        waitUntil("the upload", () -> !uploading.isShowing());

        info.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the new contact", () -> list.getAdapter().getCount() == 1 + 3);
        assertEquals("Amy Chen|Bo Li|Gao Peng", shown());
        // A tel query returns one contact object. Its photo URL must serve the cropped bytes
        // unchanged, not the camera shot.
        JsonObject created = ServerCalls.call(server, token, "GET", "/v3/contacts?tel=13800138000", null).getAsJsonObject();
        try (InputStream in = new URL(created.get("photo").getAsString()).openStream()) {
            ByteArrayOutputStream served = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                served.write(b);
            }
            assertArrayEquals(cropped, served.toByteArray());
        }
    }

    @Test
    public void importsDeviceContacts() throws Exception {
        DeviceContacts.install();
        activity.findViewById(R.id.add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_local).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick result comes from InviteActivityTest.pickDeviceContacts, so this screen and the
        // invite screen read device contacts the same way.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, InviteActivityTest.pickDeviceContacts(pick));

        // Two device contacts are added, giving four contacts plus the extra row, and the toast
        // reports the count of 2.
        waitUntil("the imported contacts", () -> list.getAdapter().getCount() == 1 + 4);
        assertEquals("Amy Chen|Bo Li|Cai Wen|Dan Wu", shown());
        assertEquals(activity.getString(R.string.import_contacts_success, 2), ShadowToast.getTextOfLatestToast());
        assertTrue(onServer().contains("|Cai Wen [\"cai@example.com\"] [\"13911112222\"]"));
        // The second imported contact has no email, so its emails array prints as "[]".
        assertTrue(onServer().contains("|Dan Wu [] [\"8613733334444\"]"));
    }

    private ContactDetailActivity openDetail(int row) {
        shadowOf(list).performItemClick(row);
        return Robolectric.buildActivity(ContactDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static void enter(Activity detail, int id, String text) {
        ((EditText) detail.findViewById(id)).setText(text);
    }

    @Test
    public void theDetailScreenSavesAndDeletesAContact() throws Exception {
        // Row 0 is the extra row, so row 1 is the first contact in the list's alphabetical order.
        ContactDetailActivity amy = openDetail(1);
        assertEquals("amy@example.com", ((EditText) amy.findViewById(R.id.email)).getText().toString());
        // An invalid phone is turned away with a toast, and the screen stays open for a valid
        // entry.
        enter(amy, R.id.phone, "not a number");
        amy.findViewById(R.id.btn_save).performClick();
        assertEquals(amy.getString(R.string.msg_email_or_phone_error), ShadowToast.getTextOfLatestToast());
        enter(amy, R.id.name, "Amy Zhang");
        enter(amy, R.id.phone, "13700000000");
        amy.findViewById(R.id.btn_save).performClick();
        waitUntil("the saved contact", amy::isFinishing);
        // The server keeps the contacts in insertion order with the edited one in place, while the
        // list re-sorts it by the new name.
        assertEquals("Bo Li [\"13900000000\"]|Amy Zhang [\"amy@example.com\"] [\"13700000000\"]", onServer());
        waitUntil("the list to follow", () -> shown().equals("Amy Zhang|Bo Li"));

        // After the rename, row 2 is the other contact.
        ContactDetailActivity bo = openDetail(2);
        bo.findViewById(R.id.btn_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the deletion", bo::isFinishing);
        assertEquals("Amy Zhang [\"amy@example.com\"] [\"13700000000\"]", onServer());
        waitUntil("the list to follow", () -> shown().equals("Amy Zhang"));
    }

    @Test
    public void failuresEndInAMessage() throws Exception {
        // The address book cannot be read.
        activity.findViewById(R.id.add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_local).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // DeviceContacts.install is not called in this test, so the id "1" picked here has no
        // readable contact, and the import must end in the error toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("extra_selected_ids", new ArrayList<String>(Arrays.asList("1"))));
        errorShown(activity);

        // The session has expired: the list keeps what it has, with no crash on the main thread;
        // a look-up and a save say so.
        List<Throwable> crashes = new ArrayList<Throwable>();
        // Uncaught exceptions on this thread are collected instead of crashing. The previous
        // handler is put back in finally so later tests are unaffected.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // With the server rejecting this token, the new list still fills to 1 + 2 rows from
            // the contacts stored on the device.
            TodayRestClient.getInstance().setAccessToken("expired");
            activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
            list = (ListView) activity.findViewById(R.id.contacts);
            waitUntil("the stored contacts", () -> list.getAdapter().getCount() == 1 + 2);
            activity.findViewById(R.id.add_btn).performClick();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.getCustomView().findViewById(R.id.add_contact_info)).setText("fay@example.com");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            errorShown(activity);
            ContactDetailActivity amy = openDetail(1);
            enter(amy, R.id.name, "Amy Zhang");
            amy.findViewById(R.id.btn_save).performClick();
            errorShown(amy);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list prints any collected crash in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    /**
     * Waits for the msg_error toast and then checks that no progress dialog is left showing. It
     * resets the toasts afterwards so the next call cannot match an old one.
     */
    private static void errorShown(Activity screen) {
        waitUntil("the error message", () -> screen.getString(R.string.msg_error).equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("still waiting behind the message", shown instanceof ProgressDialog && shown.isShowing());
        }
        ShadowToast.reset();
    }
}
