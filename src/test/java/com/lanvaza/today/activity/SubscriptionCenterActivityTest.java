/*
 * Robolectric test of the subscription screen against the test server. It connects one service
 * from a second session through the server's authorize and confirm endpoints, then opens the
 * activity and connects another service by playing its authorize page in AuthWebviewActivity and
 * handing the result back by hand. It then disconnects the first service with a tap. The outcome
 * is checked in the list rows and in the server's /v3/user reply. row turns each adapter row into
 * plain "Name on/off" text so that waits can compare strings.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.BrowserPlayer;
import com.lanvaza.today.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SubscriptionCenterActivityTest extends AppTestBase {

    @Test
    public void connectsOneServiceThroughItsAuthorizePageAndDisconnectsAnother() throws Exception {
        String token = signUpAndSync("subscriber@example.com");
        // the sign-in page left its cookie in the WebView's jar
        CookieManager.getInstance().setCookie(server.baseUrl(), "token=" + token);
        // Evernote was connected earlier, on another device
        String page = call("GET", "/v3/services/evernote/authorize", token, null);
        // (?s) lets .* span newlines, so the whole page is replaced by capture group 1, the
        // confirm link's path; if the page holds no such link, replaceAll returns it unchanged.
        String confirm = page.replaceAll("(?s).*href=\"(/v3/services/evernote/authorize/confirm[^\"]*)\".*", "$1");
        call("GET", confirm, token, null);

        SubscriptionCenterActivity activity = Robolectric.setupActivity(SubscriptionCenterActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.service_list);
        // The service list loads asynchronously, so the test polls; positions 2 and 3 are the rows
        // this test relies on.
        waitUntil("the services", () -> "Evernote on".equals(row(list, 2)));
        assertEquals("Github off", row(list, 3));

        // Github: its authorize page, played in the app's WebView, then back with the result
        click(list, 3);
        // Clicking the unconnected row starts AuthWebviewActivity for a result; the test builds
        // that activity from the very intent the list started.
        Intent authIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AuthWebviewActivity auth = Robolectric.buildActivity(AuthWebviewActivity.class, authIntent).setup().get();
        WebView webView = (WebView) auth.findViewById(R.id.webView);
        BrowserPlayer browser = new BrowserPlayer(webView);
        String authorize = browser.loadAppUrl();
        // the app's client takes the link over and loads it itself
        browser.followLink(authorize, browser.lastUrl(), "Allow");
        browser.loadAppUrl();
        assertEquals("tb-today://connect/success", browser.lastUrl());
        assertTrue(auth.isFinishing());
        ShadowActivity shadowAuth = shadowOf(auth);
        // Robolectric does not pass results between activities by itself, so the auth activity's
        // result code and intent are fed to the list activity by hand.
        shadowOf(activity).receiveResult(authIntent, shadowAuth.getResultCode(), shadowAuth.getResultIntent());
        waitUntil("github on", () -> "Github on".equals(row(list, 3)));

        // Evernote: disconnected with a tap
        click(list, 2);
        waitUntil("evernote off", () -> "Evernote off".equals(row(list, 2)));
        String services = call("GET", "/v3/user", token, null);
        assertTrue(services.contains("\"_id\":\"github\""));
        assertFalse(services.contains("\"_id\":\"evernote\""));
    }

    private static void click(ListView list, int position) {
        // Builds a fresh row view for the click and passes the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The row's name and its connection status, as shown. */
    private static String row(ListView list, int position) {
        // A null convertView makes the adapter bind a new row, so each call reflects the data as
        // it is now.
        android.view.View view = list.getAdapter().getView(position, null, list);
        String status = ((TextView) view.findViewById(R.id.switcher)).getText().toString();
        // Any status text other than the connection_on string counts as off.
        return ((TextView) view.findViewById(R.id.name)).getText() + " "
                + (status.equals(list.getContext().getString(R.string.connection_on)) ? "on" : "off");
    }
}
