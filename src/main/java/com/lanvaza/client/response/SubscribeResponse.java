/*
 * Subscription reply carrying action, error text and the subscription.
 */
package com.lanvaza.client.response;

import com.lanvaza.client.model.Subscription;

public class SubscribeResponse {
    public String action;
    public String error;
    public Subscription data;
}
