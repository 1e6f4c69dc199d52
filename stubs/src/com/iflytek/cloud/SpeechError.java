// Stand-in for the iFlytek speech SDK: an error reported to a listener.
// Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

public class SpeechError {

    /**
     * Neither value can be read back, unlike the SDK's SpeechError, which has getErrorCode.
     */
    private final int errorCode;
    private final String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }
}
