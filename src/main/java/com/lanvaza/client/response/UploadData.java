/*
 * Upload result: stored file name plus download and thumbnail URLs.
 */
package com.lanvaza.client.response;

public class UploadData {
    public String fileName;
    public String downloadUrl;
    public String thumbnailUrl;
}
