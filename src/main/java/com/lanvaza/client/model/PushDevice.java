/*
 * Holds a push token and the push channel name it belongs to.
 */
package com.lanvaza.client.model;

public class PushDevice {

    public static final String PUSH_TYPE_XIAOMI = "xiaomi";
    public static final String PUSH_TYPE_BAIDU = "android";

    public String devicetoken;
    public String source;

    /**
     * A token given without a type is tagged with PUSH_TYPE_BAIDU, whose value is "android".
     */
    public PushDevice(String token) {
        source = PUSH_TYPE_BAIDU;
        devicetoken = token;
    }

    public PushDevice(String token, String pushType) {
        devicetoken = token;
        source = pushType;
    }
}
