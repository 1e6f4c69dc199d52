/*
 * Home screen callback that receives the count of unread notifications.
 */
package com.lanvaza.view;

public interface IHomeView {

    public void showUnreadNotification(int count);

}
