/*
 * Article content with its host and original URL.
 */
package com.lanvaza.client.response;

public class ParseData {
    public String content;
    public String host;
    public String originUrl;
}
