/*
 * Opens every activity declared in the manifest, after signing in and syncing, each with the
 * extras its caller would pass, and checks that it reaches RESUMED. intentFor builds one contact
 * and one event card per call and picks the extras by the screen's simple name. Screens with no
 * case start with a bare intent. Failures, whether a wrong stage or a thrown error, are collected
 * rather than thrown, so a single run lists every screen that does not open.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AllScreensTest extends AppTestBase {

    /** A card as the server sends it, so that it gets the source its screen reads. */
    private static Card card(String json) {
        // Parses through the app's GsonProvider so the card gets the same conversion as server
        // data. Single quotes are swapped for double quotes first, which lets the JSON literals
        // below be written without escapes.
        return GsonProvider.getInstance().fromJson(json.replace('\'', '"'), Card.class);
    }

    /** The intent each screen's caller starts it with. */
    private static Intent intentFor(Class<?> screen) {
        Intent intent = new Intent(MainApp.CONTEXT, screen);
        Contact contact = new Contact();
        contact._id = "contact-1";
        contact.fn = "Han Mei";
        contact.emails.add("hanmei@example.com");
        ArrayList<Contact> invitees = new ArrayList<Contact>();
        invitees.add(contact);
        Card event = card("{'_id':'e1','refer':'reminder','content':'Standup','location':'Office',"
                + "'startAt':'2015-03-08T01:30:00.000Z','endAt':'2015-03-08T02:00:00.000Z',"
                + "'recurrence':['RRULE:FREQ=WEEKLY']}");
        event.invitees = invitees;
        // Chooses by simple class name; a screen without a case gets the intent with no extras.
        switch (screen.getSimpleName()) {
            case "HomeActivity":
                return intent.putExtra("tag_from_mainactivity", true);
            case "LoginActivity":
                return intent.putExtra(LoginActivity.EXTRA_IS_LOGIN, true);
            case "AddEventActivity":
                return intent.putExtra("arg_origin", event);
            case "ShowEventActivity":
                return intent.putExtra(ShowEventActivity.EXTRA_EVENT, event);
            case "CurrentAttendeeActivity":
            // Both attendee screens read the same invitee list under one extra key.
            case "InviteActivity":
                return intent.putExtra("extra_attendee", invitees);
            case "ContactDetailActivity":
                return intent.putExtra(ContactDetailActivity.EXTRA_CONTACT, contact);
            case "AuthWebviewActivity":
                return intent.putExtra(AuthWebviewActivity.EXTRA_ID, "github");
            case "PickLocalCalActivity":
                return intent.putExtra("extra_can_return", true);
            case "ListItemActivity":
                return intent.putExtra(ListItemActivity.BUNDLE_TITLE, "Repeat").putExtra(ListItemActivity.BUNDLE_POS, 1)
                        .putExtra(ListItemActivity.BUNDLE_ITEMS, new String[]{"Never", "Daily"});
            case "TodoDetailActivity":
                return intent.putExtra(TodoDetailActivity.EXTRA_TODO, card("{'_id':'t1','refer':'task',"
                        + "'content':'Buy milk','startAt':'2015-03-08T01:00:00.000Z','endAt':'2015-03-09T01:00:00.000Z'}"));
            case "ShowPictureActivity":
                return intent.putExtra(ShowPictureActivity.EXTRA_DRIBBBLE, card("{'_id':'f1','refer':'feed',"
                        + "'type':'images','source':[{'page_link':'http://127.0.0.1/p','image_link':'http://127.0.0.1/i.png'}]}"));
            case "ShowArticlesActivity":
                return intent.putExtra(ShowArticlesActivity.EXTRA_CARD, card("{'_id':'f2','refer':'feed',"
                        + "'type':'articles','source':[{'page_link':'http://127.0.0.1/one','title':'One','text':'Story'},"
                        + "{'page_link':'http://127.0.0.1/two','title':'Two'}]}"));
            case "ShowPocketActivity":
                return intent.putExtra(ShowPocketActivity.EXTRA_POCKET, card("{'_id':'p1','refer':'pocket',"
                        + "'source':{'given_url':'http://127.0.0.1/a','resolved_title':'An article'}}"));
            default:
                return intent;
        }
    }

    /**
     * Each activity of the manifest, signed in, started with its caller's extras, reaches
     * RESUMED: its layout holds every view that ButterKnife and findViewById look up.
     */
    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        signUpAndSync("screens@example.com");
        ActivityInfo[] activities = MainApp.CONTEXT.getPackageManager().getPackageInfo(
                MainApp.CONTEXT.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Pins the manifest's activity count, so adding or removing a screen fails here until the
        // count is changed, and a new screen that reads extras needs a case in intentFor.
        assertEquals(30, activities.length);
        StringBuilder failures = new StringBuilder();
        for (ActivityInfo info : activities) {
            // asSubclass sits outside the try, so a manifest entry that is not an Activity ends
            // the whole test instead of being listed.
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            try {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intentFor(type)).setup();
                // Runs work posted during setup, where a screen may finish or throw.
                shadowOf(Looper.getMainLooper()).idle();
                Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
                // MainActivity only routes on to the next screen and finishes.
                if (stage != Stage.RESUMED && !(type == MainActivity.class && controller.get().isFinishing())) {
                    failures.append(type.getSimpleName()).append(": ").append(stage).append('\n');
                }
                // Tears each screen down before the next starts, so no two run at once.
                controller.pause().stop().destroy();
            } catch (Throwable e) {
                e.printStackTrace();
                failures.append(type.getSimpleName()).append(": ").append(e).append('\n');
            }
        }
        // An empty string means every screen opened. Otherwise the message lists each failing
        // screen with its stage or its error, one per line.
        assertEquals("", failures.toString());
    }
}
