/*
 * Drives HomeActivity through Robolectric with helpers inherited from TodayScreenTestBase. Each
 * test signs up, seeds data on the server, launches the home screen and then follows the intents
 * it starts, building the next activities by hand from those intents. waitUntil polls until
 * background work has updated the views, because server calls finish off the main thread. The last
 * test exercises TbInfoBar on its own, checking how a second message changes the timing of the
 * first.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvaza.client.model.Card;
import com.lanvaza.today.R;
import com.lanvaza.today.TodayScreenTestBase;
import com.lanvaza.widget.TbInfoBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.lanvaza.today.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends TodayScreenTestBase {

    @Test
    public void unreadBadgeAndTheButtonsOfTheHomeScreen() throws Exception {
        signUp();
        serverEvent("reminder", "Standup", at(0, 10), at(0, 11), null);
        server.addNotification(EMAIL, "bob@example.com", "invite", null);
        HomeActivity home = launchHome("Standup", 0);
        View badge = home.findViewById(R.id.badge);
        // Nothing has been fetched yet, so the badge starts hidden even though one notification
        // waits on the server.
        assertEquals(View.GONE, badge.getVisibility());

        // The contacts screen fetches the notifications; home then counts one unread.
        home.findViewById(R.id.home_contacts).performClick();
        // Robolectric does not run started activities by itself, so the contacts screen is built
        // from the intent home started; its fetch is what lets home count the unread one.
        Robolectric.buildActivity(ContactListActivity.class, next(home, ContactListActivity.class)).setup();
        waitUntil("the unread badge", () -> badge.getVisibility() == View.VISIBLE);

        View intro = home.findViewById(R.id.intro_new_feature);
        assertEquals(View.VISIBLE, intro.getVisibility());
        intro.performClick();
        next(home, FeatureIntroActivity.class);
        // Opening the intro once is enough to hide it on home.
        assertEquals(View.GONE, intro.getVisibility());

        home.findViewById(R.id.home_menu_btn).performClick();
        // Started for a result, so the request code checked below is what routes the answer back
        // to home.
        ShadowActivity.IntentForResult discover = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SubscriptionCenterActivity.class.getName(), discover.intent.getComponent().getClassName());
        assertEquals(HomeActivity.REQUEST_CODE_DISCOVER, discover.requestCode);
        // Services changed there: home closes and the app starts over.
        shadowOf(home).receiveResult(discover.intent, Activity.RESULT_OK, null);
        assertTrue(home.isFinishing());
        next(home, MainActivity.class);
    }

    @Test
    public void aDeleteFromTheEventScreenCanBeUndoneOrElseReachesTheServer() throws Exception {
        signUp();
        serverEvent("reminder", "Standup", at(0, 10), at(0, 11), null);
        HomeActivity home = launchHome("Standup", 0);
        View infoBar = home.findViewById(R.id.infobar);

        deleteFromEventScreen(home, "Standup");
        // Both conditions must hold: the bar is showing and the row has already left the list
        // while the delete waits for a possible undo.
        waitUntil("the undo bar", () -> infoBar.getVisibility() == View.VISIBLE && indexOf(home, "Standup", 0) < 0);
        infoBar.findViewById(R.id.action).performClick();
        waitUntil("Standup back", () -> indexOf(home, "Standup", 0) >= 0);
        // After the undo the server copy was never marked deleted.
        assertTrue(!serverCopy("Standup").get("isDeleted").getAsBoolean());

        // The second delete is left alone until the bar times out, so it must reach the server.
        deleteFromEventScreen(home, "Standup");
        waitUntil("the delete on the server", () -> serverCopy("Standup").get("isDeleted").getAsBoolean());
    }

    @Test
    public void aNewItemIsOfferedForViewingOnTheHomeScreen() throws Exception {
        signUp();
        HomeActivity home = launchHome("todos", 0);
        home.findViewById(R.id.add_item).performClick();
        // Built from the intent home started, so finishing it sends its outcome back to home.
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, next(home, AddEventActivity.class))
                .setup().get();
        ((EditText) add.findViewById(R.id.title)).setText("Call mom");
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0);

        View infoBar = home.findViewById(R.id.infobar);
        // The bar shows on home after the add screen has saved the item.
        waitUntil("the added bar", () -> infoBar.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.add_success), ((TextView) infoBar.findViewById(R.id.info)).getText());
        infoBar.findViewById(R.id.action).performClick();
        // The bar's action opens the new card; its serialized extra carries the title typed above.
        Card shown = (Card) next(home, ShowEventActivity.class).getSerializableExtra("extra_event");
        assertEquals("Call mom", shown.content);
    }

    @Test
    public void aSecondMessageKeepsTheBarItsFullTime() throws Exception {
        // A bare activity is enough as context, so this test needs no sign-in and no server.
        TbInfoBar bar = new TbInfoBar(Robolectric.buildActivity(Activity.class).setup().get());
        // An array so the anonymous listener can count into it.
        int[] dismissed = {0};
        bar.show(R.string.decline_success, R.string.undo, new TbInfoBar.ActionListener() {
            @Override
            public void onActionClickListener() {
            }

            @Override
            public void onDismiss() {
                dismissed[0]++;
            }
        });
        // Real sleeps, not looper time: 2.5 s after the first message the second replaces it.
        Thread.sleep(2500);
        bar.show(R.string.add_success, 0, null);
        // Past the first message's four seconds, within the second's.
        Thread.sleep(2500);
        // Running 1 s of main looper time puts the first message at 6 s and the second at about
        // 3.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(bar.getContext().getString(R.string.add_success), ((TextView) bar.findViewById(R.id.info)).getText());
        // The first message's listener is dismissed exactly once, and the second message has no
        // listener to count.
        assertEquals(1, dismissed[0]);
    }

    /** Opens the card from the list and deletes it there, as its creator. */
    private void deleteFromEventScreen(HomeActivity home, String name) {
        // Tapping the front of the row, not the row itself, opens the event screen.
        row(home, indexOf(home, name, 0)).findViewById(R.id.front).performClick();
        ShowEventActivity event = Robolectric.buildActivity(ShowEventActivity.class,
                next(home, ShowEventActivity.class)).setup().get();
        event.findViewById(R.id.btn_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The caller's waits begin only after the event screen has closed.
        waitUntil("the event screen closed", event::isFinishing);
    }
}
