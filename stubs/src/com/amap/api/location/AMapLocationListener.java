// Stand-in for the AMap (Gaode) location SDK: the listener that receives location fixes.
// Not the vendor's library; written from the app's calls only.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation aMapLocation);
}
