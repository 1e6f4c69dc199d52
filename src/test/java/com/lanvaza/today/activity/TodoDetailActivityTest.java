package com.lanvaza.today.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static com.lanvaza.today.activity.TodoListActivityTest.addTodo;
import static com.lanvaza.today.activity.TodoListActivityTest.delivered;
import static com.lanvaza.today.activity.TodoListActivityTest.pickDate;
import static com.lanvaza.today.activity.TodoListActivityTest.row;
import static com.lanvaza.today.activity.TodoListActivityTest.titles;
import static com.lanvaza.today.activity.TodoListActivityTest.todoOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodoDetailActivityTest extends AppTestBase {

    @Test
    public void aTodoIsChangedInItsDetailAndDeleted() throws Exception {
        signUpAndSync(TodoListActivityTest.EMAIL);
        TodoListActivity list = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        addTodo(server, list, "Buy milk", null);
        addTodo(server, list, "Call plumber", null);
        waitUntil("both listed", () -> titles(list).size() == 2);

        TodoDetailActivity detail = open(list, "Buy milk");
        // A reminder: a day, then a time; it is set as an alarm at that time.
        Calendar tomorrow = day(1);
        detail.findViewById(R.id.et_reminder).performClick();
        pickDate(detail, detail, tomorrow);
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TimePickerDialog && fragment.isAdded()) {
                ((TimePickerDialog) fragment).dismiss();
            }
        }
        detail.onTimeSet(null, 9, 0);
        long reminder = at(tomorrow, 9);
        synced("the reminder", "Buy milk", "startAt", reminder);
        waitUntil("the to-do alarm", () -> {
            runStartedServices();
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) MainApp.CONTEXT
                    .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                if (alarm.triggerAtTime == reminder && intent.hasExtra("bundle_card")
                        && "Buy milk".equals(((Card) intent.getSerializableExtra("bundle_card")).content)) {
                    return true;
                }
            }
            return false;
        });

        Calendar due = day(3);
        detail.findViewById(R.id.et_duetime).performClick();
        pickDate(detail, detail, due);
        synced("the due date", "Buy milk", "endAt", at(due, 0));

        detail.findViewById(R.id.check_todo_done).performClick();
        waitUntil("done on the server", () -> {
            runStartedServices();
            return todoOnServer(server, "Buy milk").get("isArchived").getAsBoolean();
        });

        // Title and note are saved on leaving.
        ((EditText) detail.findViewById(R.id.title)).setText("Buy oat milk");
        ((EditText) detail.findViewById(R.id.et_note)).setText("two cartons");
        detail.finish();
        waitUntil("the new title on the server", () -> {
            runStartedServices();
            JsonObject todo = todoOnServer(server, "Buy oat milk");
            return todo != null && "two cartons".equals(todo.get("note").getAsString());
        });

        // The other one is deleted from its detail.
        detail = open(list, "Call plumber");
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        waitUntil("deleted on the server", () -> {
            runStartedServices();
            return todoOnServer(server, "Call plumber") == null && server.events(TodoListActivityTest.EMAIL).size() == 2;
        });
        assertTrue(detail.isFinishing());
        waitUntil("gone from the list", () -> !titles(list).contains("Call plumber"));
    }

    private TodoDetailActivity open(TodoListActivity list, String title) {
        row(list, title).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(TodoDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TodoDetailActivity.class, delivered(next)).setup().get();
    }

    /** Waits until the change is on the server: the to-do's date field holds that time. */
    private void synced(String what, String content, String field, long time) {
        waitUntil(what + " on the server", () -> {
            runStartedServices();
            JsonObject todo = todoOnServer(server, content);
            return todo.has(field) && !todo.get(field).isJsonNull()
                    && DateUtil.parseISO8601(todo.get(field).getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").getTime() == time;
        });
    }

    private static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        return day;
    }

    private static long at(Calendar day, int hour) {
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
