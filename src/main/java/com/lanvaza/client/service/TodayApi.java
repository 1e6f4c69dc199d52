/*
 * Declares the server's REST calls for Retrofit: auth, user profile, services, notifications,
 * weather, contacts, push tokens, calendar events and article parsing. Most methods return an
 * RxJava Observable that emits the decoded reply body. initCalendar, updateContactSync and
 * updateEventSync return plain values instead, so they run on the calling thread and block until
 * the reply arrives.
 */
package com.lanvaza.client.service;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.client.model.Notification;
import com.lanvaza.client.model.PushDevice;
import com.lanvaza.client.model.Service;
import com.lanvaza.client.model.User;
import com.lanvaza.client.request.CreateContactRequest;
import com.lanvaza.client.response.AuthData;
import com.lanvaza.client.response.DelNotificationRes;
import com.lanvaza.client.response.ParseData;
import com.lanvaza.client.response.UserResponse;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface TodayApi {
    @FormUrlEncoded
    @POST("/login")
    Observable<AuthData.Response> login(@Field("client_id") String clientId,
                               @Field("client_secret") String clientSecret,
                               @Field("email") String email,
                               @Field("password") String password);

    /**
     * Sends a username on top of the login fields and gets back the same wrapped reply.
     */
    @FormUrlEncoded
    @POST("/signup")
    Observable<AuthData.Response> signup(@Field("client_id") String clientId,
                                           @Field("client_secret") String clientSecret,
                                           @Field("username") String username,
                                           @Field("email") String email,
                                           @Field("password") String password);

    @GET("/v3/user")
    Observable<UserResponse> getUserInfo();

    /**
     * Sends only avatarUrl as a form field and decodes the reply as a User.
     */
    @FormUrlEncoded
    @PUT("/v2/users")
    Observable<User> updateUserAvatarUrl(@Field("avatarUrl") String avatarUrl);

    @GET("/v3/services/all")
    Observable<List<Service>> getService();

    @DELETE("/v3/services/{id}")
    Observable<Service> removeService(@Path("id") String id);

    @GET("/v3/notifications")
    Observable<List<Notification>> getNotifications();

    /**
     * PUT on one notification id. readAllNotifications targets the whole collection path instead,
     * and both reply with DelNotificationRes.
     */
    @PUT("/v3/notifications/{id}")
    Observable<DelNotificationRes> readNotification(@Path("id") String id);

    @PUT("/v3/notifications")
    Observable<DelNotificationRes> readAllNotifications();

    @DELETE("/v3/notifications/{id}")
    Observable<DelNotificationRes> deleteNotification(@Path("id") String id);

    @DELETE("/v3/notifications")
    Observable<DelNotificationRes> deleteAllNotifications();

    /**
     * Coordinates go as query strings. The reply is typed as Object, so Gson yields maps and lists
     * rather than a Weather.
     */
    @GET("/v3/weather")
    Observable<Object> getWeather(@Query("lat") String lat,
                                           @Query("lon") String lon);

    /**
     * Posts the wrapper object, so the JSON body holds a contacts array. The created contacts come
     * back as a list.
     */
    @POST("/v3/contacts")
    Observable<List<Contact>> createContact(@Body CreateContactRequest createContactRequest);

    @DELETE("/v3/contacts/{id}")
    Observable<Contact> deleteContact(@Path("id") String id);

    /**
     * queryByEmail, queryByTel and getAllContacts share one path and differ only in their query
     * parameter. The first two expect one Contact and the last expects a list.
     */
    @GET("/v3/contacts")
    Observable<Contact> queryByEmail(@Query("email") String email);

    @GET("/v3/contacts")
    Observable<Contact> queryByTel(@Query("tel") String tel);

    @GET("/v3/contacts")
    Observable<List<Contact>> getAllContacts();

    @PUT("/v3/contacts/{id}")
    Observable<Contact> updateContact(@Path("id") String id, @Body Contact contact);

    //push
    @POST("/v3/devicetokens")
    Observable<Object> pushRegister(@Body PushDevice pushDevice);

    /**
     * Identifies the token and its source by query parameters and sends no body.
     */
    @DELETE("/v3/devicetokens")
    Observable<Object> pushUnRegister(@Query("devicetoken") String deviceToken, @Query("source") String source);

    //calendar
    @GET("/v3/calendars/{cid}/events/{id}")
    Observable<Card> getEvent(@Path("cid") String cid, @Path("id") String eventId);

    /**
     * isInitialize=true is fixed in the path template. The plain list return type makes this call
     * synchronous.
     */
    @GET("/v3/calendars/{cid}/events?isInitialize=true")
    List<Card> initCalendar(@Path("cid") String cid);

    /**
     * Both flags go as query parameters. For example, syncEvents("c1", false, "t") requests
     * /v3/calendars/c1/events?isInitialize=false&updatedAt=t.
     */
    @GET("/v3/calendars/{cid}/events")
    Observable<List<Card>> syncEvents(@Path("cid") String cid, @Query("isInitialize") boolean isInitialize, @Query("updatedAt") String updatedAt);

    @POST("/v3/calendars/{cid}/events")
    Observable<Card> createEvent(@Path("cid") String cid, @Body Card card);

    /**
     * Same endpoint as updateContact, but returns the Contact directly and blocks until the reply
     * arrives.
     */
    @PUT("/v3/contacts/{id}")
    Contact updateContactSync(@Path("id") String id, @Body Contact contact);

    /**
     * Synchronous event update: cid and id fill the path and the Card is sent as the body.
     */
    @PUT("/v3/calendars/{cid}/events/{id}")
    Card updateEventSync(@Path("cid") String cid, @Path("id") String id, @Body Card card);

    @DELETE("/v3/calendars/{cid}/events/{id}")
    Observable<Card> deleteEvent(@Path("cid") String cid, @Path("id") String id);

    // 文章格式化服务
    @GET("/v2/parse")
    Observable<ParseData> parseArticle(@Query("url") String url);
}
