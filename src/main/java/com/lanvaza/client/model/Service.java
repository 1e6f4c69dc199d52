package com.lanvaza.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable record of a named service. It holds its own list of calendars and an active flag.
 */
public class Service implements Serializable {
    public static final String SERVICE_TODAY = "today";
    public static final String SERVICE_LANVAZA = "lanvaza";
    public static final String SERVICE_GITHUB = "github";
    public static final String SERVICE_EVERNOTE = "evernote";

    public String _id;
    public String name;
    public List<TodayCalendar> calendars = new ArrayList<TodayCalendar>();
    public boolean isActive;
}
