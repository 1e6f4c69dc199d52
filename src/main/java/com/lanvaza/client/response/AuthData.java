/*
 * Login or signup reply: access token, user and today's counts. Response wraps it with an error.
 */
package com.lanvaza.client.response;

import com.google.gson.annotations.Expose;
import com.lanvaza.client.model.TodayCount;
import com.lanvaza.client.model.User;

public class AuthData {
    @Expose public TodayCount todayCount;
    @Expose public User user;
    @Expose public String accessToken;

    public class Response{
        public AuthData data;
        public Error error;
    }
}
