// Stand-in for the Xiaomi push SDK's client. There is no push service here: registering answers
// at once with a regId generated for this install, sent to the app's receiver as a broadcast
// (PushMessageReceiver.ACTION_COMMAND_RESULT). Not the vendor's library; written for the app's
// calls only.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";
    /** Result code of a register made without an app id or app key. */
    public static final long ERROR_INVALID_APP = 70000001L;

    private static final String PREF_NAME = "mipush_stand_in";
    private static final String KEY_REG_ID = "reg_id";

    private MiPushClient() {
    }

    /**
     * Registers the device: the app's receiver gets a COMMAND_REGISTER result, code 0 with the
     * regId as its only argument, or ERROR_INVALID_APP and no arguments when the app id or key is
     * blank. The regId stays the same until unregisterPush.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (isBlank(appId) || isBlank(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, ERROR_INVALID_APP, null);
        } else {
            String regId = getRegId(context);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
                prefs(context).edit().putString(KEY_REG_ID, regId).apply();
            }
            result = new MiPushCommandMessage(COMMAND_REGISTER, 0L, Collections.singletonList(regId));
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT);
        // Addressed to this app's own receivers only.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_MESSAGE, result);
        context.sendBroadcast(intent);
    }

    /**
     * Drops the regId; a later registerPush gets a new one.
     */
    public static void unregisterPush(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).apply();
    }

    /**
     * The current regId, or null when not registered.
     */
    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
