// Stand-in for the Android recipient chips library (com.android.ex.chips), not the library itself: the suggestion list of a RecipientEditTextView.
package com.android.ex.chips;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Suggests recipients from the phone's contacts while a recipient is typed: the email addresses
 * and phone numbers whose contact name or value matches the typed text. Without the permission to
 * read contacts it suggests nothing.
 */
public class BaseRecipientAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final LayoutInflater inflater;
    private List<RecipientEntry> entries = new ArrayList<>();

    public BaseRecipientAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public RecipientEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        RecipientEntry entry = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(entry.getDestination());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<RecipientEntry> found = new ArrayList<>();
                if (!TextUtils.isEmpty(constraint)) {
                    String query = constraint.toString().trim();
                    Set<String> seen = new LinkedHashSet<>();
                    // This stub searches both email addresses and phone numbers and keeps every
                    // match it finds, while the library's BaseRecipientAdapter(Context) searches
                    // email addresses only and limits how many results it returns.
                    query(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, query,
                            ContactsContract.CommonDataKinds.Email.ADDRESS, seen, found);
                    query(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, query,
                            ContactsContract.CommonDataKinds.Phone.NUMBER, seen, found);
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                entries = results.values != null ? (List<RecipientEntry>) results.values
                        : new ArrayList<RecipientEntry>();
                if (entries.isEmpty()) {
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((RecipientEntry) resultValue).getDestination();
            }
        };
    }

    /**
     * Adds the rows of one contacts filter (emails or phones) matching the query, each destination
     * once.
     */
    private void query(Uri filterUri, String query, String destinationColumn, Set<String> seen,
                       List<RecipientEntry> found) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                ContactsContract.Contacts.DISPLAY_NAME,
                destinationColumn,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.withAppendedPath(filterUri, Uri.encode(query)), projection,
                    null, null, null);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String destination = cursor.getString(1);
                if (TextUtils.isEmpty(destination) || !seen.add(destination)) {
                    continue;
                }
                String photo = cursor.getString(2);
                found.add(new RecipientEntry(cursor.getString(0), destination,
                        photo != null ? Uri.parse(photo) : null, null));
            }
        } catch (RuntimeException e) {
            // No permission to read contacts, or no contacts provider: nothing to suggest.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
