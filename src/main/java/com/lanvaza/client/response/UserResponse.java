/*
 * Current user reply with linked services. services starts as an empty list rather than null.
 */
package com.lanvaza.client.response;

import com.lanvaza.client.model.Service;
import com.lanvaza.client.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserResponse {
    public User user;
    public List<Service> services = new ArrayList<>();
}
