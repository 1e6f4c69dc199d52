package com.lanvaza.today;

import android.os.Looper;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.data.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;

import stubs.server.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own replacement server on a free port of 127.0.0.1, with the app's server
 * setting pointed at it. The app's singletons that outlive one Robolectric application are
 * dropped first, so each test starts from a new database and a new sync helper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        setStatic(DataProvider.class, "mDBHelper", null);
        setStatic(SyncHelper.class, "SYNC_HELPER", null);
        setStatic(SyncHelper.class, "IS_SYNC", new java.util.concurrent.atomic.AtomicBoolean(false));
        server = ReplacementServer.start(0);
        MainApp.PREF_UTIL.putString("api_server", server.baseUrl());
        TodayRestClient.refreshApiConfig();
        MainApp.SYNC_HELPER = SyncHelper.getInstance(MainApp.CONTEXT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean holds();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
