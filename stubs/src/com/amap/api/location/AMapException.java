// Stand-in for the AMap (Gaode) location SDK: the error status carried by a location fix.
// Not the vendor's library; written from the app's calls only.
package com.amap.api.location;

/**
 * Error status of an {@link AMapLocation}; 0 means the fix succeeded.
 */
public class AMapException {

    private final int errorCode;

    public AMapException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
