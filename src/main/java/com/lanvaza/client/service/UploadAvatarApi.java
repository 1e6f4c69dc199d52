/*
 * Sends a file to /upload as a multipart part named file. Emits the resulting UploadData with the
 * stored name and URLs.
 */
package com.lanvaza.client.service;

import com.lanvaza.client.response.UploadData;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

import rx.Observable;

public interface UploadAvatarApi {
    // 头像上传
    @Multipart
    @POST("/upload")
    Observable<UploadData> uploadAvatar(@Part("file") TypedFile file);
}
