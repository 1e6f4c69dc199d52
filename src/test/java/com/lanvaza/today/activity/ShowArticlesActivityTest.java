package com.lanvaza.today.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.User;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowArticlesActivityTest extends AppTestBase {

    @Test
    public void pagesThroughTheArticlesParsedByTheServerAndSharesThePage() throws Exception {
        signUpAndSync("reader@example.com");
        String first = server.baseUrl() + "/news/one";
        String second = "https://news.example.org/two";
        server.addPage(first, "<html><body><nav>menu</nav><article><p>First story</p></article></body></html>");
        // a feed articles card as the server sends it; the second page is one the server can't parse
        Card card = GsonProvider.getInstance().fromJson("{\"_id\":\"feed1\",\"refer\":\"feed\",\"type\":\"articles\","
                + "\"source\":[{\"page_link\":\"" + first + "\",\"title\":\"One\"},"
                + "{\"page_link\":\"" + second + "\",\"title\":\"Two\"}]}", Card.class);
        ShowArticlesActivity activity = Robolectric.buildActivity(ShowArticlesActivity.class,
                new Intent(MainApp.CONTEXT, ShowArticlesActivity.class).putExtra("extra_card", card)).setup().get();

        WebView page1 = webViewOf(activity, 0);
        WebView page2 = webViewOf(activity, 1);
        waitUntil("both pages loaded", () -> shadowOf(page1).getLastLoadData() != null
                && second.equals(shadowOf(page2).getLastLoadedUrl()));
        String html = shadowOf(page1).getLastLoadData().data;
        assertTrue(html.contains("<p>First story</p>"));
        assertTrue(!html.contains("<nav>"));

        pageOf(activity, 0).getView().findViewById(R.id.next).performClick();
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals("2/2", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        User user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        assertEquals("Two\n" + server.baseUrl() + "/share/" + user._id + "/articles/feed1/1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Fragment pageOf(ShowArticlesActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    private static WebView webViewOf(ShowArticlesActivity activity, int position) {
        return (WebView) pageOf(activity, position).getView().findViewById(R.id.content);
    }
}
