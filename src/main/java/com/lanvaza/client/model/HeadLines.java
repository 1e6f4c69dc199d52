/*
 * Article-feed source. Card fills content from a bare JSON array when refer is feed and type is
 * articles, and leaves image_link unset in that path.
 */
package com.lanvaza.client.model;

import java.io.Serializable;
import java.util.List;

public class HeadLines extends Source {

    public String image_link;
    public List<Article> content;

    public static class Article implements Serializable {
        public String page_link;
        public String domain;
        public String image_link;
        public String title;
        public String text;
    }
}
