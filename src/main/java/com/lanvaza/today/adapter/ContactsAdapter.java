/*
 * Lists contacts under letter headers, marks each one as joined, added or neither, and narrows the
 * list to a search keyword. With a blank keyword, rows come straight from the base class's
 * contacts list. Otherwise getItem and getCount read displayData, which filterData rebuilds only
 * when setKeyword is called. Joined contacts and added destinations are kept in sets that
 * setListItem checks to pick each row's avatar, and every change to them calls
 * notifyDataSetChanged so visible rows redraw.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.ImageUtil;
import com.lanvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactsAdapter extends BaseContactsAdapter<Contact> {
    private String keyword;
    private List<Contact> displayData = new ArrayList<Contact>();
    /**
     * Membership is tested by destination in contains, not by the set's own equality, so a
     * different Contact object with the same destination still counts as joined.
     */
    private Set<Contact> joinedList = new HashSet<Contact>();
    private Set<String> addedDests = new HashSet<String>();

    public ContactsAdapter(Context context, List<Contact> contacts) {
        super(context, contacts);
    }

    /**
     * Refreshes rows but does not rebuild displayData, so while a keyword is set the filtered rows
     * stay as they were until setKeyword runs again.
     */
    public void replaceAll(List<Contact> lst) {
        contacts.clear();
        contacts.addAll(lst);
        notifyDataSetChanged();
    }

    public void setKeyword(String keyword) {
        // Lowercased once here so filterData can compare it with lowercased names and pinyin.
        this.keyword = keyword.toLowerCase();
        filterData();
    }

    public void setJoinedInvitees(List<Contact> joined) {
        joinedList.addAll(joined);
        notifyDataSetChanged();
    }

    private boolean contains(Contact invitee) {
        Iterator<Contact> iter = joinedList.iterator();
        while (iter.hasNext()) {
            if (invitee.getDestination().equals(iter.next().getDestination())) {
                return true;
            }
        }
        return false;
    }

    private boolean isAdded(String dest) {
        Iterator<String> iter = addedDests.iterator();
        while (iter.hasNext()) {
            if (dest.equals(iter.next())) {
                return true;
            }
        }
        return false;
    }

    public void addDest(String dest) {
        addedDests.add(dest);
        notifyDataSetChanged();
    }

    public void removeDest(String dest) {
        addedDests.remove(dest);
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return StringUtil.isBlank(keyword) ? super.getItem(position) : displayData.get(position);
    }

    @Override
    public int getCount() {
        return StringUtil.isBlank(keyword) ? super.getCount() : displayData.size();
    }

    @Override
    protected void setListItem(final ViewHolder holder, View convertView, int position) {
        Contact contact = (Contact) getItem(position);
        // A header shows only when its letter differs from the previous row's. For example, Alice
        // followed by Amy shows A above Alice only, and position 0 is compared with an empty
        // string.
        if (contact.getLetter().equals(getPreviousLetter(position))) {
            holder.letter.setVisibility(View.INVISIBLE);
        }else {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(contact.getLetter());
        }
        holder.name.setText(contact.getDisplayName());
        // Joined takes precedence over added. Only contacts in neither state get a photo or an
        // initial. A recycled row may still be loading the previous contact's photo.
        MainApp.IMAGE_LOADER.cancelDisplayTask(holder.avatar);
        if (contains(contact)) {
            holder.avatar.setImageResource(R.drawable.ic_contact_selected);
        } else if (isAdded(contact.getDestination())) {
            holder.avatar.setImageResource(R.drawable.ic_contact_added);
        } else {
            // The name's first character becomes the fallback avatar, so this assumes a non-empty
            // display name.
            String firstChar = contact.getDisplayName().substring(0, 1).toUpperCase();
            final TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar, defaultAvatarColor);
            if (StringUtil.isNotBlank(contact.photo)) {
                // On failure the initial is shown instead; on success the bitmap is cut round
                // before display.
                MainApp.IMAGE_LOADER.displayImage(contact.photo, holder.avatar, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        holder.avatar.setImageDrawable(textDrawable);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Bitmap roundImage = ImageUtil.createRoundedBitmap(loadedImage);
                        holder.avatar.setImageBitmap(roundImage);
                    }
                });
            } else {
                holder.avatar.setImageDrawable(textDrawable);
            }
        }

        // Runs after the header logic so that headers are always hidden while a keyword is set.
        if (StringUtil.isNotBlank(keyword)) {
            holder.letter.setVisibility(View.INVISIBLE);
        }
    }

    private String getPreviousLetter(int position) {
        // Reads the unfiltered contacts list even while a keyword is set; the header this feeds is
        // hidden in that case.
        return (position == 0) ? "" : contacts.get(position - 1).getLetter();
    }

    private void filterData() {
        displayData.clear();
        for (Contact contact : contacts) {
            // A case-insensitive exact name match goes to the front, and any other contact whose
            // name or pinyin starts with the keyword is appended. For keyword "li", a contact
            // named Li comes first and Lina follows in list order; a later exact match lands ahead
            // of an earlier one.
            if (contact.getDisplayName().equalsIgnoreCase(keyword)) {
                displayData.add(0, contact);
            } else if (contact.getDisplayName().toLowerCase().startsWith(keyword) || contact.getPinYin().toLowerCase().startsWith(keyword)) {
                displayData.add(contact);
            }
        }
        notifyDataSetChanged();
    }
}
