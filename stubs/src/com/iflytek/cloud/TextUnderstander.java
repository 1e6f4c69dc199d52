// Stand-in for the iFlytek text understanding SDK. There is no cloud service here: the text is
// understood by ScheduleParser. Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * {@link #understandText} answers on the main thread: onResult with the understood text, or
 * onError with {@link #ERROR_NO_TEXT} when the text is null or blank.
 */
public class TextUnderstander {

    public static final int SUCCESS = 0;
    /** There is no text to understand. */
    public static final int ERROR_NO_TEXT = 20101;
    /** A request is already running. */
    public static final int ERROR_BUSY = 20102;
    /** The understander has been destroyed. */
    public static final int ERROR_DESTROYED = 20103;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Object request;
    private boolean destroyed;

    private TextUnderstander() {
    }

    public static TextUnderstander createTextUnderstander(Context context, final InitListener listener) {
        if (listener != null) {
            MAIN_HANDLER.post(() -> listener.onInit(SUCCESS));
        }
        return new TextUnderstander();
    }

    public synchronized int understandText(final String text, final TextUnderstanderListener listener) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        if (request != null) {
            return ERROR_BUSY;
        }
        final Object current = new Object();
        request = current;
        MAIN_HANDLER.post(() -> {
            if (!finish(current)) {
                // Cancelled before the answer came.
                return;
            }
            if (text == null || text.trim().isEmpty()) {
                listener.onError(new SpeechError(ERROR_NO_TEXT, "no text"));
            } else {
                listener.onResult(new UnderstanderResult(ScheduleParser.understand(text)));
            }
        });
        return SUCCESS;
    }

    public synchronized boolean isUnderstanding() {
        return request != null;
    }

    /**
     * Drops the running request; its listener is not called.
     */
    public synchronized void cancel() {
        request = null;
    }

    public synchronized boolean destroy() {
        request = null;
        destroyed = true;
        return true;
    }

    /**
     * Ends the request if it is still the running one, and says whether it was.
     */
    private synchronized boolean finish(Object current) {
        if (request != current) {
            return false;
        }
        request = null;
        return true;
    }
}
