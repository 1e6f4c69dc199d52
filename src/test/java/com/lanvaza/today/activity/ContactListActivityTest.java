package com.lanvaza.today.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactListActivityTest extends AppTestBase {

    private String token;
    private ContactListActivity activity;
    private ListView list;

    /**
     * FileProvider keeps the folders of the first application it served in a static cache; each
     * test has an application of its own.
     */
    static void forgetFileProviderPaths() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUpPhotos() throws Exception {
        forgetFileProviderPaths();
    }

    /** Signs in with two contacts on the server and opens the list. */
    private void openWithTwoContacts() throws Exception {
        token = signUpAndSync("me@example.com");
        ServerCalls.call(server, token, "POST", "/v3/contacts", "{'contacts':["
                + "{'fn':'Bo Li','tels':['13900000000']},{'fn':'Amy Chen','emails':['amy@example.com']}]}");
        activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.contacts);
        waitUntil("the server's contacts", () -> list.getAdapter().getCount() == 1 + 2);
    }

    /** The contacts shown, by name, after the list header. */
    private String shown() {
        StringBuilder names = new StringBuilder();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.append(i == 1 ? "" : "|").append(((Contact) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names.toString();
    }

    /** Enters the email or phone number in the add dialog and presses Add; returns the next dialog. */
    private MaterialDialog add(String dest) {
        activity.findViewById(R.id.add_btn).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.add_contact_info)).setText(dest);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the answer for " + dest, () -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static boolean waiting() {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && shown.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private JsonObject serverContact(String name) throws Exception {
        for (JsonElement contact : ServerCalls.call(server, token, "GET", "/v3/contacts", null).getAsJsonArray()) {
            if (name.equals(contact.getAsJsonObject().get("fn").getAsString())) {
                return contact.getAsJsonObject();
            }
        }
        throw new AssertionError("no contact " + name + " on the server");
    }

    @Test
    public void findsAPersonByEmailAndInvitesThemToAnEvent() throws Exception {
        ServerCalls.signUp(server, "fay@example.com", "Fay Wong");
        openWithTwoContacts();
        assertEquals("Amy Chen|Bo Li", shown());

        MaterialDialog found = add("fay@example.com");
        assertEquals("Fay Wong", ((TextView) found.getCustomView().findViewById(R.id.name)).getText().toString());
        found.getActionButton(DialogAction.POSITIVE).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), next.getComponent().getClassName());
        Contact invitee = (Contact) next.getSerializableExtra("arg_default_INVITEE");
        assertEquals(Arrays.asList("fay@example.com"), invitee.emails);
        assertEquals("Fay Wong", serverContact("Fay Wong").get("fn").getAsString());
    }

    @Test
    public void anUnknownNumberIsAddedWithItsNameAndACroppedPhoto() throws Exception {
        openWithTwoContacts();
        MaterialDialog info = add("13800138000");
        assertFalse("still waiting behind the dialog", waiting());
        ((EditText) info.getCustomView().findViewById(R.id.name)).setText("Gao Peng");

        info.getCustomView().findViewById(R.id.avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        write(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Bitmap.Config.ARGB_8888, 40);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        read(crop.getData());
        byte[] cropped = write(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Bitmap.Config.RGB_565, 30);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        Dialog uploading = ShadowDialog.getLatestDialog();
        waitUntil("the upload", () -> !uploading.isShowing());

        info.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil("the new contact", () -> list.getAdapter().getCount() == 1 + 3);
        assertEquals("Amy Chen|Bo Li|Gao Peng", shown());
        JsonObject created = serverContact("Gao Peng");
        assertEquals("13800138000", created.getAsJsonArray("tels").get(0).getAsString());
        assertArrayEquals(cropped, read(Uri.parse(created.get("photo").getAsString())));
    }

    /**
     * The file behind one of the app's FileProvider uris (its "photos" cache folder). Robolectric
     * can't open provider file descriptors without opening java.io to it, so the file is used.
     */
    private File photoFile(Uri uri) {
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        return new File(activity.getCacheDir(), uri.getPath());
    }

    /** Writes a small JPEG to the uri, as the camera or the crop app does; returns its bytes. */
    private byte[] write(Uri uri, Bitmap.Config config, int size) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, config).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream out = new FileOutputStream(photoFile(uri))) {
            out.write(jpeg.toByteArray());
        }
        return jpeg.toByteArray();
    }

    private byte[] read(Uri uri) throws Exception {
        InputStream in = "content".equals(uri.getScheme()) ? new FileInputStream(photoFile(uri))
                : new URL(uri.toString()).openStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        assertTrue(bytes.size() > 0);
        return bytes.toByteArray();
    }

    @Test
    public void importsDeviceContacts() throws Exception {
        InviteActivityTest.addDeviceContacts();
        openWithTwoContacts();
        activity.findViewById(R.id.add_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.import_local).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, InviteActivityTest.pickDeviceContacts(pick, 0, 1));

        waitUntil("the imported contacts", () -> list.getAdapter().getCount() == 1 + 4);
        assertEquals("Amy Chen|Bo Li|Cai Wen|Dan Wu", shown());
        assertEquals("13911112222", serverContact("Cai Wen").getAsJsonArray("tels").get(0).getAsString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("2"));
    }
}
