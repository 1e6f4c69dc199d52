/*
 * Calendar source whose start and end hold raw dateTime strings.
 */
package com.lanvaza.client.model;

public class GoogleCal extends Source {
    public Time start;
    public Time end;

    public static class Time {
        public String dateTime;
    }
}
