/*
 * Source payload for tbtask-referred cards: an id and a startOnToday flag.
 */
package com.lanvaza.client.model;

public class TbTask extends Source {

    public String _id;
    public boolean startOnToday;
}
