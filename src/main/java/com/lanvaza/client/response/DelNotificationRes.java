/*
 * Result flag returned by the notification update and delete calls.
 */
package com.lanvaza.client.response;

public class DelNotificationRes {
    public boolean ok;
}
