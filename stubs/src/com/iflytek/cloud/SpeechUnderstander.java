// Stand-in for the iFlytek speech understanding SDK. There is no microphone or cloud service here:
// what "was spoken" is the text given to setSpokenText (by a test or the start runner), and it is
// understood by ScheduleParser. Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A session started by {@link #startUnderstanding} calls, on the main thread, onBeginOfSpeech,
 * then onEndOfSpeech and onResult with the understood spoken text; with no spoken text set it
 * calls onBeginOfSpeech and then onError with {@link #ERROR_NO_SPEECH}. The spoken text stays set
 * for later sessions until it is changed.
 */
public class SpeechUnderstander {

    public static final int SUCCESS = 0;
    /** Nothing was spoken: no spoken text is set. */
    public static final int ERROR_NO_SPEECH = 20001;
    /** A session is already running. */
    public static final int ERROR_BUSY = 20002;
    /** The understander has been destroyed. */
    public static final int ERROR_DESTROYED = 20003;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static volatile String spokenText;

    private Object session;
    private boolean destroyed;

    private SpeechUnderstander() {
    }

    /**
     * The text that the next sessions hear; null or blank means silence.
     */
    public static void setSpokenText(String text) {
        spokenText = text;
    }

    public static SpeechUnderstander createUnderstander(Context context, final InitListener listener) {
        if (listener != null) {
            MAIN_HANDLER.post(() -> listener.onInit(SUCCESS));
        }
        return new SpeechUnderstander();
    }

    /**
     * Audio settings (language, end points, punctuation, audio path) have nothing to act on
     * without a microphone, so they are accepted and not used.
     */
    public boolean setParameter(String key, String value) {
        return !destroyed;
    }

    public synchronized int startUnderstanding(final SpeechUnderstanderListener listener) {
        if (destroyed) {
            return ERROR_DESTROYED;
        }
        if (session != null) {
            return ERROR_BUSY;
        }
        final Object current = new Object();
        session = current;
        final String text = spokenText;

        // onVolumeChanged and onEvent are never called here, unlike the iFlytek SDK, which reports
        // the volume while it records.
        post(current, listener::onBeginOfSpeech);
        if (text == null || text.trim().isEmpty()) {
            post(current, () -> {
                finish(current);
                listener.onError(new SpeechError(ERROR_NO_SPEECH, "no speech"));
            });
        } else {
            post(current, listener::onEndOfSpeech);
            post(current, () -> {
                finish(current);
                listener.onResult(new UnderstanderResult(ScheduleParser.understand(text)));
            });
        }
        return SUCCESS;
    }

    /**
     * Stops listening; what was spoken is already complete, so the session goes on to its result.
     */
    public void stopUnderstanding() {
    }

    /**
     * Ends the session; none of its callbacks still to come are called.
     */
    public synchronized void cancel() {
        session = null;
    }

    public synchronized boolean isUnderstanding() {
        return session != null;
    }

    public synchronized boolean destroy() {
        session = null;
        destroyed = true;
        return true;
    }

    private void post(final Object current, final Runnable callback) {
        MAIN_HANDLER.post(() -> {
            if (isCurrent(current)) {
                callback.run();
            }
        });
    }

    private synchronized boolean isCurrent(Object current) {
        return session == current;
    }

    private synchronized void finish(Object current) {
        if (session == current) {
            session = null;
        }
    }
}
