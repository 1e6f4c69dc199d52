package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.JsonObject;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodoListActivityTest extends AppTestBase {

    static final String EMAIL = "ann@example.com";

    @Test
    public void todosAreAddedListedCompletedAndReopened() throws Exception {
        signUpAndSync(EMAIL);
        TodoListActivity list = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 3);
        addTodo(server, list, "Buy milk", due);
        addTodo(server, list, "Call plumber", null);

        JsonObject milk = todoOnServer(server, "Buy milk");
        assertEquals(MainApp.PREF_UTIL.getString("task_calendar_id"), milk.get("_cid").getAsString());
        assertTrue(milk.has("endAt"));
        waitUntil("both listed", () -> titles(list).equals(listOf("Buy milk", "Call plumber")));

        // Checking completes it: it leaves the open ones for the completed count, on the server too.
        checkbox(list, "Buy milk").performClick();
        waitUntil("milk done on the server", () -> {
            runStartedServices();
            return todoOnServer(server, "Buy milk").get("isArchived").getAsBoolean();
        });
        waitUntil("the completed count", () -> titles(list).equals(listOf("Call plumber", null)));

        // The count shows the completed ones; unchecking reopens.
        row(list, null).findViewById(R.id.complete_count).performClick();
        assertEquals(listOf("Call plumber", null, "Buy milk"), titles(list));
        checkbox(list, "Buy milk").performClick();
        waitUntil("milk open on the server", () -> {
            runStartedServices();
            return !todoOnServer(server, "Buy milk").get("isArchived").getAsBoolean();
        });
        waitUntil("both open", () -> titles(list).size() == 2 && titles(list).contains("Buy milk"));
    }

    /** Adds a to-do through the list's add button and waits until the server has it. */
    static void addTodo(ReplacementServer server, TodoListActivity list, String title, Calendar due) {
        list.findViewById(R.id.add_item).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AddTodoActivity.class.getName(), next.getComponent().getClassName());
        AddTodoActivity add = Robolectric.buildActivity(AddTodoActivity.class, delivered(next)).setup().get();
        ((EditText) add.findViewById(R.id.title)).setText(title);
        if (due != null) {
            add.findViewById(R.id.et_duetime).performClick();
            pickDate(add, add, due);
        }
        ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add, 0);
        waitUntil("the to-do stored", add::isFinishing);
        waitUntil(title + " on the server", () -> {
            runStartedServices();
            return todoOnServer(server, title) != null;
        });
    }

    /** Picks the day in the date dialog on screen as the dialog does: it closes and hands it on. */
    static void pickDate(Activity activity, DatePickerDialog.OnDateSetListener listener, Calendar day) {
        waitUntil("the date dialog", () -> true);
        for (Fragment fragment : ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DatePickerDialog && fragment.isAdded()) {
                ((DatePickerDialog) fragment).dismiss();
                listener.onDateSet((DatePickerDialog) fragment, day.get(Calendar.YEAR),
                        day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
                waitUntil("the date", () -> true);
                return;
            }
        }
        throw new AssertionError("no date dialog on screen");
    }

    /** The live event of the account with that content, or null. */
    static JsonObject todoOnServer(ReplacementServer server, String content) {
        for (JsonObject event : server.events(EMAIL)) {
            if (content.equals(event.get("content").getAsString()) && !event.get("isDeleted").getAsBoolean()) {
                return event;
            }
        }
        return null;
    }

    /** The titles of the rows shown, null for the completed count. */
    static List<String> titles(TodoListActivity list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.todo_lst)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            TextView title = (TextView) adapter.getView(i, null, null).findViewById(R.id.title);
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    /** The row shown for that title (null: the completed count), bound as the list binds it. */
    static View row(TodoListActivity list, String title) {
        ListView listView = (ListView) list.findViewById(R.id.todo_lst);
        int position = titles(list).indexOf(title);
        assertTrue(title + " is listed", position >= 0);
        return listView.getAdapter().getView(position, null, listView);
    }

    private static CheckBox checkbox(TodoListActivity list, String title) {
        return (CheckBox) row(list, title).findViewById(R.id.checkbox);
    }

    private static List<String> listOf(String... titles) {
        List<String> list = new ArrayList<String>();
        for (String title : titles) {
            list.add(title);
        }
        return list;
    }

    static Intent delivered(Intent intent) {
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
