/*
 * Server error detail: a message plus a numeric code.
 */
package com.lanvaza.client.response;

public class Error {
    public String message;
    public int code;
}
