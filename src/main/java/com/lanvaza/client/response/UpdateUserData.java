/*
 * User update reply. Its fields are package-private, so only this package reads them directly.
 */
package com.lanvaza.client.response;

public class UpdateUserData {
    String _id;
    String message;

    public class Response{
        String action;
        String error;
        UpdateUserData data;
    }

}
