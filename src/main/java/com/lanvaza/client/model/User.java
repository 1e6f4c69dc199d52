/*
 * A user's profile as the server sends it, with id and _id kept as separate fields. firstName and
 * surname lack @Expose, so a Gson that keeps only exposed fields skips them.
 */
package com.lanvaza.client.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

// 用户基本信息
public class User implements Serializable{
    @Expose
    public String created;
    /**
     * 用户电子邮件
     */
    @Expose public String email;
    /**
     * 用户id
     */
    @Expose public String id;
    /**
     * 用户地址
     */
    @Expose public String location;
    /**
     * 用户名
     */
    @Expose public String name;
    /**
     * 用户密码
     */
    @Expose public String password;
    /**
     * 用户职称，例如：前端开发
     */
    @Expose public String title;
    @Expose public String updated;
    @Expose public String avatarUrl;
    @Expose public String _id;
    public String firstName;
    public String surname;
}
