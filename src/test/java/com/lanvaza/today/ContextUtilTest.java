/*
 * Checks that a login stored in preferences makes ContextUtil report a signed-in user. It also
 * checks that a freshly made REST client gets the stored token through MainApp.onCreate, and that
 * clearing the preference store signs the user out.
 */
package com.lanvaza.today;

import com.lanvaza.client.TodayRestClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContextUtilTest extends AppTestBase {

    @Test
    public void storedLoginSurvivesARestartUntilLogoutClearsThePrefs() throws Exception {
        assertFalse(ContextUtil.isLogin());
        signUpAndSync("lilei@example.com");
        assertTrue(ContextUtil.isLogin());

        // A restarted process has a new REST client that only the application can hand the
        // stored token to.
        TodayRestClient.refreshApiConfig();
        ((MainApp) RuntimeEnvironment.getApplication()).onCreate();
        // The count is taken just before the call, so the next assertion proves that exactly one
        // user request reached the server with the stored token.
        int fetches = server.userFetchCount("lilei@example.com");
        assertEquals("lilei@example.com", TodayRestClient.getInstance().provideTodayApi()
                .getUserInfo().toBlocking().first().user.email);
        assertEquals(fetches + 1, server.userFetchCount("lilei@example.com"));

        // Logout clears the whole preference store.
        MainApp.PREF_UTIL.clear();
        assertFalse(ContextUtil.isLogin());
    }
}
