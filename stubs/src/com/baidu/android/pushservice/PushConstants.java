// Stand-in for the Baidu cloud push SDK: the broadcast actions and extras with which the push
// stand-in reaches the app's FrontiaPushMessageReceiver subclass, and the login type.
// Not the vendor's library; the action and extra names are this stand-in's own.
package com.baidu.android.pushservice;

public class PushConstants {

    /** Login type for PushManager.startWork: the third argument is the app's API key. */
    public static final int LOGIN_TYPE_API_KEY = 0;

    /**
     * Result of a bind or unbind: EXTRA_METHOD, EXTRA_ERROR_CODE, EXTRA_REQUEST_ID, and after a
     * successful bind EXTRA_APP_ID, EXTRA_USER_ID, EXTRA_CHANNEL_ID.
     */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    /** A message pushed to the app: EXTRA_PUSH_MESSAGE, EXTRA_CUSTOM_CONTENT. */
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    /** A push notification was tapped: EXTRA_TITLE, EXTRA_DESCRIPTION, EXTRA_CUSTOM_CONTENT. */
    public static final String ACTION_NOTIFICATION_CLICK =
            "com.baidu.android.pushservice.action.notification.CLICK";

    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";

    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_PUSH_MESSAGE = "message_string";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_TITLE = "notification_title";
    public static final String EXTRA_DESCRIPTION = "notification_content";

    /** errorCode of a bind made without an API key. */
    public static final int ERROR_NO_API_KEY = 10001;
}
