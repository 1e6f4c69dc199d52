/*
 * Pocket-referred source holding the saved link, its titles and an optional image.
 */
package com.lanvaza.client.model;

import java.io.Serializable;

public class Pocket extends Source {

    public String given_url;
    public String given_title;
    public String resolved_title;
    public Image image;

    public class Image implements Serializable {
        public String src;
    }
}
