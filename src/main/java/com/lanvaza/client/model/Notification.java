/*
 * Notification is built from a database row. fromCursor copies the plain columns, then decodes the
 * embedded card and sender from their stored JSON text using a Gson that adds only ISO date
 * handling.
 */
package com.lanvaza.client.model;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanvaza.client.model.convert.ISODateAdapter;
import com.lanvaza.util.StringUtil;

import java.util.Date;

public class Notification {

    /**
     * Unlike Card's Gson, this one registers no Source deserializer, only the date adapter.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new ISODateAdapter())
            .create();

    public String _id;

    public String eventName;
    public String eventObjType;
    public Card eventObj;
    public String content;
    public boolean isRead;
    public Date createdAt;
    public String eventObjJson;

    public String strSender;
    public Sender sender;

    public static Notification fromCursor(Cursor cursor) {
        Notification notification = new Notification();

        notification._id = cursor.getString(cursor.getColumnIndex("id"));
        notification.eventName = cursor.getString(cursor.getColumnIndex("event_name"));
        notification.eventObjType = cursor.getString(cursor.getColumnIndex("event_obj_type"));
        notification.content = cursor.getString(cursor.getColumnIndex("content"));
        notification.isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0;

        long createInMilli = cursor.getLong(cursor.getColumnIndex("created_at"));
        // A stored 0 means no time and becomes null.
        notification.createdAt = createInMilli == 0 ? null : new Date(createInMilli);

        // The card's JSON text is read from the event_obj_id column and kept in eventObjJson. Gson
        // returns null for null input, so a missing value leaves eventObj null.
        notification.eventObjJson = cursor.getString(cursor.getColumnIndex("event_obj_id"));
        notification.eventObj = gson.fromJson(notification.eventObjJson, Card.class);

        String strSender = cursor.getString(cursor.getColumnIndex("sender"));
        // A blank sender column leaves sender null.
        if (StringUtil.isNotBlank(strSender))
            notification.sender = parseFromSenderStr(strSender);

        return notification;
    }

    private static Sender parseFromSenderStr(String strSender) {
        return gson.fromJson(strSender, Sender.class);
    }
}
