// Stand-in for the iFlytek speech SDK: told when an understander has been set up (0 = ready).
// Not the vendor's library; written from the app's calls only.
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
