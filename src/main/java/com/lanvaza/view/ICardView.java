/*
 * Card view contract: supplies its data and receives progress, success, delete, return and error
 * callbacks.
 */
package com.lanvaza.view;

public interface ICardView <T> {

    public T getData();

    public void showProgress();

    public void onSuccess(T t);

    public void onDeleteSuccess();

    public void onReturn(T t);

    public void onError(int error);

}
