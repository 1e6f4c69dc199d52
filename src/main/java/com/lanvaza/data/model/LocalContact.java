/*
 * Represents a device contact in lists, keeping a pinyin spelling of the name's first character so
 * contacts can be grouped by initial letter. The constructor computes pinyin once from the name,
 * and getLetter takes the uppercase group letter from it. openPhoto reads the contact's stored
 * photo from the Contacts provider only when asked and returns it as an in-memory stream.
 * AVATAR_PATHS lists six bundled asset images.
 */
package com.lanvaza.data.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanvaza.common.PinyinUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class LocalContact {
    public static final String[] AVATAR_PATHS = new String[] {
            "assets://images/default_avatar1.png",
            "assets://images/default_avatar2.png",
            "assets://images/default_avatar3.png",
            "assets://images/default_avatar4.png",
            "assets://images/default_avatar5.png",
            "assets://images/default_avatar6.png"
    };

    public LocalContact(long id, String name, String thumbnail) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        // name must be non-null and at least one character long, or substring(0, 1) throws. Only
        // that first character is converted.
        pinyin = PinyinUtil.converterToSpell(name.substring(0, 1));
    }

    /**
     * Returns "" when pinyin is null; an empty pinyin string would make substring(0, 1) throw.
     */
    public String getLetter() {
        String letter = "";
        if (pinyin != null)
            letter = pinyin.substring(0, 1);
        return letter.toUpperCase();
    }

    public String email;
    public String phone;
    public long id;
    public String name;
    public String pinyin;
    public String thumbnail;

    /**
     * Queries the photo subdirectory of this contact's URI. It returns null when the provider
     * gives no cursor, no row, or a null blob.
     */
    public InputStream openPhoto(Context context) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = context.getContentResolver().query(
                photoUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO},
                null,
                null,
                null);

        ByteArrayInputStream bais = null;
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    bais = new ByteArrayInputStream(data);
                }
            }
        } finally {
            // Closing here is fine because the blob has already been copied into the byte array
            // that backs the returned stream.
            cursor.close();
        }
        return bais;
    }
}
