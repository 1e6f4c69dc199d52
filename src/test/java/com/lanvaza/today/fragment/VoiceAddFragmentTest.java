package com.lanvaza.today.fragment;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.iflytek.cloud.SpeechUnderstander;
import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.AddEventActivity;
import com.lanvaza.today.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class VoiceAddFragmentTest extends AppTestBase {

    @After
    public void silence() {
        SpeechUnderstander.setSpokenText(null);
    }

    @Test
    public void spokenRemindersReachTheNewItemForm() throws Exception {
        signUpAndSync("ann@example.com");
        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);

        // Long-pressing add on the home screen listens; what is understood opens the form.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SpeechUnderstander.setSpokenText("remind me to call mom tomorrow at 9:30");
        home.findViewById(R.id.add_item).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = waitForStartedActivity(home);
        assertEquals(AddEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("call mom", next.getStringExtra("arg_content"));
        assertEquals(at(1, 9, 30), ((Date) next.getSerializableExtra("arg_start_time")).getTime());

        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, delivered(next)).setup().get();
        assertEquals("call mom", title(add));
        save(add);
        Card first = cards.queryOfflineChange().get(0);
        assertEquals("call mom", first.content);
        assertEquals(at(1, 9, 30), first.startAt.getTime());
        assertEquals(at(1, 10, 30), first.endAt.getTime());

        // The form's own voice button fills the title and the time in place.
        add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        SpeechUnderstander.setSpokenText("lunch with Bob the day after tomorrow at 12:15");
        add.findViewById(R.id.btn_voice).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AddEventActivity form = add;
        waitUntil("the understood title", () -> "lunch with Bob".equals(title(form)));
        assertNull(shadowOf(add).getNextStartedActivity());
        save(add);
        waitUntil("the second item", () -> cards.queryOfflineChange().size() == 2);
        Map<String, Long> starts = new HashMap<String, Long>();
        for (Card card : cards.queryOfflineChange()) {
            starts.put(card.content, card.startAt.getTime());
        }
        assertEquals(at(2, 12, 15), (long) starts.get("lunch with Bob"));
    }

    private static Intent waitForStartedActivity(HomeActivity home) {
        Intent[] next = new Intent[1];
        waitUntil("the form", () -> (next[0] = shadowOf(home).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String title(AddEventActivity add) {
        return ((EditText) add.findViewById(R.id.title)).getText().toString();
    }

    private static void save(AddEventActivity add) {
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0);
        waitUntil("the item stored", add::isFinishing);
    }

    private static long at(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
