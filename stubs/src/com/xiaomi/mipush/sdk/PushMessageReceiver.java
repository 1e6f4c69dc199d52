// Stand-in for the Xiaomi push SDK's receiver base class: turns the broadcasts below into the
// callbacks. Not the vendor's library; the action and extra names are this stand-in's own.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    /** A message pushed to the app; EXTRA_MESSAGE holds a MiPushMessage. */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    /** The outcome of a command; EXTRA_MESSAGE holds a MiPushCommandMessage. */
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String EXTRA_MESSAGE = "mipush_message";

    /**
     * Only these two callbacks are driven here; the SDK's receiver also calls
     * onReceivePassThroughMessage and onNotificationMessageClicked, which this stub lacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Object message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (ACTION_RECEIVE_MESSAGE.equals(action) && message instanceof MiPushMessage) {
            onReceiveMessage(context, (MiPushMessage) message);
        } else if (ACTION_COMMAND_RESULT.equals(action) && message instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) message);
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
