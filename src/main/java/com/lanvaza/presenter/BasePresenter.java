/*
 * Gives every presenter subclass a TodayApi taken from the TodayRestClient singleton when the
 * object is constructed.
 */
package com.lanvaza.presenter;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.service.TodayApi;

public class BasePresenter {

    protected TodayApi todayApi;

    {
        todayApi = TodayRestClient.getInstance().provideTodayApi();
    }

}
