/*
 * Single callback handing the view a new URL string to show.
 */
package com.lanvaza.view;

public interface IUploadView{

    public void showNewUrl(String url);

}
