/*
 * A Contact that also carries a display name and avatar URL.
 */
package com.lanvaza.client.model;

public class Sender extends Contact {
    public String name;
    public String avatarUrl;
}
