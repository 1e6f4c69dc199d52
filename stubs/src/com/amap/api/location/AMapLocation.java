// Stand-in for the AMap (Gaode) location SDK: a location fix with address and city code.
// Not the vendor's library; written from the app's calls only.
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix as handed out by {@link LocationManagerProxy}. A fix built from an address and
 * city code is a successful one (error code 0); a fix built from an error code carries no place.
 */
public class AMapLocation extends Location {

    /** Error code of a fix that has a place. */
    public static final int ERROR_NONE = 0;

    private final String address;
    private final String cityCode;
    private final AMapException exception;

    public AMapLocation(String address, String cityCode) {
        super(LocationManagerProxy.PROVIDER_LBS);
        this.address = address;
        this.cityCode = cityCode;
        this.exception = new AMapException(ERROR_NONE);
    }

    public AMapLocation(int errorCode) {
        super(LocationManagerProxy.PROVIDER_LBS);
        this.address = null;
        this.cityCode = null;
        this.exception = new AMapException(errorCode);
    }

    public AMapException getAMapException() {
        return exception;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAddress() {
        return address;
    }
}
