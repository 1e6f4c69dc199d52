/*
 * Request body for creating contacts. The list starts empty rather than null.
 */
package com.lanvaza.client.request;

import com.lanvaza.client.model.Contact;

import java.util.ArrayList;

public class CreateContactRequest {
    public ArrayList<Contact> contacts = new ArrayList<>();
}
