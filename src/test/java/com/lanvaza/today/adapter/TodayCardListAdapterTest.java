package com.lanvaza.today.adapter;

import android.content.Intent;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.R;
import com.lanvaza.today.TodayScreenTestBase;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.activity.ShowEventActivity;
import com.lanvaza.today.activity.TodoListActivity;
import com.lanvaza.today.activity.WeatherDetailActivity;

import org.junit.Test;

import static com.lanvaza.today.Ui.next;
import static org.junit.Assert.assertEquals;

public class TodayCardListAdapterTest extends TodayScreenTestBase {

    @Test
    public void cardTapsOpenTheirScreens() throws Exception {
        signUp();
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
        row(home, indexOf(home, "weather", 0)).performClick();
        next(home, WeatherDetailActivity.class);
    }
}
