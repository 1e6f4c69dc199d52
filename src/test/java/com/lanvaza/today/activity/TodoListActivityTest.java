package com.lanvaza.today.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.data.DataProvider;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.TodoListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.server.ReplacementServer;

import static com.lanvaza.today.Ui.click;
import static com.lanvaza.today.Ui.day;
import static com.lanvaza.today.Ui.delivered;
import static com.lanvaza.today.Ui.pickDate;
import static com.lanvaza.today.Ui.tapMenu;
import static com.lanvaza.today.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TodoListActivityTest extends AppTestBase {

    static final String EMAIL = "ann@example.com";

    @Test
    public void todosAreAddedListedCompletedAndReopened() throws Exception {
        signUpAndSync(EMAIL);
        TodoListActivity list = Robolectric.buildActivity(TodoListActivity.class).setup().get();
        addTodo(server, list, "Call plumber", false);
        addTodo(server, list, "Buy milk", true);
        // A to-do is stored under the task calendar id kept in preferences.
        assertEquals(MainApp.PREF_UTIL.getString("task_calendar_id"), todo(server, "Buy milk").get("_cid").getAsString());
        // The one with a due date comes first.
        waitUntil("both listed", () -> titles(list).equals(Arrays.asList("Buy milk", "Call plumber"))
                && showsSynced(list, server));

        // Checked, it moves to the completed ones, shown under their count; unchecked, it is open.
        for (boolean done : new boolean[]{true, false}) {
            row(list, "Buy milk").findViewById(R.id.checkbox).performClick();
            if (!done) {
                // At once, before the list reloads: back among the open ones, above the count.
                assertEquals(Arrays.asList("Call plumber", "Buy milk", null), titles(list));
            }
            synced("the change", () -> todo(server, "Buy milk").get("isArchived").getAsBoolean() == done);
            if (done) {
                // With the only done to-do hidden, the list holds the open one and the count row.
                waitUntil("the count", () -> titles(list).equals(Arrays.asList("Call plumber", null)));
                // Tapping the count expands the completed to-dos below it, at once.
                row(list, null).findViewById(R.id.complete_count).performClick();
                assertEquals(Arrays.asList("Call plumber", null, "Buy milk"), titles(list));
            }
        }
        // titles leaves out the adapter's last item, so two titles means both to-dos are open and
        // no count row is shown.
        waitUntil("both open", () -> titles(list).size() == 2 && titles(list).contains("Buy milk"));
    }

    @Test
    public void aClosedListNoLongerWatchesTheCards() {
        // Runs the whole lifecycle up to destroy; any observer left on CARD_CONTENT_URI afterwards
        // fails the test.
        Robolectric.buildActivity(TodoListActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(MainApp.CONTEXT.getContentResolver()).getContentObservers(DataProvider.CARD_CONTENT_URI).isEmpty());
    }

    @Test
    public void cardsAddedToTheListAreCountedWithThoseThere() {
        Card label = new Card();
        // A card whose refer is COMPLETE_TODO_TITLE is the completed-count row.
        label.refer = TodoListAdapter.COMPLETE_TODO_TITLE;
        TodoListAdapter adapter = new TodoListAdapter(MainApp.CONTEXT, null);
        adapter.replaceAll(Arrays.asList(todoCard("Call plumber", false), label, todoCard("Buy milk", true)));
        // The added done card joins the hidden completed ones, so the count stays at 2: the open
        // to-do and the count row.
        adapter.addAll(Collections.singletonList(todoCard("Pay rent", true)));
        // The completed ones hidden: the open one and the count.
        assertEquals(2, adapter.getCount());
    }

    private static Card todoCard(String content, boolean done) {
        Card card = new Card();
        card.content = content;
        card.isArchived = done;
        return card;
    }

    /** Adds a to-do through the list's add button and waits until the server has it. */
    static void addTodo(ReplacementServer server, TodoListActivity list, String title, boolean due) {
        // The add button must start AddTodoActivity, which is built from that intent.
        click(list, R.id.add_item);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(AddTodoActivity.class.getName(), next.getComponent().getClassName());
        AddTodoActivity add = Robolectric.buildActivity(AddTodoActivity.class, delivered(next)).setup().get();
        type(add, R.id.title, title);
        if (due) {
            click(add, R.id.et_duetime);
            // With due set, the to-do gets a date three days ahead, which lists it before undated
            // ones.
            pickDate(add, add, day(3));
        }
        tapMenu(add, R.id.menu_add);
        // Menu add finishes the screen once the to-do is stored locally; then the server copy is
        // awaited.
        waitUntil("the to-do stored", add::isFinishing);
        synced(title, () -> todo(server, title) != null);
    }

    /** Runs the services the app starts until the server shows the change and all is synced. */
    static void synced(String what, Condition onServer) {
        // queryOfflineChange lists local changes not yet sent, so an empty result means all is
        // synced.
        CardDataHelper cards = new CardDataHelper(MainApp.CONTEXT);
        waitUntil(what + " on the server", () -> {
            runStartedServices();
            return onServer.holds() && cards.queryOfflineChange().isEmpty();
        });
    }

    /** The live event of the account with that content, or null. */
    static JsonObject todo(ReplacementServer server, String content) {
        // Returns the first event of EMAIL with that content that is not flagged deleted; deleted
        // copies stay in the list and are skipped.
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
        // Stops before the adapter's last item; a row without a title view yields null, which is
        // how the count row shows.
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            TextView title = (TextView) adapter.getView(i, null, null).findViewById(R.id.title);
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    /** Whether each to-do row holds the card as synced, under the server's id. */
    static boolean showsSynced(TodoListActivity list, ReplacementServer server) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.todo_lst)).getAdapter();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            Card card = (Card) adapter.getItem(i);
            // Rows without content or without a server copy pass; a different _id means the row
            // still shows the card under its local id.
            JsonObject todo = card.content == null ? null : todo(server, card.content);
            if (todo != null && !todo.get("_id").getAsString().equals(card._id)) {
                return false;
            }
        }
        return true;
    }

    /** The row shown for that title (null: the completed count), bound as the list binds it. */
    static View row(TodoListActivity list, String title) {
        ListView listView = (ListView) list.findViewById(R.id.todo_lst);
        // indexOf(null) finds the count row; a title that is not listed fails the test here.
        int position = titles(list).indexOf(title);
        assertTrue(title + " is listed", position >= 0);
        return listView.getAdapter().getView(position, null, listView);
    }
}
