package com.lanvaza.today.reciever;

import android.content.Context;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.PushDevice;
import com.lanvaza.today.ContextUtil;
import com.lanvaza.today.MainApp;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.NotificationUtil;
import com.lanvaza.util.StringUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Baidu push receiver. Messages go to the same handler as the Xiaomi ones, and only onBind
 * triggers server registration.
 */
public class PushMessageReceiver extends FrontiaPushMessageReceiver {

    public static final String TAG = "PushMessageReceiver";

    /**
     * @param context 上下文
     * @param message 推送的消息
     * @param customContentString 自定义内容, 为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message, String customContentString) {

        LogUtil.d(TAG, message);

        // These stay empty strings when the JSON is malformed or a key is missing, and the handler
        // is still called.
        String msgContent ="";
        String objId = "";
        String action = "";
        try {
            JSONObject msgObj = new JSONObject(message);
            msgContent = msgObj.optString("description");
            JSONObject customContent = msgObj.optJSONObject("custom_content");
            // custom_content is optional; without it objId and action stay empty.
            if (customContent != null) {
                objId = customContent.optString("_objectId");
                action = customContent.optString("action");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationUtil.handlePushMsg(context, msgContent, objId, action);
    }

    /**
     * 接收通知点击的函数。
     * @param context 上下文
     * @param title 推送的通知的标题
     * @param description 推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param successTags 设置成功的tag
     * @param failTags    设置失败的tag
     * @param requestId   分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags,
        List<String> failTags, String requestId) {

    }

    /**
     * delTags() 的回调函数。
     *
     * @param context 上下文
     * @param errorCode 错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param successTags 成功删除的tag
     * @param failTags 删除失败的tag
     * @param requestId  分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags,
        List<String> failTags, String requestId) {

    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {

    }

    /**
     * 解绑定的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {

    }

    /**
     * 绑定的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示绑定成功；非0表示失败。
     * @param appid     应用id。errorCode非0时为null
     * @param userId    应用user id。errorCode非0时为null
     * @param channelId 应用channel id。errorCode非0时为null
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
        String channelId, String requestId) {
        // userId is stored whenever no id is saved yet, before errorCode is checked.
        if (
                StringUtil.isBlank(MainApp.PREF_UTIL.getString("push_client_id"))
        ) {
            MainApp.PREF_UTIL.putString("push_client_id", userId);
        }
        // Registration needs a successful bind and a logged-in user. The success callback runs on
        // the main thread and overwrites the stored id with userId.
        if (errorCode == 0 && ContextUtil.isLogin()) {
            PushDevice pushDevice = new PushDevice(userId);
            TodayRestClient.getInstance().provideTodayApi().pushRegister(pushDevice)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pushRegisterResult -> {
                                MainApp.PREF_UTIL.putString("push_client_id", userId);
                                LogUtil.d(TAG, "register success");
                            },
                            throwable -> LogUtil.e(TAG, "register", throwable));
        }
    }
}
