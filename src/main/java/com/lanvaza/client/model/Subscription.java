/*
 * Plain record linking a user id to a feed id with a subscription flag.
 */
package com.lanvaza.client.model;

public class Subscription {
   public String _userId;
   public String _feedId;
   public boolean subscription;
}
