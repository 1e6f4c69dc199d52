/*
 * Keeps the app's contact records in the provider-backed contact table and also reads the device
 * address book. getContentValues flattens a Contact into one row, and insert, update and
 * bulkInsert all use it; reads come back as Contact objects built from cursor rows. The contacts
 * URI handed to the base class is mapped to the contact table by DataProvider, while deleteAll
 * reaches the same database directly under DataProvider.DBLock. The LocalContact queries use the
 * system ContactsContract provider through the stored Context, so they never touch the app's own
 * table.
 */
package com.lanvaza.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.lanvaza.client.model.Contact;
import com.lanvaza.data.model.LocalContact;
import com.lanvaza.data.util.Column;
import com.lanvaza.data.util.SQLiteTable;

import java.util.ArrayList;
import java.util.List;

public class ContactDataHelper extends BaseDataHelper {

    /**
     * Kept for the ContentResolver that the address-book queries use.
     */
    private Context context;

    public ContactDataHelper(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Uri getContentUri() {
        // DataProvider.matchTable maps this URI to the contact table; a path it does not know
        // would throw there.
        return DataProvider.CONTACT_CONTENT_URI;
    }

    /**
     * Builds one row for the contact table. Emails and phone numbers are joined with a comma after
     * every item, so [a, b] becomes "a,b," and an empty list becomes an empty string. Both loops
     * iterate the lists, so emails and tels must not be null. The invite date is stored as epoch
     * milliseconds, or SQL NULL when it is absent.
     */
    private ContentValues getContentValues(Contact contact) {
        ContentValues values = new ContentValues();
        values.put(ContactDbInfo.ID, contact._id);
        values.put(ContactDbInfo.KIND, contact.kind);
        values.put(ContactDbInfo.FULL_NAME, contact.fn);
        values.put(ContactDbInfo.NICK_NAME, contact.nickname);
        values.put(ContactDbInfo.PHOTO, contact.photo);
        values.put(ContactDbInfo.GENDER, contact.gender);
        StringBuilder emailSb = new StringBuilder();
        for (String email : contact.emails) {
            emailSb.append(email).append(",");
        }
        values.put(ContactDbInfo.EMAILS, emailSb.toString());
        StringBuilder telSb = new StringBuilder();
        for (String tel : contact.tels) {
            telSb.append(tel).append(",");
        }
        values.put(ContactDbInfo.TELS, telSb.toString());
        values.put(ContactDbInfo.LAST_INVITE_DATE, contact.lastInviteDate == null ? null :
                contact.lastInviteDate.getTime());
        return values;
    }

    public void insert(Contact contact) {
        ContentValues values = getContentValues(contact);
        insert(values);
    }

    public void update(Contact contact) {
        ContentValues values = getContentValues(contact);
        // Matches on the string form of the contact id, the column with the UNIQUE constraint, so
        // at most one row changes.
        update(values, ContactDbInfo.ID + "=?", new String[]{String.valueOf(contact._id)});
    }

    /**
     * Returns the first row whose id column equals the given id, or null when no row matches.
     * Errors while closing the cursor are swallowed, so they cannot replace the result or an
     * exception from the query.
     */
    public Contact query(String id) {
        Cursor cursor = null;
        Contact contact = null;
        try {
            cursor = query(null, ContactDbInfo.ID + "=?", new String[]{id}, null);
            if (cursor.moveToFirst()) {
                contact = Contact.fromCursor(cursor);
            }
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }
        return contact;
    }

    /**
     * Reads every row of the contact table in the provider's default order and returns an empty
     * list when the table is empty.
     */
    public List<Contact> queryAll() {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = query(null, null, null, null);
            while (cursor.moveToNext()) {
                Contact contact = Contact.fromCursor(cursor);
                contacts.add(contact);
            }
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }
        return contacts;
    }

    /**
     * Converts all contacts first and hands them to the provider as one array. The provider
     * ignores rows whose id already exists, so sending a contact that is already stored adds
     * nothing.
     */
    public void bulkInsert(List<Contact> contacts) {
        List<ContentValues> values = new ArrayList<>();
        for (Contact contact : contacts) {
            values.add(getContentValues(contact));
        }
        ContentValues[] valueArray = new ContentValues[values.size()];
        bulkInsert(values.toArray(valueArray));
    }

