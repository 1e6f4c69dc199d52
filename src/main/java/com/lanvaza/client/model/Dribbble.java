/*
 * Image-feed source. Card fills pictures from a bare JSON array when refer is feed and type is
 * images.
 */
package com.lanvaza.client.model;

import java.io.Serializable;
import java.util.List;

public class Dribbble extends Source {

    public List<Picture> pictures;

    public class Picture implements Serializable {
        public String page_link;
        public int width;
        public String teaser_link;
        public String image_link;
        public int height;
    }
}
