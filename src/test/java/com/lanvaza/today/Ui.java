/*
 * Acts as the user on Robolectric screens. Each action goes through the real view, menu item,
 * dialog or listener and then calls idle, so posted main-thread work runs before the test looks.
 * Dialogs are found through ShadowDialog or the fragment manager. next and delivered let a test
 * take a started intent and hand it on through a Parcel, as the system would. The remaining
 * helpers build times relative to now in local time, and event JSON as another client would send
 * it.
 */
package com.lanvaza.today;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.lanvaza.util.DateUtil;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

import static com.lanvaza.today.AppTestBase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/** The user's part on the app's screens: typing, taps, dialog choices, the system's hand-offs. */
public final class Ui {

    /**
     * No idle follows here, so any work the text change posts runs at the next action's idle.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps an item of the screen's toolbar menu; a disabled item ignores it. */
    public static void tapMenu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Picks an item of the single-choice dialog on screen and confirms it. */
    public static void choose(int index) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Clicks an item in the first ListView of the dialog's view tree, using index as both
        // position and id, then confirms with the positive button.
        find(dialog.getWindow().getDecorView(), ListView.class).performItemClick(null, index, index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Picks the day in the date dialog on screen as the dialog does: it closes and hands it on. */
    public static void pickDate(FragmentActivity activity, DatePickerDialog.OnDateSetListener listener, Calendar day) {
        // The dialog is dismissed first and the listener is then called with it, which is the
        // order a real pick takes. Calendar.MONTH is zero-based, as onDateSet receives it.
        DatePickerDialog dialog = close(activity, DatePickerDialog.class);
        listener.onDateSet(dialog, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        idle();
    }

    public static void pickTime(FragmentActivity activity, TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
        close(activity, TimePickerDialog.class);
        // The time picker is passed as null, so the listener must not use it.
        listener.onTimeSet(null, hour, minute);
        idle();
    }

    private static <T extends DialogFragment> T close(FragmentActivity activity, Class<T> type) {
        // Runs pending work first, so a dialog shown by the last tap has already been added.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only a fragment that is still added counts, so a dismissed dialog of the same type
            // is passed over.
            if (type.isInstance(fragment) && fragment.isAdded()) {
                ((DialogFragment) fragment).dismiss();
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first view of the type, the root included; returns
        // null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity's next start, which must be of this screen. */
    public static Intent next(Activity activity, Class<?> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each start can be
        // checked only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (!screen.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
        }
        return intent;
    }

    /** The intent as the other screen gets it: through a parcel, sharing no objects. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            // Writing the intent into a parcel and reading it back gives a copy whose extras are
            // new objects. A test therefore sees only what survives parcelling, as the receiving
            // screen would.
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** A card as another client sends it: an hour long, with a popup reminder or none. */
    public static String eventJson(String content, long start, Integer reminderMinutes) {
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // content is inserted unescaped, and the end is 3,600,000 ms after the start. A null
        // reminderMinutes leaves the reminder out; 10 adds
        // "reminder":[{"method":"popup","minutes":10}].
        return "{\"content\":\"" + content + "\",\"startAt\":\"" + DateUtil.formatISO8601(new Date(start), format)
                + "\",\"endAt\":\"" + DateUtil.formatISO8601(new Date(start + 3600000), format) + "\""
                + (reminderMinutes == null ? "" : ",\"reminder\":[{\"method\":\"popup\",\"minutes\":" + reminderMinutes + "}]")
                + "}";
    }

    /**
     * In local time and in epoch milliseconds; at(1, 9, 0) is 09:00:00.000 tomorrow.
     */
    public static long at(int days, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    public static Calendar day(int days) {
        // Unlike at, this keeps the current time of day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return day;
    }

    public static void idle() {
        // The condition is always true, so the call does no more than waitUntil does before its
        // first check.
        waitUntil("the main thread", () -> true);
    }
}
