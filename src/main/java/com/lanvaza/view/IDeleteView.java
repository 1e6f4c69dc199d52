/*
 * Adds closing the view to the base progress and message callbacks.
 */
package com.lanvaza.view;

public interface IDeleteView extends IBaseView {

    public void closeView();

}
