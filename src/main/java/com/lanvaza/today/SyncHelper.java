/*
 * Brings the locally stored calendars and cards in line with the server, then sends cards changed
 * offline back to it. startSync checks the connection and requests the user info, and
 * processServices saves the calendar ids it needs. It then drops local calendars the server no
 * longer lists and stores the server's list in their place. processCalendars merges one event
 * request per calendar into a CardObserver, which records a per-calendar sync time and applies
 * each card through syncObject. On completion it reports success, restarts alarms and runs
 * updateOfflineChange. The static IS_SYNC flag is set when a connected sync starts and cleared by
 * an error or by the end of the offline push, and results reach listeners as bus events on the
 * main thread.
 */
package com.lanvaza.today;

import android.content.Context;
import android.content.Intent;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Service;
import com.lanvaza.client.model.TodayCalendar;
import com.lanvaza.client.response.UserResponse;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.data.CalendarDataHelper;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.service.ResetAlarmService;
import com.lanvaza.util.ConnectionUtil;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.PrefUtil;
import com.lanvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class SyncHelper {

    /**
     * Passed to PrefUtil.make to open the store that keeps, under each calendar _id, the time of
     * that calendar's last event sync.
     */
    public static final String PREF_UPDATED_TIME = "pref_updated_time";
    public static final String TAG = "SyncHelper";

    /**
     * Static, so every caller sees one flag; set in startSync and cleared in CardObserver.onError
     * and updateOfflineChange.
     */
    private static AtomicBoolean IS_SYNC = new AtomicBoolean(false);
    private static SyncHelper SYNC_HELPER;
    /**
     * Static but assigned in the constructor, so it is null until the first getInstance call.
     */
    private static PrefUtil PREF_UTIL;
    private CardDataHelper cardDataHelper;
    private CalendarDataHelper calDataHelper;
    private int defaultReminder;
    /**
     * Read and written only through isInit() and setInit(); processCalendars works out its own
     * per-calendar init flag and does not use this field.
     */
    private boolean isInit;

    private TodayApi todayApi;
    private Context context;

    private SyncHelper(Context context) {
        // The application context is kept, so the long-lived singleton holds no reference to an
        // Activity.
        this.context = context.getApplicationContext();
        this.todayApi = TodayRestClient.getInstance().provideTodayApi();
        this.cardDataHelper = new CardDataHelper(this.context);
        this.calDataHelper = new CalendarDataHelper(this.context);
        // Falls back to 15 when the reminder_type preference is unset.
        this.defaultReminder = MainApp.PREF_UTIL.getInt("reminder_type", 15);
        PREF_UTIL = PrefUtil.make(this.context, PREF_UPDATED_TIME);
    }

    /**
     * Lazy singleton with no locking; only the first context is used, and later ones are ignored.
     */
    public static SyncHelper getInstance(Context context) {
        if (SYNC_HELPER == null)
            SYNC_HELPER = new SyncHelper(context);

        return SYNC_HELPER;
    }

    /**
     * Requests started after this call use the newly provided TodayApi; observables already
     * subscribed keep the old one.
     */
    public void refreshApi() {
        todayApi = TodayRestClient.getInstance().provideTodayApi();
    }

    /**
     * IS_SYNC is not checked here, so a second call during a sync starts another full run.
     */
    public void startSync() {
        if (!ConnectionUtil.isConnect(context)) {
            // When offline, only the disconnect event is posted, on the main thread, and IS_SYNC
            // is left as it was.
            Observable.just(null).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            BusProvider.getInstance().post(new NetworkDisconnectEvent());
                        }
                    });
        } else {
            IS_SYNC.set(true);
            BusProvider.getInstance().post(new SyncStartEvent());
            todayApi.getUserInfo().subscribe(new Action1<UserResponse>() {
                @Override
                public void call(UserResponse userInfo) {
                    MainApp.PREF_UTIL.putObject("user", userInfo.user);
                    processServices(userInfo.services);
                }
            }, new Action1<Throwable>() {
                // A failed request ends the sync as a failed event sync does.
                @Override
                public void call(Throwable throwable) {
                    new CardObserver().onError(throwable);
                }
            });

            // The timer is never cancelled, so SyncTimeOutEvent is posted 7000 ms after every
            // connected start, even when SyncCompleteEvent was already posted.
            Observable.timer(7000, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long aLong) {
                            BusProvider.getInstance().post(new SyncTimeOutEvent());
                        }
                    });
        }
    }

    private void processServices(List<Service> services) {
        // Collects every calendar of every service, including services matching neither name, as
        // the server's full calendar list.
        final List<TodayCalendar> calendars = new ArrayList<TodayCalendar>();
        for (Service service : services) {
            // Each calendar of the service named either way stores its id.
            if (Service.SERVICE_TODAY.equals(service.name)) {
                for (TodayCalendar cal : service.calendars) {
                    if ("task".equals(cal.name)) {
                        MainApp.PREF_UTIL.putString("task_calendar_id", cal._id);
                    } else if ("reminder".equals(cal.name)) {
                        MainApp.PREF_UTIL.putString("reminder_calendar_id", cal._id);
                    }
                }
            } else if (Service.SERVICE_LANVAZA.equals(service.name)) {
                for (TodayCalendar cal : service.calendars) {
                    if ("task".equals(cal.name)) {
                        MainApp.PREF_UTIL.putString("key_tbtask_cal_id", cal._id);
                    } else if ("event".equals(cal.name)) {
                        MainApp.PREF_UTIL.putString("key_tbevent_cal_id", cal._id);
                    }
                }
            }
            calendars.addAll(service.calendars);
        }

        // Emits each stored calendar on an io thread. A calendar not in the server list, compared
        // with TodayCalendar.equals, loses its row, its cards and its sync time.
        Observable.create(new Observable.OnSubscribe<TodayCalendar>() {
            @Override
            public void call(Subscriber<? super TodayCalendar> subscriber) {
                try {
                    List<TodayCalendar> cals = calDataHelper.queryAll();
                    for (TodayCalendar cal : cals) {
                        subscriber.onNext(cal);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Action1<TodayCalendar>() {
                    @Override
                    public void call(TodayCalendar todayCal) {
                        if (!calendars.contains(todayCal)) {
                            calDataHelper.delete(todayCal);
                            cardDataHelper.deleteByCal(todayCal);
                            // With its sync time removed, a calendar that comes back later is
                            // requested again as an initial sync.
                            PREF_UTIL.removeObj(todayCal._id);
                        }
                    }
                }, new Action1<Throwable>() {
                    // On error the completion step below does not run, so the stored calendars are
                    // not replaced and no event sync starts.
                    @Override
                    public void call(Throwable throwable) {

                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Runs after pruning, so deleteByCal still saw the old rows; afterwards
                        // the stored calendars are exactly the server's list.
                        calDataHelper.deleteAll();
                        calDataHelper.bulkInsert(calendars);
                        processCalendars(calendars);
                    }
                });
    }

    private void processCalendars(List<TodayCalendar> calendarList) {
        List<Observable<EventSyncResult>> observables = new ArrayList<Observable<EventSyncResult>>();
        for (TodayCalendar cal : calendarList) {
            String strUpdatedTime = PREF_UTIL.getString(cal._id);
            // A blank sync time means this calendar was never synced, so the request asks for an
            // initial sync with no since-time.
            boolean isInit = StringUtil.isBlank(strUpdatedTime);

            // zipWith pairs the card list with the calendar id; because Observable.just emits
            // once, only the first list from syncEvents is used. For example, calendar "a" with a
            // saved time becomes syncEvents("a", false, time) and then EventSyncResult(cards,
            // "a").
            Observable<EventSyncResult> resultObservable = todayApi.syncEvents(cal._id,
                    isInit, strUpdatedTime).zipWith(Observable.just(cal._id),
                    new Func2<List<Card>, String, EventSyncResult>() {
                        @Override
                        public EventSyncResult call(List<Card> cards, String cid) {
                            return new EventSyncResult(cards, cid);
                        }
                    });
            observables.add(resultObservable);
        }
        // The first calendar request that fails ends the whole merge in onError, and onCompleted
        // runs only after every request completes. An empty calendar list completes at once.
        Observable.merge(observables).subscribe(new CardObserver());
    }

    /**
     * Carries one calendar's card list together with that calendar's id through the merged stream.
     */
    static class EventSyncResult {
        public List<Card> cards;
        public String cid;

        private EventSyncResult(List<Card> cards, String cid) {
            this.cards = cards;
            this.cid = cid;
        }
    }

    /**
     * Decides one server card against the stored copy. A new card that is not deleted is collected
     * for batch insertion, a server deletion removes the local copy, and a server deletion with no
     * local copy is ignored. An existing card is overwritten when either updatedAt is null or the
     * server's is later, as when the server says 10:05 and the local copy says 10:00, unless the
     * local card is waiting to be deleted.
     */
    private void syncObject(Card serverObj, List<Card> newCards) {
        if (serverObj == null) {
            return;
        }
        Card localObj = cardDataHelper.query(serverObj._id);
        if (localObj == null &&
                !Boolean.TRUE.equals(serverObj.isDeleted)) {
            newCards.add(serverObj);
        } else if (localObj != null) {
            if (Boolean.TRUE.equals(serverObj.isDeleted)) {
                cardDataHelper.delete(localObj);
            } else {
                if (serverObj.updatedAt == null ||
                        localObj.updatedAt == null ||
                        serverObj.updatedAt.compareTo(localObj.updatedAt) > 0) {
                    // server time and local time may differ
                    // keep local cards that are pending deletion
                    if (localObj.syncStatus != Card.STATUS_DELETED)
                        cardDataHelper.update(serverObj);
                }
            }
        }
    }

    /**
     * Also used directly in startSync, so a failed user request reports failure in the same way as
     * a failed event request.
     */
    class CardObserver implements Observer<EventSyncResult> {

        private CardObserver() {
        }

        @Override
        public void onCompleted() {
            Observable.just(null).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            BusProvider.getInstance().post(new SyncCompleteEvent(true));
                        }
                    });
            // Listeners are told of the data change only once all calendars have been applied.
            cardDataHelper.notifyChange();
            // Alarm reset runs unless the reminder_event preference is false; it defaults to true.
            if (MainApp.PREF_UTIL.getBoolean("reminder_event", true)) {
                Intent resetAlarmIntent = new Intent(context, ResetAlarmService.class);
                context.startService(resetAlarmIntent);
            }
            // updateOfflineChange clears IS_SYNC when it ends, or at once when the device is
            // offline here.
            updateOfflineChange();
        }

        @Override
        public void onError(Throwable e) {
            LogUtil.e(TAG, "Sync failed", e);
            Observable.just(null).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            BusProvider.getInstance().post(new SyncCompleteEvent(false));
                        }
                    });
            IS_SYNC.set(false);
        }

        @Override
        public void onNext(EventSyncResult eventSyncResult) {
            List<Card> cards = eventSyncResult.cards;
            String cid = eventSyncResult.cid;
            // The saved time is the device's clock when the result arrives, not a time from the
            // server. It is stored before the cards are applied, and the next request asks for
            // changes since then.
            String strNow = DateUtil.formatISO8601(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            PREF_UTIL.putString(cid, strNow);
            // An empty list still updates the calendar's sync time.
            if (!cards.isEmpty()) {
                List<Card> newCards = new ArrayList<Card>();
                for (Card card : cards) {
                    syncObject(card, newCards);
                }
                // New cards are inserted in one batch after the loop, so each query in syncObject
                // sees only cards stored before this response.
                cardDataHelper.bulkInsert(newCards);
            }
        }
    }

    /**
     * Reads the shared static flag, so it is true for every caller while any sync is running.
     */
    public boolean isSyncing() {
        return IS_SYNC.get();
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    // push offline changes to the server

    private void updateOfflineChange() {
        // When offline there is nothing to send, so the flag is cleared at once and the sync ends
        // here.
        if (ConnectionUtil.isConnect(context)) {
            Observable.create(new Observable.OnSubscribe<Card>() {
                @Override
                public void call(Subscriber<? super Card> subscriber) {
                    try {
                        // Cards whose syncStatus records a local change not yet sent to the
                        // server.
                        List<Card> cards = cardDataHelper.queryOfflineChange();
                        for (Card c : cards) {
                            subscriber.onNext(c);
                        }
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
            }).map(new Func1<Card, Card>() {
                @Override
                public Card call(Card card) {
                    // Each case only starts its request, and map returns null, so the stream can
                    // complete and clear IS_SYNC before the server answers. Cards with any other
                    // status are passed over.
                    switch (card.syncStatus) {
                        case Card.STATUS_MODIFIED:
                            updateObjWithServer(card);
                            break;
                        case Card.STATUS_CREATED:
                            createObjInServer(card);
                            break;
                        case Card.STATUS_DELETED:
                            deleteObjInServer(card);
                            break;
                    }
                    return null;
                }
            }).subscribeOn(Schedulers.io()).subscribe(new Action1<Card>() {
                @Override
                public void call(Card card) {

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    IS_SYNC.set(false);
                }
            }, new Action0() {
                @Override
                public void call() {
                    IS_SYNC.set(false);
                }
            });
        } else {
            IS_SYNC.set(false);
        }
    }

    private void deleteObjInServer(Card card) {
        // The row deleted locally is the card the server returns, not the one sent.
        todayApi.deleteEvent(card._cid, card._id).subscribe(new Action1<Card>() {
            @Override
            public void call(Card result) {
                if (result != null) {
                    cardDataHelper.delete(result);
                }
            }
        }, new Action1<Throwable>() {
            // The card keeps its status, so a later sync sends the deletion again.
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    private void updateObjWithServer(final Card card) {
        Observable.create(new Observable.OnSubscribe<Card>() {
            @Override
            public void call(Subscriber<? super Card> subscriber) {
                try {
                    // A blocking call on the io thread. When it throws, the exception is logged
                    // and the subscriber neither completes nor errors.
                    Card response = todayApi.updateEventSync(card._cid, card._id, card);
                    if (response != null)
                        subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    LogUtil.e(TAG, "updateObjWithServer", e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card result) {
                        if (result != null) {
                            // The local card, not the server response, is marked synced and
                            // stored, so fields changed by the server are not saved here.
                            card.syncStatus = Card.STATUS_SYNCED;
                            cardDataHelper.update(card);
                        }
                    }
                });
    }

    private void createObjInServer(final Card card) {
        // The local id is kept, and _id is cleared before sending so that the server assigns the
        // id.
        final String originId = card._id;
        card._id = null;
        todayApi.createEvent(card._cid, card).subscribe(new Action1<Card>() {
            @Override
            public void call(Card result) {
                if (result != null) {
                    // The row stored under the local id is replaced by the server's card, which
                    // keeps the local id in tempId and the local card's refer value.
                    result.tempId = originId;
                    result.refer = card.refer;
                    cardDataHelper.replace(originId, result);
                    // The lists showing the card under its local id load it again.
                    cardDataHelper.notifyChange();
                }
            }
        }, new Action1<Throwable>() {
            // The stored card keeps its local id and status, so a later sync creates it again.
            @Override
            public void call(Throwable throwable) {
            }
        });
    }

    /**
     * isSuccess is false when the user request or any calendar's event sync failed.
     */
    public static class SyncCompleteEvent {
        public boolean isSuccess;

        public SyncCompleteEvent(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }

    /**
     * Posted on the main thread when startSync finds no connection.
     */
    public static class NetworkDisconnectEvent {
    }

    /**
     * Posted before the user request is sent, right after IS_SYNC is set.
     */
    public static class SyncStartEvent {
    }

    /**
     * Posted 7000 ms after each connected startSync, whatever state the sync is in.
     */
    public static class SyncTimeOutEvent {
    }
}
