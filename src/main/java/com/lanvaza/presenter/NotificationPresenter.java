/*
 * Keeps a local notification store in step with the server and feeds its contents to the view.
 * Each write action sends a request through todayApi and, separately, applies the same change to
 * the local store on an io thread, then calls notifyChange on the main thread. The two paths run
 * independently, so the local change stands whatever the server replies. Reads query the store on
 * an io thread and hand the list to view.showNotification on the main thread, while
 * fetchFromRemote replaces the whole local store with the server's list.
 */
package com.lanvaza.presenter;

import com.lanvaza.client.model.Notification;
import com.lanvaza.data.NotificationDataHelper;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.LogUtil;
import com.lanvaza.view.INotificationView;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationPresenter extends BasePresenter{
    public static final String TAG = NotificationPresenter.class.getSimpleName();
    private INotificationView view;
    private NotificationDataHelper dataHelper;

    public NotificationPresenter(INotificationView view) {
        this.view = view;
        // Built on MainApp.CONTEXT rather than on the view, and shared by every method below.
        dataHelper = new NotificationDataHelper(MainApp.CONTEXT);
    }

    /**
     * 从服务器获取最新信息,同时更新到本地
     */
    public void fetchFromRemote() {
        // No scheduler is set here, so this callback runs on whichever thread the todayApi
        // observable emits on. A failed request is only logged and leaves the local rows as they
        // were.
        todayApi.getNotifications()
                .subscribe(notifications -> {
                    // The table is cleared before the insert so rows the server no longer returns
                    // disappear; notifyChange then lets observers of the store reload.
                    dataHelper.deleteAll();
                    dataHelper.bulkInsert(notifications);
                    dataHelper.notifyChange();
                }, e -> {
                    LogUtil.e(TAG, "get notifications error", e);
                });
    }

    /**
     * 从数据库获取信息,并更新view
     */
    public void queryFromDb() {
        // Observable.create produces untyped items, hence the cast back to List<Notification> when
        // the result reaches the view on the main thread.
        Observable.create(subscriber -> {
            try {
                List<Notification> notifications = dataHelper.queryAll();
                subscriber.onNext(notifications);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((notifications)-> view.showNotification((List<Notification>) notifications), e-> {
                    LogUtil.e(TAG, "query from db error", e);
                });
    }

    /**
     * 从数据库获取信息,并更新view
     */
    public void queryUnreadFromDb() {
        // Same pipeline as queryFromDb, but only the rows returned by queryUnread reach the view.
        Observable.create(subscriber -> {
            try {
                List<Notification> notifications = dataHelper.queryUnread();
                subscriber.onNext(notifications);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((notifications)-> view.showNotification((List<Notification>) notifications), e-> {
                    LogUtil.e(TAG, "query unread from db error", e);
                });
    }

    public void readNotification(Notification notification) {
        // Success of the server call is ignored; only a failure reaches the user, as a network
        // error message shown on the main thread.
        todayApi.readNotification(notification._id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {

                }, e -> {
                    view.showMessage(R.string.msg_network_error);
                    LogUtil.e(TAG, "read notification", e);
                });

        // Runs independently of the request above. The passed object itself is flagged read and
        // then saved, so the caller's instance changes too, even if the server call fails.
        Observable.create(subscriber -> {
            try {
                notification.isRead = true;
                dataHelper.update(notification);
                subscriber.onNext(null);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    dataHelper.notifyChange();
                }, e-> {
                    LogUtil.e(TAG, "read notification error", e);
                });
    }

    public void readAllNotifications() {
        // The dialog is closed by the local update's callbacks, on success and on error alike, not
        // by the server reply.
        view.showProgressDialog(true);
        todayApi.readAllNotifications()
                .subscribe(res -> {

                }, e -> {
                    LogUtil.e(TAG, "read all error", e);
                });

        // Marks unread rows one at a time; an exception partway leaves the earlier rows already
        // updated and goes to the error callback, which still closes the dialog.
        Observable.create(subscriber -> {
            try {
                List<Notification> unreads = dataHelper.queryUnread();
                for (Notification notification : unreads) {
                    notification.isRead = true;
                    dataHelper.update(notification);
                }
                subscriber.onNext(null);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((obj)-> {
                    dataHelper.notifyChange();
                    view.showProgressDialog(false);
                }, e-> {
                    view.showProgressDialog(false);
                    LogUtil.e(TAG, "read all in db error", e);
                });
    }

    public void clearAllNotifications() {
        view.showProgressDialog(true);
        // A failed remote delete is only logged; the local store is emptied regardless.
        todayApi.deleteAllNotifications()
                .subscribe(res -> {

                }, e -> {
                    LogUtil.e(TAG, "clear all error", e);
                });

        Observable.create(subscriber -> {
            try {
                dataHelper.deleteAll();
                subscriber.onNext(null);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((obj)-> {
                    dataHelper.notifyChange();
                    view.showProgressDialog(false);
                }, e-> {
                    view.showProgressDialog(false);
                    LogUtil.e(TAG, "read all in db error", e);
                });
    }

    public void deleteNotification(Notification notification) {
        // As with clearing, the local row is removed whether or not the server delete succeeds,
        // and observers are told through notifyChange once the row is gone.
        todayApi.deleteNotification(notification._id)
                .subscribe(res -> {

                }, e -> {
                    LogUtil.e(TAG, "delete remote error", e);
                });

        Observable.create(subscriber -> {
            try {
                dataHelper.delete(notification);
                subscriber.onNext(null);
            } catch (Exception e) {
                subscriber.onError(e);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((obj)-> {
                    dataHelper.notifyChange();
                }, e-> {
                    LogUtil.e(TAG, "delete in db error", e);
                });
    }
}
