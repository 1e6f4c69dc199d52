// Stand-in for the iFlytek speech SDK: an understanding result, a JSON string.
// Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

public class UnderstanderResult {

    private final String resultString;

    public UnderstanderResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
