/*
 * Feed list reply with action and error text. data starts empty rather than null.
 */
package com.lanvaza.client.response;

import com.lanvaza.client.model.Feed;

import java.util.ArrayList;
import java.util.List;

public class FeedData {
    public String action;
    public String error;
    public List<Feed> data = new ArrayList<>();
}
