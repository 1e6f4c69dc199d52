/*
 * Loads services for a subscription screen and disconnects one on request, handing results to
 * ISubscriptionView on the main thread. loadBundledService merges the user's own service states
 * into the full service list. removeService waits briefly, then calls the API.
 */
package com.lanvaza.presenter;

import com.lanvaza.client.TodayNetworkException;
import com.lanvaza.client.model.Service;
import com.lanvaza.today.R;
import com.lanvaza.view.ISubscriptionView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FeedPresenter extends BasePresenter {

    private ISubscriptionView mView;

    public FeedPresenter(ISubscriptionView view){
        this.mView = view;
    }

    public void loadBundledService(){

        Observable<List<Service>> userServiceStream = todayApi.getUserInfo().map(userRes -> userRes.services);
        Observable<List<Service>> allServiceStream = todayApi.getService();
        // zip waits for both responses before merging. Each user service copies its isActive onto
        // the catalog entry with the same _id. For example, user {A active} and catalog {A, B}
        // give A active while B keeps its own value.
        Observable.zip(userServiceStream, allServiceStream, (List<Service> userServices, List<Service> allServices) -> {
            for (Service userService : userServices)
                for (Service relService : allServices)
                    if (userService._id.equals(relService._id)) {
                        relService.isActive = userService.isActive;
                        break;
                    }
            return allServices;
        })
        .observeOn(AndroidSchedulers.mainThread())
        .filter(relServices -> relServices != null)
        .subscribe(
            relServices -> mView.setService(relServices),
            error -> {
                // Only TodayNetworkException reaches the view; any other error is dropped without
                // notice.
                if (error instanceof TodayNetworkException)
                    mView.onError(((TodayNetworkException) error).getErrorReasonResId());
            }
        );
    }

    /**
     * 断开服务
     *
     * @param serviceId
     */
    public void removeService(String serviceId) {
        // delaySubscription holds back the request itself by 1300 ms on the computation scheduler.
        // Any failure shows the generic msg_error string.
        todayApi.removeService(serviceId)
                .delaySubscription(1300, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        service -> mView.onDisconnectService(),
                        error -> mView.onError(R.string.msg_error));
    }

}