    /**
     * Returns the number of rows removed: 1 when the id is stored and 0 otherwise, because the id
     * column is unique.
     */
    public int delete(Contact contact) {
        return delete(null, ContactDbInfo.ID + "=?", new String[]{contact._id});
    }

    /**
     * Bypasses the content provider and deletes straight from the database. It holds the same
     * DBLock that the provider's methods take, so it cannot interleave with them. The empty where
     * clause removes every row, and the method returns how many rows were deleted.
     */
    public int deleteAll() {
        synchronized (DataProvider.DBLock) {
            DataProvider.DBHelper dbHelper = DataProvider.getDBHelper();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete(ContactDbInfo.TABLE_NAME, "", new String[]{});
        }
    }

    /**
     * Lists address-book contacts that have at least one phone number, sorted by display name with
     * the device's localized collation. Only the id, name and thumbnail URI are read; unlike
     * queryLocalContactById, this method does not fill email or phone.
     */
    public List<LocalContact> queryLocalContacts() {
        List<LocalContact> contacts = new ArrayList<>();
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
        String order = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, order);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String thumbnail = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                contacts.add(new LocalContact(id, name, thumbnail));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Looks up each id separately, so the result has one entry per id in the same order. An id
     * with no address-book match adds a null entry.
     */
    public List<LocalContact> queryLocalContactsByIds(ArrayList<String> ids) {
        List<LocalContact> contacts = new ArrayList<>();
        for (int i = 0, size = ids.size(); i < size; i++) {
            String id = ids.get(i);
            contacts.add(queryLocalContactById(id));
        }
        return contacts;
    }

    /**
     * Returns null when no contact has this id. Otherwise it fills in the first email row and the
     * first phone row the provider returns for the contact, and each stays null when the contact
     * has none. No sort order is given, so when there are several addresses or numbers the
     * provider decides which one is taken. The id must parse as a long for Long.valueOf.
     */
    public LocalContact queryLocalContactById(String id) {
        LocalContact contact = null;
        String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        String selection = ContactsContract.Contacts._ID + "=?";
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        Cursor emailCursor = null;
        Cursor phoneCursor = null;
        try {
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, new String[]{id}, null);
            if (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String thumbnail = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                contact = new LocalContact(Long.valueOf(id), name, thumbnail);
                String email = null;
                String phone = null;
                emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id},
                        null);
                if (emailCursor.moveToNext()) {
                    email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                contact.email = email;
                phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{id},
                        null);
                if (phoneCursor.moveToNext()) {
                    phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                contact.phone = phone;
            }
        } finally {
            // emailCursor and phoneCursor stay null when the contact is not found, hence the null
            // checks.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (emailCursor != null && !emailCursor.isClosed()) {
                emailCursor.close();
            }
            if (phoneCursor != null && !phoneCursor.isClosed()) {
                phoneCursor.close();
            }
        }
        return contact;
    }

    /**
     * Column names and schema of the contact table. DataProvider's DBHelper creates TABLE on a
     * fresh install and when it upgrades a database from version 3 or lower.
     */
    public static class ContactDbInfo implements BaseColumns {
        public static final String TABLE_NAME = "contact";

        /**
         * Server-side contact id, stored as text and unique per row. Because of this constraint,
         * bulkInsert skips duplicate ids and delete removes at most one row.
         */
        public static final String ID = "id";
        public static final String KIND = "kind";
        public static final String FULL_NAME = "fn";
        public static final String NICK_NAME = "nick_name";
        public static final String PHOTO = "photo";
        public static final String GENDER = "gender";
        public static final String EMAILS = "emails";
        public static final String TELS = "tels";
        /**
         * Holds the epoch milliseconds that getContentValues writes.
         */
        public static final String LAST_INVITE_DATE = "last_invite";


        public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME)
                .addColumn(ID, Column.Constraint.UNIQUE, Column.DataType.TEXT)
                .addColumn(KIND, Column.DataType.TEXT)
                .addColumn(FULL_NAME, Column.DataType.TEXT)
                .addColumn(NICK_NAME, Column.DataType.TEXT)
                .addColumn(PHOTO, Column.DataType.TEXT)
                .addColumn(GENDER, Column.DataType.TEXT)
                .addColumn(EMAILS, Column.DataType.TEXT)
                .addColumn(TELS, Column.DataType.TEXT)
                .addColumn(LAST_INVITE_DATE, Column.DataType.DATETIME);

        /**
         * The class holds only static constants, so no instances are made.
         */
        private ContactDbInfo() {
        }
    }
}
