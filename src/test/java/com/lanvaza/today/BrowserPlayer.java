/*
 * Stands in for the browser behind the app's WebView in Robolectric tests. A test calls loadAppUrl
 * to fetch what the app last loaded, then submitForm or followLink on the HTML that comes back.
 * All three go through one visit loop, which offers addresses to the app's WebViewClient, calls
 * onPageStarted and onPageFinished around each fetched page, keeps cookies in CookieManager and
 * follows 3xx redirects itself. lastUrl is the only shared state: it records the last address
 * reached, including one the client took over, so a test can see where the flow ended when the
 * result is null.
 */
package com.lanvaza.today;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the browser behind the app's WebView, which Robolectric does not load: it fetches the
 * page the app loaded, submits the form that page serves, keeps the cookies in CookieManager and
 * hands each address the browser would visit to the app's own WebViewClient. The host's part
 * only: it holds none of the app's logic.
 */
public class BrowserPlayer {

    /**
     * Matches only the first form tag, and only an action in double quotes; a single-quoted or
     * missing action gives no match.
     */
    private static final Pattern FORM_ACTION = Pattern.compile("<form[^>]*action=\"([^\"]*)\"");
    /**
     * Group 1 is the href and group 2 the link text, which matches only when the text holds no
     * nested tags.
     */
    private static final Pattern LINK = Pattern.compile("<a[^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>");

    private final WebView webView;
    private final WebViewClient client;

    public BrowserPlayer(WebView webView) {
        this.webView = webView;
        // The client is read once here, so the app must set its WebViewClient before this player
        // is made; a client set later is not seen.
        this.client = shadowOf(webView).getWebViewClient();
    }

    /** Fills the page's form with the fields and submits it, following redirects. */
    public String submitForm(String page, String pageUrl, Map<String, String> fields) throws IOException {
        Matcher matcher = FORM_ACTION.matcher(page);
        if (!matcher.find()) {
            throw new IOException("no form on " + pageUrl);
        }
        // Builds a form-urlencoded body in the map's insertion order; for example fields("a", "1",
        // "b", "x y") gives "a=1&b=x+y".
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return visit(new URL(new URL(pageUrl), matcher.group(1)).toString(), body.toString());
    }

    /** Follows the link whose text is the given one. */
    public String followLink(String page, String pageUrl, String text) throws IOException {
        Matcher matcher = LINK.matcher(page);
        while (matcher.find()) {
            // The text is compared after trimming, and only the first link with exactly that text
            // is followed.
            if (matcher.group(2).trim().equals(text)) {
                // The href is raw HTML, so "&amp;" is turned back into "&" before the address is
                // resolved; other entities are left as they are.
                return visit(new URL(new URL(pageUrl), matcher.group(1).replace("&amp;", "&")).toString(), null);
            }
        }
        throw new IOException("no link '" + text + "' on " + pageUrl);
    }

    /**
     * Loads the address the app last handed to WebView.loadUrl as the WebView does: that load is
     * not offered to shouldOverrideUrlLoading (its redirects are), and a connection that can't be
     * made is reported to the client's onReceivedError, then onPageFinished; null then.
     */
    public String loadAppUrl() throws IOException {
        // askClient false keeps this first load away from shouldOverrideUrlLoading. reportErrors
        // true turns a refused connection into client callbacks instead of an exception.
        return visit(shadowOf(webView).getLastLoadedUrl(), null, false, true);
    }

    public String lastUrl() {
        return lastUrl;
    }

    /**
     * Set at the start of every pass of the loop, so after a redirect chain it holds the final
     * address, and after a takeover it holds the address the client took.
     */
    private String lastUrl;

    /**
     * Visits an address as the WebView would: the app's client may take it over; http pages are
     * fetched, with their cookies kept and their redirects followed.
     */
    private String visit(String url, String postBody) throws IOException {
        return visit(url, postBody, true, false);
    }

    private String visit(String url, String postBody, boolean askClient, boolean reportErrors) throws IOException {
        while (true) {
            lastUrl = url;
            // Only GET navigations are offered to the client; a POST is fetched whatever the
            // client would say. When the client returns true, the visit ends with null because the
            // app handles the address itself.
            if (askClient && postBody == null && client.shouldOverrideUrlLoading(webView, url)) {
                return null;
            }
            // After the first pass, every redirect hop is offered to the client, even when the
            // first request was not.
            askClient = true;
            client.onPageStarted(webView, url, null);
            // A non-http address gets onPageStarted but no fetch and no onPageFinished, and the
            // result is null; https also passes this check.
            if (!url.startsWith("http")) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The loop follows redirects itself so that each hop is offered to the client and
            // stores its cookies under its own address.
            connection.setInstanceFollowRedirects(false);
            // Cookies stored from earlier responses are sent back, which keeps a session alive
            // across the form post and its redirects.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody.getBytes("UTF-8"));
                }
            }
            int status;
            try {
                // The request goes out here. Only a ConnectException is handled; any other
                // IOException reaches the caller.
                status = connection.getResponseCode();
            } catch (ConnectException e) {
                // Only loadAppUrl reports errors to the client; for form and link visits the
                // exception reaches the test.
                if (!reportErrors) {
                    throw e;
                }
                client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.getMessage(), url);
                client.onPageFinished(webView, url);
                return null;
            }
            // Header names come in any case (the JDK's server sends "Set-cookie").
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String setCookie : header.getValue()) {
                        CookieManager.getInstance().setCookie(url, setCookie);
                    }
                }
            }
            // A status of 400 or more comes with the error stream, so an error page's body is
            // still returned; read turns a null stream into "".
            String page = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            // On a 3xx the loop restarts at Location, resolved against the current address. The
            // body is dropped and the body becomes null, so the next request is a GET, as a
            // browser does after a form post.
            if (status / 100 == 3) {
                url = java.net.URI.create(url).resolve(connection.getHeaderField("Location")).toString();
                postBody = null;
                continue;
            }
            client.onPageFinished(webView, url);
            return page;
        }
    }

    private static String read(InputStream in) throws IOException {
        // A response with no body stream reads as an empty page.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // All bytes are collected before decoding, so a UTF-8 character split across two buffer
        // reads stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Pairs alternating keys and values in order; fields("email", "a@b", "password", "x") gives
     * {email=a@b, password=x}. An odd trailing key is dropped, and a repeated key keeps its first
     * position but takes the last value.
     */
    public static Map<String, String> fields(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
