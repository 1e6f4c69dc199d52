/*
 * Sign-up screen contract: supplies the User, shows progress or error ids, finishes sign-up.
 */
package com.lanvaza.view;

import com.lanvaza.client.model.User;

public interface ISignUpView {

    public void showProgressDialog();

    public void finishSignup();

    public User getUser();

    public void showErrorMsg(int id);

}
