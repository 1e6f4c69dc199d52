// Stand-in for the AMap (Gaode) location SDK's location manager. There is no location service
// here: the fix is whatever was last given to setLocation (by a test or the start runner).
// Not the vendor's library; written from the app's calls only.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the fix set through {@link #setLocation} to the listeners registered with
 * {@link #requestLocationData}, on the main thread: once when a listener registers (if a fix is
 * set) and again each time a new fix is set, until the listener is removed. With no fix set,
 * nothing is delivered.
 */
public class LocationManagerProxy {

    /** Network (cell/Wi-Fi) location provider. */
    public static final String PROVIDER_LBS = "lbs";

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static LocationManagerProxy instance;
    private static AMapLocation currentLocation;

    private final List<AMapLocationListener> listeners = new ArrayList<>();

    private LocationManagerProxy() {
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy();
        }
        return instance;
    }

    /**
     * Sets the current fix and delivers it to every registered listener; null means no fix, and
     * nothing is delivered.
     */
    public static synchronized void setLocation(AMapLocation location) {
        currentLocation = location;
        if (location != null && instance != null) {
            for (AMapLocationListener listener : instance.listeners) {
                instance.deliver(listener, location);
            }
        }
    }

    /**
     * There is no GPS here, so there is nothing to switch; fixes come from setLocation either way.
     */
    public void setGpsEnable(boolean enable) {
    }

    /**
     * Registers the listener for fixes; the interval and distance do not apply, as fixes arrive
     * only when one is set.
     */
    public void requestLocationData(String provider, long minTime, float minDistance,
                                    AMapLocationListener listener) {
        synchronized (LocationManagerProxy.class) {
            if (listener == null || listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            if (currentLocation != null) {
                deliver(listener, currentLocation);
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        synchronized (LocationManagerProxy.class) {
            listeners.remove(listener);
        }
    }

    /**
     * Drops every listener; the next getInstance gives a fresh manager.
     */
    public void destroy() {
        synchronized (LocationManagerProxy.class) {
            listeners.clear();
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void deliver(final AMapLocationListener listener, final AMapLocation location) {
        MAIN_HANDLER.post(() -> {
            boolean registered;
            synchronized (LocationManagerProxy.class) {
                registered = listeners.contains(listener);
            }
            // A listener removed before the post runs gets nothing.
            if (registered) {
                listener.onLocationChanged(location);
            }
        });
    }
}
