/*
 * Represents a REST-layer failure as either a free-text reason or a numeric code with an optional
 * underlying cause, and maps the two known codes to string resources for display.
 */
package com.lanvaza.client;

import com.lanvaza.today.R;

public class TodayNetworkException extends Throwable {

    public static final int ERROR_NETWORK = 900;
    public static final int ERROR_EMAIL_EXISTED = 209;
    private String errorReason;
    private int errorCode;
    private Throwable reason;

    public TodayNetworkException(String reason) {
        this.errorReason = reason;
    }

    public TodayNetworkException(int errorCode) {
        this.errorCode = errorCode;
    }

    public TodayNetworkException(int errorCode, Throwable reason) {
        this.errorCode = errorCode;
        this.reason = reason;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns 0 for any code other than 900 or 209. That covers the 404 code and the text-only
     * constructor, whose errorCode stays 0.
     */
    public int getErrorReasonResId() {
        int resId = 0;
        switch (errorCode) {
            case ERROR_NETWORK:
                resId = R.string.msg_network_error;
                break;
            case ERROR_EMAIL_EXISTED:
                resId = R.string.msg_email_existed;
                break;
        }
        return resId;
    }

    public Throwable getReason() {
        return reason;
    }
}
