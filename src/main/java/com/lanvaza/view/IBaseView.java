/*
 * Callbacks for views that toggle a progress dialog and show a message by id.
 */
package com.lanvaza.view;

public interface IBaseView {

    public void showProgressDialog(boolean show);

    public void showMessage(int messageId);

}
