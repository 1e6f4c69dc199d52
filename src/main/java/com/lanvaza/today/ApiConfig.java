package com.lanvaza.today;

import android.net.Uri;

import com.lanvaza.util.StringUtil;

/**
 * Addresses of the API server. The server is a setting: the "api_server" preference when set,
 * otherwise the R.string.api_server resource, e.g. "http://host:port". setApiServer fills in the
 * fields below from it.
 */
public class ApiConfig {

    /**
     * The server address without a trailing slash, e.g. "http://host:port".
     */
    public static String API_SERVER;
    /**
     * The server's scheme with "://", e.g. "http://".
     */
    public static String SCHEME;
    /**
     * host[:port] of the server, so SCHEME + DOMAIN_NAME + "/" is its root page.
     */
    public static String DOMAIN_NAME;
    public static String ACCOUNT_AUTH_URL;
    public static String ACCOUNT_SIGNUP_URL;

    private ApiConfig() {
    }

    /**
     * Reads the server setting and derives every address from it. An address given without a
     * scheme is taken as http.
     */
    public static void setApiServer() {
        String server = MainApp.PREF_UTIL.getString("api_server").trim();
        if (StringUtil.isBlank(server)) {
            server = MainApp.CONTEXT.getString(R.string.api_server).trim();
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        if (!server.contains("://")) {
            server = "http://" + server;
        }
        Uri uri = Uri.parse(server);

        API_SERVER = server;
        SCHEME = uri.getScheme() + "://";
        DOMAIN_NAME = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        ACCOUNT_AUTH_URL = API_SERVER + "/account/signin";
        ACCOUNT_SIGNUP_URL = API_SERVER + "/account/signup";
    }

    /**
     * The public page of a card: API_SERVER + "/share/<userId>/<refer>/<cardId>". Article shares
     * append "/<page>".
     */
    public static String shareUrl(String userId, String refer, String cardId) {
        return API_SERVER + "/share/" + userId + "/" + refer + "/" + cardId;
    }
}
