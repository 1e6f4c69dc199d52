// Stand-in for the iFlytek speech SDK: callbacks of a speech understanding session.
// Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SpeechUnderstanderListener {

    void onVolumeChanged(int volume);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(UnderstanderResult result);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
