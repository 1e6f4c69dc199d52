/*
 * Handles Xiaomi push callbacks: each message's description and its "_objectId" and "action"
 * extras go to NotificationUtil.handlePushMsg, and a successful register command for a logged-in
 * user saves the client id and registers it with the server as a "xiaomi" PushDevice.
 */
package com.lanvaza.today.reciever;

import android.content.Context;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.PushDevice;
import com.lanvaza.today.ContextUtil;
import com.lanvaza.today.MainApp;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.NotificationUtil;
import com.lanvaza.util.StringUtil;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class MiuiPushReceiver extends com.xiaomi.mipush.sdk.PushMessageReceiver {

    public static final String TAG = MiuiPushReceiver.class.getSimpleName();

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        LogUtil.d("MIUI", message);

        String msgContent = message.getDescription();
        String objId = message.getExtra().get("_objectId");
        String action = message.getExtra().get("action");
        NotificationUtil.handlePushMsg(context, msgContent, objId, action);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The client id is the first command argument, or null when there are none.
        final String clientId = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
        // Only a register command with result code 0 while a user is logged in goes on.
        if (MiPushClient.COMMAND_REGISTER.equals(command)
                && message.getResultCode() == 0L && ContextUtil.isLogin()) {
            // Saved now only if no id is stored yet; the success handler below overwrites it once
            // the server accepts.
            if (StringUtil.isBlank(MainApp.PREF_UTIL.getString("push_client_id"))) {
                MainApp.PREF_UTIL.putString("push_client_id", clientId);
            }
            PushDevice pushDevice = new PushDevice(clientId, "xiaomi");
            // The result is handled on the main thread; a failure is only logged and nothing is
            // retried.
            TodayRestClient.getInstance().provideTodayApi().pushRegister(pushDevice)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                                MainApp.PREF_UTIL.putString("push_client_id", clientId);
                                LogUtil.d(TAG, "xiaomi push register success: " + clientId);
                            },
                            e -> LogUtil.e(TAG, "xiaomi push  register", e));
        }
    }
}
