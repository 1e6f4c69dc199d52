/*
 * One reminder entry. minutes holds a REMINDER_* value from Card, and Card always sets method to
 * METHOD_POPUP.
 */
package com.lanvaza.client.model;

import java.io.Serializable;

public class Reminder implements Serializable {
    public static final String METHOD_POPUP = "popup";
    public String method;
    public int minutes;

    public Reminder() {
    }

    public Reminder(String method, int minutes) {
        this.method = method;
        this.minutes = minutes;
    }
}
