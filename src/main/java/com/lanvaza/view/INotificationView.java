/*
 * Adds showing a list of notifications to the base view callbacks.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.Notification;

import java.util.List;

public interface INotificationView extends IBaseView {

    public void showNotification(List<Notification> notifications);

}
