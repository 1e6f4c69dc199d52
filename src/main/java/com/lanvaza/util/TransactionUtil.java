/*
 * Starts activities by class from a given activity, with variants that also finish the caller or
 * ask for a result. It also opens a task or event page on the API server in whatever app handles
 * ACTION_VIEW, and logs the case where none does.
 */
package com.lanvaza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanvaza.today.ApiConfig;

/**
 * Screen changes. Callers choose the transition themselves with overridePendingTransition right
 * after these calls.
 */
public class TransactionUtil {

    /**
     * Tag for the log line written when no app can view a link.
     */
    private static final String TAG = "TransactionUtil";

    private TransactionUtil() {
    }

    public static void goTo(Activity activity, Class<? extends Activity> target) {
        activity.startActivity(new Intent(activity, target));
    }

    /**
     * Opens target and finishes the current activity, so Back does not return to it.
     */
    public static void goToFinish(Activity activity, Class<? extends Activity> target) {
        goTo(activity, target);
        // finish is called after the start request, so the new screen is already launched when the
        // current one leaves the back stack.
        activity.finish();
    }

    public static void goToForResult(Activity activity, Class<? extends Activity> target, int requestCode) {
        // The reply comes back to activity's onActivityResult with the same requestCode, so each
        // caller picks its own non-negative code to tell replies apart.
        activity.startActivityForResult(new Intent(activity, target), requestCode);
    }

    /**
     * Shows a Lanvaza task (isTask) or event in the browser, at API_SERVER + "/lanvaza/tasks/<id>"
     * or "/lanvaza/events/<id>". Nothing opens when no app can view the link.
     */
    public static void goToLanvaza(Context context, String id, boolean isTask) {
        // The id is appended unencoded. For example, id "a1" with isTask true gives API_SERVER +
        // "/lanvaza/tasks/a1", and with isTask false gives ".../lanvaza/events/a1".
        Uri uri = Uri.parse(ApiConfig.API_SERVER + "/lanvaza/" + (isTask ? "tasks" : "events") + "/" + id);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting an activity from a non-activity context, such as the application or a service,
        // needs FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is only logged; the caller is not told that nothing opened.
            LogUtil.e(TAG, "no app to open " + uri, e);
        }
    }
}
