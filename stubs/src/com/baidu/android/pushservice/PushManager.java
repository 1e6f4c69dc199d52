// Stand-in for the Baidu cloud push SDK's PushManager. There is no push service here: binding
// answers at once with a device id generated once per install, sent to the app's receiver as a
// broadcast (see PushConstants). Not the vendor's library; written for the app's calls only.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public class PushManager {

    private static final String PREF_NAME = "baidu_push_stand_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private PushManager() {
    }

    /**
     * Binds the device: the app's receiver gets ACTION_RECEIVE with METHOD_BIND, and its onBind
     * runs with this device's user and channel ids, or with ERROR_NO_API_KEY and no ids when the
     * API key is blank.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        // loginType is never read, so every call is handled as an API-key login; the Baidu SDK
        // uses this argument to tell an API key from an access token.
        Intent intent = resultIntent(context, PushConstants.METHOD_BIND);
        if (apiKey == null || apiKey.trim().isEmpty()) {
            intent.putExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_NO_API_KEY);
        } else {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String userId = prefs.getString(KEY_USER_ID, null);
            String channelId = prefs.getString(KEY_CHANNEL_ID, null);
            if (userId == null || channelId == null) {
                Random random = new Random();
                userId = randomDigits(random, 18);
                channelId = randomDigits(random, 19);
                prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_CHANNEL_ID, channelId).apply();
            }
            intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
            intent.putExtra(PushConstants.EXTRA_APP_ID, apiKey);
            intent.putExtra(PushConstants.EXTRA_USER_ID, userId);
            intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, channelId);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Nothing is ever paused by this stand-in, so there is nothing to resume.
     */
    public static void resumeWork(Context context) {
    }

    /**
     * Unbinds the device: the app's receiver gets ACTION_RECEIVE with METHOD_UNBIND and its
     * onUnbind runs with error code 0. The device keeps its ids for a later bind.
     */
    public static void stopWork(Context context) {
        Intent intent = resultIntent(context, PushConstants.METHOD_UNBIND);
        intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
        context.sendBroadcast(intent);
    }

    private static Intent resultIntent(Context context, String method) {
        Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
        // Addressed to this app's own receivers only.
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushConstants.EXTRA_METHOD, method);
        intent.putExtra(PushConstants.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        return intent;
    }

    private static String randomDigits(Random random, int length) {
        StringBuilder digits = new StringBuilder();
        digits.append(1 + random.nextInt(9));
        while (digits.length() < length) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }
}
