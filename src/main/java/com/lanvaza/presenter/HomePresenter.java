package com.lanvaza.presenter;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.Gson;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Weather;
import com.lanvaza.client.model.convert.GsonProvider;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.data.NotificationDataHelper;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.service.ResetAlarmService;
import com.lanvaza.util.LogUtil;
import com.lanvaza.view.IHomeView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomePresenter extends BasePresenter {
    public static final String TAG = HomePresenter.class.getSimpleName();
    private IHomeView view;
    private CardDataHelper cardDataHelper;
    private NotificationDataHelper notificationDataHelper;
    private LocationManagerProxy locationManagerProxy;
    private Gson gson = GsonProvider.getInstance();

    private AMapLocationListener mLocListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Failed fixes are skipped. The first good one is enough for the weather, so updates
            // stop there.
            if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
                locationManagerProxy.removeUpdates(this);
                fetchWeather(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onLocationChanged(Location location) {
        }
    };

    public HomePresenter(IHomeView view) {
        this.view = view;
        cardDataHelper = new CardDataHelper(MainApp.CONTEXT);
        notificationDataHelper = new NotificationDataHelper(MainApp.CONTEXT);
    }

    /**
     * Gets the weather at the current location and stores it under "weather_data", where the
     * day list reads it when it loads.
     */
    public void getWeather() {
        locationManagerProxy = LocationManagerProxy.getInstance(MainApp.CONTEXT);
        // Same request as LocationPresenter: network fixes only.
        locationManagerProxy.setGpsEnable(false);
        locationManagerProxy.requestLocationData("lbs", DateUtils.MINUTE_IN_MILLIS, 15, mLocListener);
    }

    private void fetchWeather(double latitude, double longitude) {
        // The API hands back untyped JSON; it has the fields of Weather.
        todayApi.getWeather(String.valueOf(latitude), String.valueOf(longitude))
                .subscribeOn(Schedulers.io())
                .map(res -> gson.fromJson(gson.toJsonTree(res), Weather.class))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(weather -> {
                    if (weather != null) {
                        MainApp.PREF_UTIL.putObject("weather_data", weather);
                        // A change notice on the cards makes the day list reload, and with it
                        // the weather card.
                        cardDataHelper.notifyChange();
                    }
                }, e -> {
                    LogUtil.e(TAG, "get weather error", e);
                });
    }

    public void queryUnreadNotificationCount() {
        Observable.create((Observable.OnSubscribe<Integer>) subscriber -> {
            try {
                subscriber.onNext(notificationDataHelper.queryUnreadCount());
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> view.showUnreadNotification(count), e -> {
                    LogUtil.e(TAG, "query unread count error", e);
                });
    }

    /**
     * TodayApi has no spider call, so nothing is sent.
     */
    public void sendSpiderRequest(String userId) {
    }

    /**
     * Puts back a card that CardPresenter deleted or declined locally. An unsynced card (status 2)
     * had its row removed, so it is inserted again, still to be created on the server. Any other
     * card was only marked deleted (status 3), and is saved as synced (0), the status HomeActivity
     * gives its own copy right after this call. A copy is written, because the caller changes the
     * card once this returns.
     */
    public void undoDelete(Card card) {
        final boolean rowRemoved = card.syncStatus == Card.STATUS_CREATED;
        final Card restored = new Card(card);
        restored.syncStatus = rowRemoved ? Card.STATUS_CREATED : Card.STATUS_SYNCED;
        Observable.create((Observable.OnSubscribe<Card>) subscriber -> {
            try {
                if (rowRemoved) {
                    cardDataHelper.insert(restored);
                } else {
                    cardDataHelper.update(restored);
                }
                subscriber.onNext(restored);
                subscriber.onCompleted();
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(c -> {
                    cardDataHelper.notifyChange();
                    updateAlarms(c);
                }, e -> {
                    LogUtil.e(TAG, "undo delete error", e);
                });
    }

    /**
     * Deletes a card marked deleted (status 3) on the server, then its local row. If the request
     * fails, the row stays at 3 and the next sync deletes it on the server.
     */
    public void deleteCardOnServer(final Card card) {
        todayApi.deleteEvent(card._cid, card._id)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> cardDataHelper.delete(card), e -> {
                    LogUtil.e(TAG, "delete card on server error", e);
                });
    }

    private void updateAlarms(Card card) {
        Intent resetAlarmIntent = new Intent(MainApp.CONTEXT, ResetAlarmService.class);
        // Task cards reset alarms of type 2; all other cards use type 1.
        int type = "task".equals(card.refer) || "tbtask".equals(card.refer) ? 2 : 1;
        resetAlarmIntent.putExtra("alarm_type", type);
        MainApp.CONTEXT.startService(resetAlarmIntent);
    }
}
