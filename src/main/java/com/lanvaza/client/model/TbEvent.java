/*
 * Source payload for tbevent-referred cards, carrying only an id.
 */
package com.lanvaza.client.model;

public class TbEvent extends Source {
    public String _id;
}
