/*
 * Subscription screen callbacks: receives the service list and updated user info, hears of feed
 * subscription changes and service disconnects, and gets errors by id.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.Feed;
import com.lanvaza.client.model.Service;
import com.lanvaza.client.model.User;

import java.util.List;

public interface ISubscriptionView {

    public void setService(List<Service> lstServices);

    public void updateUserInfo(User user);

    public void onSubscribeChanged(Feed feed);

    public void onDisconnectService();

    public void onError(int resID);

}
