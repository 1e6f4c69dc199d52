/*
 * Serializable record describing one feed and its subscription state. updatedAt and __v are kept
 * as plain strings rather than parsed values.
 */
package com.lanvaza.client.model;

import java.io.Serializable;

public class Feed  implements Serializable{
    public String _id;
    public String _feedId;
    public String type;
    public String logo;
    public String name;
    public String description;
    public String __v;
    public String updatedAt;
    public boolean isActived;
    public boolean subscription;
    public static final String LOGO_POCKET = "logo_pocket";
    public static final String LOGO_GOOGLE_CALENDAR = "logo_google_calendar";
}
