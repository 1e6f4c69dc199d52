package com.lanvaza.today;

import com.lanvaza.util.StringUtil;

public class ContextUtil {

    private ContextUtil() {
    }

    /**
     * Logged in once LoginActivity has stored the access token under "access_token_v2"; logout
     * clears it with the rest of the preferences.
     */
    public static boolean isLogin() {
        return StringUtil.isNotBlank(MainApp.PREF_UTIL.getString("access_token_v2"));
    }
}
