package com.lanvaza.today.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's address book, which Robolectric lacks: an in-memory database served under the
 * contacts authority, answering the people (contacts) and their email and phone rows (data/emails,
 * data/phones) with the selection, arguments and order the caller gives.
 */
public class DeviceContacts extends ContentProvider {

    private SQLiteDatabase db;

    static DeviceContacts install() {
        return Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds a person with an email and a phone number (either may be null); returns its id. */
    long add(String name, String email, String phone) {
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        person.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, phone == null ? 0 : 1);
        long id = db.insert("contacts", null, person);
        addData("emails", id, email);
        addData("phones", id, phone);
        return id;
    }

    private void addData(String table, long id, String value) {
        if (value != null) {
            ContentValues data = new ContentValues();
            data.put(ContactsContract.Data.CONTACT_ID, id);
            data.put(ContactsContract.Data.DATA1, value);
            db.insert(table, null, data);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        String table = "/contacts".equals(path) ? "contacts" : "/data/emails".equals(path) ? "emails"
                : "/data/phones".equals(path) ? "phones" : null;
        // Suggestion filters and photos are not kept here.
        return table == null ? null : db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
