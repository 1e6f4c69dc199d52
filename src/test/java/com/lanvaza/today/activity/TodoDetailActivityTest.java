package com.lanvaza.today.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static com.lanvaza.today.Ui.at;
import static com.lanvaza.today.Ui.click;
import static com.lanvaza.today.Ui.day;
import static com.lanvaza.today.Ui.delivered;
import static com.lanvaza.today.Ui.pickDate;
import static com.lanvaza.today.Ui.pickTime;
import static com.lanvaza.today.Ui.tapMenu;
import static com.lanvaza.today.Ui.type;
import static com.lanvaza.today.activity.TodoListActivityTest.addTodo;
import static com.lanvaza.today.activity.TodoListActivityTest.row;
import static com.lanvaza.today.activity.TodoListActivityTest.showsSynced;
import static com.lanvaza.today.activity.TodoListActivityTest.synced;
import static com.lanvaza.today.activity.TodoListActivityTest.titles;
import static com.lanvaza.today.activity.TodoListActivityTest.todo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodoDetailActivityTest extends AppTestBase {

    @Test
    public void aTodoIsChangedInItsDetailAndDeleted() throws Exception {
        signUpAndSync(TodoListActivityTest.EMAIL);
        TodoListActivity list = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        addTodo(server, list, "Buy milk", false);
        addTodo(server, list, "Call plumber", false);
        // showsSynced makes sure each row already holds the server's id before a detail is opened
        // from it.
        waitUntil("both listed", () -> titles(list).size() == 2 && showsSynced(list, server));

        // A reminder (a day, then a time) is set as an alarm at that time.
        TodoDetailActivity detail = open(list, "Buy milk");
        click(detail, R.id.et_reminder);
        pickDate(detail, detail, day(1));
        pickTime(detail, detail, 9, 0);
        // The server's startAt must equal the picked day and time, at(1, 9, 0).
        onServer("the reminder", "startAt", at(1, 9, 0));
        waitUntil("the to-do alarm", () -> {
            // Services the app starts run only when the test runs them, so each poll runs them
            // before it reads the scheduled alarms.
            runStartedServices();
            for (ScheduledAlarm alarm : shadowOf((AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE))
                    .getScheduledAlarms()) {
                // Each alarm's PendingIntent keeps the intent it will fire; the card travels under
                // "bundle_card", and a null means an alarm for something else.
                Card card = (Card) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("bundle_card");
                if (alarm.triggerAtTime == at(1, 9, 0) && card != null && "Buy milk".equals(card.content)) {
                    return true;
                }
            }
            return false;
        });
        click(detail, R.id.et_duetime);
        pickDate(detail, detail, day(3));
        // Only a date is picked here, so endAt is midnight of that day, at(3, 0, 0).
        onServer("the due date", "endAt", at(3, 0, 0));
        click(detail, R.id.check_todo_done);
        // Checking done on the detail screen shows up as isArchived on the server copy.
        synced("done", () -> todo(server, "Buy milk").get("isArchived").getAsBoolean());
        // Title and note are saved on leaving.
        type(detail, R.id.title, "Buy oat milk");
        type(detail, R.id.et_note, "two cartons");
        // Title and note are typed but saved only when the screen finishes, so the server is
        // polled under the new title.
        detail.finish();
        synced("the new title", () -> todo(server, "Buy oat milk") != null
                && "two cartons".equals(todo(server, "Buy oat milk").get("note").getAsString()));

        // The other one is deleted from its detail.
        detail = open(list, "Call plumber");
        tapMenu(detail, R.id.menu_delete);
        synced("the deletion", () -> todo(server, "Call plumber") == null
                && server.events(TodoListActivityTest.EMAIL).size() == 2);
        assertTrue(detail.isFinishing());
        waitUntil("gone from the list", () -> !titles(list).contains("Call plumber"));
    }

    private TodoDetailActivity open(TodoListActivity list, String title) {
        row(list, title).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(TodoDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(TodoDetailActivity.class, delivered(next)).setup().get();
    }

    /** Waits until the change is on the server: Buy milk's date field holds that time. */
    private void onServer(String what, String field, long time) {
        synced(what, () -> {
            JsonObject todo = todo(server, "Buy milk");
            // Before sync the field may be missing or JSON null; once present, the ISO string is
            // parsed with the given pattern and compared in milliseconds.
            return todo.has(field) && !todo.get(field).isJsonNull() && time == DateUtil.parseISO8601(
                    todo.get(field).getAsString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").getTime();
        });
    }
}
