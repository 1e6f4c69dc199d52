/*
 * Serves a small address book to Robolectric tests that need the device's contacts. install
 * registers one instance under the contacts authority and fills it through add. add needs onCreate
 * to have run first, since it writes into the database created there. query maps each supported
 * URI path to one table and passes the caller's projection, selection, arguments and order
 * straight to SQLite. insert, update and delete on the provider change nothing, so rows only ever
 * come from add.
 */
package com.lanvaza.today.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's address book, which Robolectric lacks: an in-memory database under the contacts
 * authority that answers people (contacts) and their emails and phones (data/emails, data/phones)
 * with the caller's selection and order. Read only.
 */
public class DeviceContacts extends ContentProvider {

    /**
     * Created in onCreate and held for the provider's life; each install builds a new provider and
     * so a new, empty database.
     */
    private SQLiteDatabase db;

    /** Installs a book with two people with phones and one without. */
    static void install() {
        // Building with the contacts authority lets the app's ContactsContract queries reach this
        // instance; create runs onCreate, which add relies on.
        DeviceContacts book = Robolectric.buildContentProvider(DeviceContacts.class)
                .create(ContactsContract.AUTHORITY).get();
        book.add("Cai Wen", "cai@example.com", "139-1111-2222");
        book.add("Dan Wu", null, "+86 137 3333 4444");
        // Three people go in, but only two get HAS_PHONE_NUMBER set to 1, so a picker filtering on
        // that column lists two.
        book.add("Eve Ng", "eve@example.com", null);
    }

    private void add(String name, String email, String phone) {
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The flag comes from the phone argument, not from the phones table; the two agree only
        // because the same call writes both.
        person.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, phone == null ? 0 : 1);
        // The generated row id becomes the contact_id of this person's email and phone rows.
        long id = db.insert("contacts", null, person);
        // Each pair names a target table and its value; a null value skips that table, so a person
        // has at most one row in each.
        for (String[] data : new String[][]{{"emails", email}, {"phones", phone}}) {
            if (data[1] != null) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.CONTACT_ID, id);
                row.put(ContactsContract.Data.DATA1, data[1]);
                db.insert(data[0], null, row);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Passing null gives an in-memory database that lives only as long as the provider.
        db = SQLiteDatabase.create(null);
        // Column names match the ContactsContract constants used in add and by the app's queries;
        // photo_thumb_uri is never written, so it always reads null.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_thumb_uri TEXT,"
                + " has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        // Only the exact paths /contacts, /data/emails and /data/phones are served; any other
        // path, including one with an id or filter segment appended, yields null rather than an
        // error.
        String table = "/contacts".equals(path) ? "contacts" : "/data/emails".equals(path) ? "emails"
                : "/data/phones".equals(path) ? "phones" : null;
        // Suggestion filters and photos are not kept here.
        return table == null ? null : db.query(table, projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
