// Stand-in for the iFlytek speech SDK: callbacks of a text understanding request.
// Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

public interface TextUnderstanderListener {

    void onResult(UnderstanderResult result);

    void onError(SpeechError error);
}
