/*
 * Screen view that shows an unread notification count and saves user info.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.User;

public interface IListScreenView {
    void showUnreadNotification(int unReadNumber);

    void saveUserInfo(User user);
}
