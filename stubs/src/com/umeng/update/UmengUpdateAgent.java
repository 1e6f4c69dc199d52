// Stand-in for the Umeng auto-update SDK. There is no update service here: no update is ever
// offered. Not the vendor's library; written from the app's calls only.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private UmengUpdateAgent() {
    }

    public static void update(Context context) {
    }
}
