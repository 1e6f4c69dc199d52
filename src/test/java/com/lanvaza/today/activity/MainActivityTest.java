/*
 * Checks where MainActivity sends a launch: it finishes in both cases and starts the welcome
 * screen for a user with no session, or the home screen for one who has signed up and synced.
 */
package com.lanvaza.today.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private Intent launch() {
        // A main launcher intent, the kind the system sends when the app icon is tapped.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // MainActivity only routes, so it must already be finishing after setup.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newUserIsSentToWelcome() {
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signedInUserIsSentHomeWithAlarmsSetAndPushStarted() throws Exception {
        signUpAndSync("ada@example.com");
        Intent next = launch();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("tag_from_mainactivity", false));
        AlarmManager alarms = (AlarmManager) MainApp.CONTEXT.getSystemService(Context.ALARM_SERVICE);
        // At least one alarm is required, so the check does not depend on how many are set.
        assertTrue(shadowOf(alarms).getScheduledAlarms().size() >= 1);
        // The push service's answer reaches the app's receiver, which registers the device.
        waitUntil("the device registered for push",
                () -> !server.findAccount("ada@example.com").deviceTokens().isEmpty());
    }
}
