/*
 * Tests of the Today card list adapter. Taps on an event occurrence, the to-do card and the
 * weather card start their own screens. A card that was flung aside and closed stays in place on a
 * plain tap. The header of a day in another year shows its formatted date. The first test runs
 * against the test server through TodayScreenTestBase; the others build the views or the adapter
 * directly.
 */
package com.lanvaza.today.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.TodayScreenTestBase;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.activity.ShowEventActivity;
import com.lanvaza.today.activity.TodoListActivity;
import com.lanvaza.today.activity.WeatherDetailActivity;
import com.lanvaza.util.DateUtil;
import com.lanvaza.widget.QuickActionView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Calendar;

import static com.lanvaza.today.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodayCardListAdapterTest extends TodayScreenTestBase {

    @Test
    public void cardTapsOpenTheirScreens() throws Exception {
        signUp();
        // A daily Gym from yesterday 14:00 to 15:00, so there is an occurrence every day from then
        // on.
        String gymId = serverEvent("reminder", "Gym", at(-1, 14), at(-1, 15), "RRULE:FREQ=DAILY").get("_id").getAsString();
        HomeActivity home = launchHome("Gym", 0);
        waitUntil("the weather card", () -> indexOf(home, "weather", 0) >= 0);

        // An occurrence opens with its own day and time.
        row(home, indexOf(home, "Gym", 1)).findViewById(R.id.front).performClick();
        Intent event = next(home, ShowEventActivity.class);
        Card shown = (Card) event.getSerializableExtra("extra_event");
        assertEquals(gymId, shown._id);
        assertEquals(at(1, 14), shown.startAt);

        row(home, indexOf(home, "todos", 0)).findViewById(R.id.front).performClick();
        next(home, TodoListActivity.class);
        // The weather card opens from a click on the whole row, not on its front view.
        row(home, indexOf(home, "weather", 0)).performClick();
        next(home, WeatherDetailActivity.class);
    }

    @Test
    public void aCardFlungAsideAndPutBackTakesATapAsATap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.row_event_item);
        shadowOf(Looper.getMainLooper()).idle();
        View front = activity.findViewById(R.id.front);
        // A leftward drag of 280 pixels: down at 300, moves to 280, 150 and 20, up at 20, with
        // events 10 ms apart.
        float[] xs = {300, 280, 150, 20, 20};
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first event is the down, the last the up, and those between are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            front.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, action, xs[i], 30, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the fling settles, the front is moved at least its full width to the left.
        assertTrue(front.getTranslationX() <= -front.getWidth());
        QuickActionView.closeCurrentView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        time = SystemClock.uptimeMillis();
        // Down and up at one point, 50 ms apart, make a plain tap that must leave the front at
        // rest (0 within 0.5).
        front.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 30, 0));
        front.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 200, 30, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, front.getTranslationX(), 0.5f);
    }

    @Test
    public void aDayOfAnotherYearIsHeadedByItsDate() {
        // Today's day of the year, a year on.
        Calendar nextYear = Calendar.getInstance();
        nextYear.setTimeInMillis(dayStart(0));
        int dayOfYear = nextYear.get(Calendar.DAY_OF_YEAR);
        nextYear.add(Calendar.YEAR, 1);
        // Same day of the year, one year on; on December 31 of a leap year the 366th day rolls
        // into the following year, which still is another year.
        nextYear.set(Calendar.DAY_OF_YEAR, dayOfYear);
        TodayCardListAdapter adapter = new TodayCardListAdapter(MainApp.CONTEXT);
        adapter.addItem(new TodayCardListAdapter.TodayCardViewModel(new Card(), nextYear.getTimeInMillis()));
        TodayCardListAdapter.HeaderViewHolder header = adapter.onCreateHeaderViewHolder(new FrameLayout(MainApp.CONTEXT));
        // Binds the header for the single item, at position 0.
        adapter.onBindHeaderViewHolder(header, 0);
        assertEquals(DateUtil.formatDate(nextYear.getTime(), MainApp.CONTEXT.getString(R.string.format_list_date_label)),
                ((TextView) header.itemView).getText().toString());
    }
}
