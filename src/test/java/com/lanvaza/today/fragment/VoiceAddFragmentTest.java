/*
 * Drives voice entry of new items end to end under Robolectric. The fake SpeechUnderstander is
 * given the text it will "hear", a voice control is tapped, and the main looper is run or polled
 * until the result shows. The first test covers two paths: a long-press on the home screen's add
 * button, which should start the item form with the title and start time as extras, and the form's
 * own voice button, which should fill the form in place. Both saved items are then read back from
 * the local card store. The other tests cover a form opened for a given day, and a second tap that
 * cancels understanding that is still running.
 */
package com.lanvaza.today.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUnderstander;
import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.AddEventActivity;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.util.DateUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.lanvaza.today.Ui.at;
import static com.lanvaza.today.Ui.delivered;
import static com.lanvaza.today.Ui.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class VoiceAddFragmentTest extends AppTestBase {

    /**
     * The spoken text is static state of the fake understander, so it is cleared after every test
     * to keep one test's phrase from reaching the next.
     */
    @After
    public void silence() {
        SpeechUnderstander.setSpokenText(null);
    }

    @Test
    public void spokenRemindersReachTheNewItemForm() throws Exception {
        signUpAndSync("ann@example.com");

        // Long-pressing add on the home screen listens; what is understood opens the form.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The sync home starts sends what is unsynced when it gets there: the items come after it.
        waitUntil("home's sync", () -> !MainApp.SYNC_HELPER.isSyncing());
        SpeechUnderstander.setSpokenText("remind me to call mom tomorrow at 9:30");
        home.findViewById(R.id.add_item).performLongClick();
        // Moves the paused main looper 300 ms ahead, so main-thread work posted with a delay up to
        // that long runs before the poll for the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A one-element array lets the lambda below keep the intent it finds, because a lambda
        // cannot assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it must be saved on the poll
        // that first sees it.
        waitUntil("the form", () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(AddEventActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("call mom", next[0].getStringExtra("arg_content"));
        // The spoken "tomorrow at 9:30" must arrive as the Date for at(1, 9, 30), with the time
        // words stripped from the title.
        assertEquals(at(1, 9, 30), ((Date) next[0].getSerializableExtra("arg_start_time")).getTime());
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, delivered(next[0])).setup().get();
        assertEquals("call mom", title(add));
        // Saves the first item before a second form is built, so both items end up in the store.
        tapMenu(add, R.id.menu_add);

        // The form's own voice button fills in the title and the time in place.
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        SpeechUnderstander.setSpokenText("lunch with Bob the day after tomorrow at 12:15");
        form.findViewById(R.id.btn_voice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        waitUntil("the understood title", () -> "lunch with Bob".equals(title(form)));
        // A voice result on the form itself fills in its fields and starts no further activity.
        assertNull(shadowOf(form).getNextStartedActivity());
        tapMenu(form, R.id.menu_add);

        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
        // Neither item has been sent to the server yet, so both are expected among the store's
        // offline changes.
        waitUntil("both items stored", () -> cards.queryOfflineChange().size() == 2);
        Map<String, String> times = new HashMap<String, String>();
        for (Card card : cards.queryOfflineChange()) {
            // Items are keyed by title, with start and end in epoch milliseconds, so the checks
            // below do not depend on query order.
            times.put(card.content, card.startAt.getTime() + "-" + card.endAt.getTime());
        }
        // Each item is expected to last one hour from its spoken time: 9:30 gives 10:30, and 12:15
        // gives 13:15.
        assertEquals(at(1, 9, 30) + "-" + at(1, 10, 30), times.get("call mom"));
        assertEquals(at(2, 12, 15) + "-" + at(2, 13, 15), times.get("lunch with Bob"));
    }

    @Test
    public void aSpokenTimeKeepsItsMinutesOnAFormForADay() {
        // The form opens for tomorrow at midnight, while the spoken phrase names the day after at
        // 12:15. The start field must show that full time, minutes included.
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class,
                new Intent().putExtra("arg_start_date", new Date(at(1, 0, 0)))).setup().get();
        SpeechUnderstander.setSpokenText("lunch with Bob the day after tomorrow at 12:15");
        form.findViewById(R.id.btn_voice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        waitUntil("the understood title", () -> "lunch with Bob".equals(title(form)));
        // The expected text is formatted by DateUtil with the form as context, so the assertion
        // holds under any time format.
        assertEquals(DateUtil.getFormattedTime(new Date(at(2, 12, 15)), form),
                ((TextView) form.findViewById(R.id.start_time)).getText().toString());
    }

    @Test
    public void aTapWhileTheTextIsUnderstoodCancelsIt() {
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        // No day or time is heard, so the speech result goes on to text understanding; the user
        // taps the voice button as soon as the speech result is in.
        SpeechUnderstander.setSpokenText("buy milk");
        // The voice fragment's view is created when the first tap opens it. Posting a tap on its
        // own button then makes the second tap arrive on the next looper turn, right after the
        // speech result.
        form.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                new Handler(Looper.getMainLooper()).post(() -> v.findViewById(R.id.btn_voice).performClick());
            }
        }, false);
        form.findViewById(R.id.btn_voice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cancelled understanding must leave the title empty, while the voice fragment stays
        // attached under its tag.
        assertEquals("", title(form));
        assertNotNull(form.getSupportFragmentManager().findFragmentByTag(VoiceAddFragment.TAG));
    }

    /**
     * Reads the form's title field as plain text.
     */
    private static String title(AddEventActivity add) {
        return ((EditText) add.findViewById(R.id.title)).getText().toString();
    }
}
