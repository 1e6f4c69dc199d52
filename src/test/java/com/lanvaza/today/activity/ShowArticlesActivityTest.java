/*
 * Tests that feed and pocket cards on the Today list open their readers. The test signs up, adds a
 * plain reminder event and two feed cards through the REST API as another client would, and serves
 * the second article's page from the replacement server. It checks the cards on today's list,
 * opens the articles reader and pages from an inline article to one the app fetches and parses
 * itself. It then checks the share text and opens the pocket reader. The helpers find a ViewPager
 * page by its fragment tag and read back what a page's WebView was loaded with.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.lanvaza.client.model.User;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.TodayScreenTestBase;
import com.lanvaza.util.DateUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static com.lanvaza.today.Ui.delivered;
import static com.lanvaza.today.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowArticlesActivityTest extends TodayScreenTestBase {

    @Test
    public void feedAndPocketCardsOnTodayOpenTheirReaders() throws Exception {
        signUp();
        // A plain event from 10 to 11 today, listed next to the feed cards.
        serverEvent("reminder", "Standup", at(0, 10), at(0, 11), null);
        String second = server.baseUrl() + "/news/two";
        // The page holds a nav block outside its article, so the reader can be seen keeping only
        // the article.
        server.addPage(second, "<html><body><nav>menu</nav><article><p>Second story</p></article></body></html>");
        // The backend's feeds, as another client of the account puts them into its calendar.
        String articlesId = feedCard("{'refer':'feed','type':'articles','content':'Morning news',"
                + "'source':[{'page_link':'https://news.example.org/one','title':'One','text':'<p>First story</p>'},"
                + "{'page_link':'" + second + "','title':'Two'}]}");
        feedCard("{'refer':'pocket','content':'Saved read',"
                + "'source':{'given_url':'https://read.example.org/a','given_title':'A saved read'}}");

        HomeActivity home = launchHome("Saved read", 0);
        assertTrue(dayCards(home, 0).containsAll(Arrays.asList("Standup", "Morning news", "Saved read")));

        // Clicking the row's front view opens the reader for that card.
        row(home, indexOf(home, "Morning news", 0)).findViewById(R.id.front).performClick();
        ShowArticlesActivity articles = Robolectric.buildActivity(ShowArticlesActivity.class,
                delivered(next(home, ShowArticlesActivity.class))).setup().get();
        assertEquals("One", ((TextView) pageOf(articles, 0).getView().findViewById(R.id.title)).getText().toString());
        assertTrue(shown(webViewOf(articles, 0)).contains("<p>First story</p>"));
        pageOf(articles, 0).getView().findViewById(R.id.next).performClick();
        assertEquals(1, articles.viewPager.getCurrentItem());
        // The toast shows position over count, so after moving to the second of two articles it
        // reads 2/2.
        assertEquals("2/2", ShadowToast.getTextOfLatestToast());
        // The second article is fetched and parsed in the background; shown returns null until its
        // WebView has been handed data.
        waitUntil("the second article parsed", () -> shown(webViewOf(articles, 1)) != null);
        String html = shown(webViewOf(articles, 1));
        assertTrue(html.contains("<p>Second story</p>") && !html.contains("<nav>"));

        shadowOf(articles).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(articles).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        User user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        // The share text is the title, a newline and a link made of the user id, the card id and
        // the zero-based article index: 1 for the second article.
        assertEquals("Two\n" + server.baseUrl() + "/share/" + user._id + "/articles/" + articlesId + "/1",
                share.getStringExtra(Intent.EXTRA_TEXT));

        row(home, indexOf(home, "Saved read", 0)).findViewById(R.id.front).performClick();
        ShowPocketActivity pocket = Robolectric.buildActivity(ShowPocketActivity.class,
                delivered(next(home, ShowPocketActivity.class))).setup().get();
        waitUntil("the pocket page", () -> pocket.findViewById(R.id.title) != null);
        assertEquals("A saved read", ((TextView) pocket.findViewById(R.id.title)).getText().toString());
    }

    /** Puts a card into the account's reminder calendar, today from 7 to 8; returns its id. */
    private String feedCard(String json) throws Exception {
        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        String times = "'startAt':'" + DateUtil.formatISO8601(at(0, 7), format)
                + "','endAt':'" + DateUtil.formatISO8601(at(0, 8), format) + "',";
        String cid = server.findAccount(EMAIL).calendarId("reminder");
        // Dropping the JSON's opening brace and prefixing "{" plus the times merges both into one
        // object, for example "{'refer':…}" becomes "{'startAt':'…','endAt':'…','refer':…}"; the
        // answer's _id is returned.
        return new JsonParser().parse(call("POST", "/v3/calendars/" + cid + "/events", token,
                "{" + times + json.substring(1))).getAsJsonObject().get("_id").getAsString();
    }

    private static Fragment pageOf(ShowArticlesActivity activity, int position) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; a page not
        // yet created by the pager gives null.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /**
     * The page the WebView shows of the data it was handed. Data loaded without a base URL is a
     * data: URL, which ends at its first '#' unless base64-encoded.
     */
    private static String shown(WebView view) {
        ShadowWebView web = shadowOf(view);
        // Data given with a base URL is returned as it stands and takes precedence.
        if (web.getLastLoadDataWithBaseURL() != null) {
            return web.getLastLoadDataWithBaseURL().data;
        }
        if (web.getLastLoadData() == null) {
            return null;
        }
        String data = web.getLastLoadData().data;
        // The split keeps what comes before the first '#': "<p>a</p>#b" gives "<p>a</p>".
        return "base64".equals(web.getLastLoadData().encoding) ? data : data.split("#", 2)[0];
    }

    private static WebView webViewOf(ShowArticlesActivity activity, int position) {
        // The page's fragment must already exist, or getView fails.
        return (WebView) pageOf(activity, position).getView().findViewById(R.id.content);
    }
}
