// Stand-in for the Umeng analytics SDK. There is no analytics service here: page visits are not
// recorded or sent anywhere. Not the vendor's library; written from the app's calls only.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
