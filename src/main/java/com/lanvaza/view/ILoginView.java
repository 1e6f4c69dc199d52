/*
 * Login screen contract: supplies the User, shows progress or error ids, finishes login.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.User;

public interface ILoginView {

    public void showProgressDialog();

    public void finishLogin();

    public User getUser();

    public void showErrorMsg(int id);
}
