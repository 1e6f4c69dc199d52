/*
 * Runs one start of the app inside Robolectric and records every screen it reaches. run() starts
 * the replacement server, launches the manifest's launcher activity, and then, if StartApp set a
 * mode, signs in through the WebView and picks calendars before printing what the server holds.
 * Activities are never started by Robolectric on their own. follow() takes each intent the app
 * asks to start, builds that activity, and adds it to the stack with pause and stop calls on the
 * one below. The stack's last entry is what top() and shot() use. Waits are real time, with the
 * main looper idled in 50 ms steps so background threads can post results.
 */
package com.lanvaza.today.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaza.today.BrowserPlayer;
import com.lanvaza.today.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Account;
import stubs.server.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start of the app, run by StartApp (not a test): the replacement server on
 * its default port (the app's default server setting), the launcher's start of the app, the
 * system's start of each activity the app asks for, and the user's taps and the browser behind
 * the sign-in WebView. It prints the activity on top and saves a PNG of each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    /**
     * Captures the text of the first element whose class attribute is exactly "error", up to its
     * next tag.
     */
    private static final Pattern ERROR = Pattern.compile("class=\"error\"[^>]*>([^<]*)<");
    /**
     * Captures the page's title text, used only for the printed log.
     */
    private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>");

    /**
     * Read when the test object is built, from the property StartApp sets, with the same default.
     */
    private final File folder = new File(System.getProperty("start.screens", "target/screens"));
    /** The activities still alive, the one on top last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Counts the screenshots taken, so the files sort in the order the screens were reached.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can't make " + folder);
        }
        // The server is stopped in the finally block below even if a step throws.
        ReplacementServer server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        System.out.println("replacement server: " + server.baseUrl());
        try {
            System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
            launch();
            String mode = System.getProperty("start.mode");
            // Without a mode the run ends after the launch and its first screenshot.
            if (mode != null) {
                String email = System.getProperty("start.email");
                // The && keeps the calendar pick from running after a failed sign-in, and the
                // report from running unless both steps succeeded.
                if (signIn(mode, email, System.getProperty("start.password"), System.getProperty("start.name"))
                        && pickCalendars()) {
                    report(server, email);
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Starts the activity the manifest gives for ACTION_MAIN and CATEGORY_LAUNCHER. */
    private void launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        // The first matching activity is used if the manifest declares more than one launcher.
        ActivityInfo info = found.get(0).activityInfo;
        // An explicit component makes the intent usable by start(), and the new-task flag matches
        // how a launcher starts an app.
        launcher.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("launch: " + launcher);
        start(launcher);
        follow();
    }

    /** Taps Welcome's button, then plays the browser behind the app's WebView. */
    private boolean signIn(String mode, String email, String password, String name) throws Exception {
        // The mode picks the Welcome screen's sign-up or sign-in button. If the top screen lacks
        // it, the sign-in ends without tapping anything.
        View button = top().findViewById("sign-up".equals(mode) ? R.id.welcome_sign_up : R.id.welcome_login_in);
        if (button == null) {
            System.out.println("no " + mode + " button on " + top().getClass().getSimpleName());
            return false;
        }
        System.out.println("tap: " + ((TextView) button).getText());
        button.performClick();
        follow();
        WebView webView = find(top().getWindow().getDecorView(), WebView.class);
        if (webView == null) {
            System.out.println("no WebView on " + top().getClass().getSimpleName());
            return false;
        }
        BrowserPlayer browser = new BrowserPlayer(webView);
        // A null page means the app's address could not be loaded. follow() still runs so the
        // current screen gets saved.
        String page = browser.loadAppUrl();
        if (page == null) {
            System.out.println("browser: " + browser.lastUrl() + " could not be loaded");
            follow();
            return false;
        }
        System.out.println("browser: " + browser.lastUrl() + " \"" + match(TITLE, page) + "\"");
        Map<String, String> fields = BrowserPlayer.fields("email", email, "password", password);
        // Name is added only for a non-empty value, which lets sign-in reuse the same fields.
        if (name != null && !name.isEmpty()) {
            fields.put("name", name);
        }
        String answer = browser.submitForm(page, browser.lastUrl(), fields);
        if (answer == null) {
            // The app's client took the address over and loaded it into its WebView.
            answer = browser.loadAppUrl();
        }
        System.out.println("browser: " + browser.lastUrl() + " \"" + match(TITLE, answer) + "\"");
        // Waits up to 20 s for the app to start its next activity after the answer page. peek
        // leaves that intent in place for follow() to take.
        waitForStart(20000);
        if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null) {
            // Used only to explain a failed sign-in: it pulls the error text, if any, from the
            // answer page.
            String error = match(ERROR, answer);
            System.out.println("still on " + top().getClass().getSimpleName()
                    + (error == null ? "" : "; the page says: " + error));
            shot();
            return false;
        }
        follow();
        return true;
    }

    /** On the calendar pick, ticks the first calendar listed and taps the toolbar's action. */
    private boolean pickCalendars() throws Exception {
        ListView list = find(top().getWindow().getDecorView(), ListView.class);
        Toolbar toolbar = find(top().getWindow().getDecorView(), Toolbar.class);
        if (list == null || toolbar == null) {
            // Without a visible list and toolbar this is not the calendar pick, so the step counts
            // as done and the report still runs.
            return true;
        }
        System.out.println("calendars listed: " + list.getCount());
        // getChildCount counts only rows already laid out, so a list can report items while having
        // no row to tap.
        if (list.getChildCount() > 0) {
            View row = list.getChildAt(0);
            TextView text = find(row, TextView.class);
            System.out.println("tap: " + (text == null ? "row 1" : text.getText()));
            row.performClick();
            settle(300);
        }
        Menu menu = toolbar.getMenu();
        if (menu.size() == 0) {
            System.out.println("no action on " + top().getClass().getSimpleName());
            return false;
        }
        MenuItem action = menu.getItem(0);
        System.out.println("tap: " + action.getTitle());
        // Triggers the first toolbar item as a tap would, then follows whatever it starts.
        menu.performIdentifierAction(action.getItemId(), 0);
        follow();
        return true;
    }

    private void report(ReplacementServer server, String email) {
        Account account = server.findAccount(email);
        if (account == null) {
            System.out.println("server: no account " + email);
            return;
        }
        // Prints one line with the account and what the app did on the server, so a run can be
        // checked from its output alone.
        System.out.println("server: account " + account.id() + " " + account.email() + " \"" + account.name()
                + "\", user fetched " + account.userFetchCount() + " time(s), calendars reminder="
                + account.calendarId("reminder") + " task=" + account.calendarId("task")
                + ", events " + server.events(email).size() + ", push devices " + account.deviceTokens());
    }

    /**
     * Starts each activity the app asked for, as the system does, and saves the screen that
     * stays on top.
     */
    private void follow() throws IOException {
        while (true) {
            // Each round gives background work 1.5 s to finish before the queue of started
            // activities is read.
            settle(1500);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                shot();
                return;
            }
            // An intent with no component, or one for another package, cannot be built here. The
            // loop stops without a screenshot.
            if (next.getComponent() == null
                    || !RuntimeEnvironment.getApplication().getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("started outside the app: " + next);
                return;
            }
            start(next);
        }
    }

    private void start(Intent intent) throws IOException {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("no activity " + intent.getComponent(), e);
        }
        // Order follows the platform's: the old top is paused, the new activity is created and
        // resumed, then the old one is stopped. A finishing old top is not paused again.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
        // Finished activities are destroyed and dropped, except the top one, so top() always has
        // an entry and shot() can show a screen that is finishing.
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing() && controller != stack.get(stack.size() - 1)) {
                controller.destroy();
                it.remove();
            }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Saves the top activity's window as a PNG. */
    private void shot() throws IOException {
        // settle(0) still idles the looper at least twice, because its loop runs once before
        // checking the time.
        settle(0);
        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        // The window size comes from the config qualifiers, w360dp-h640dp at xhdpi, which is two
        // pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Names run "01-…", "02-…" and so on, followed by the activity's simple class name, for
        // example 03-HomeActivity.png.
        File file = new File(folder, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("on top: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : "") + " -> " + file.getPath());
    }

    /** Runs the main looper for a while, so background work can hand its results to it. */
    private static void settle(long millis) {
        // The do-while idles at least once even when millis is 0, and idles again after the
        // deadline so nothing posted during the last sleep is left waiting.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForStart(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Returns as soon as a start is queued, or after millis without one. The caller checks
        // which case it was.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            // The 50 ms pause gives other threads time to post to the main looper between idles.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search in child order. A matching view that is not visible is skipped, but
        // if it is a group its children are still searched.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String match(Pattern pattern, String page) {
        if (page == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(page);
        // Returns the first match's group, trimmed, or null when the page is null or nothing
        // matches.
        return matcher.find() ? matcher.group(1).trim() : null;
    }
}
