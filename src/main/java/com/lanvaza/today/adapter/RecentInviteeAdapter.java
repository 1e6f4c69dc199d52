/*
 * Shows recent invitees, and each row's avatar marks the invitee's state. Contacts passed to
 * setJoinedInvitees show a selected icon. Contacts whose destination was passed to addDest show an
 * added icon. Any other contact shows its photo or a letter avatar. Both checks match on the
 * destination string rather than on the Contact object, and every state change calls
 * notifyDataSetChanged so visible rows redraw.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.ImageUtil;
import com.lanvaza.util.StringUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RecentInviteeAdapter extends SimpleBaseAdapter<Contact> {
    /**
     * Filled only by setJoinedInvitees and only read by contains, which compares destinations, so
     * duplicates here change nothing shown.
     */
    private Set<Contact> joinedList = new HashSet<>();
    /**
     * Destinations marked as added; the HashSet keeps each string once, so adding the same
     * destination twice has no extra effect.
     */
    private Set<String> addedDests = new HashSet<>();
    private int defaultAvatarColor;

    public RecentInviteeAdapter(Context context, List<Contact> data) {
        super(context, data);
        defaultAvatarColor = context.getResources().getColor(R.color.default_avatar_color);
    }

    @Override
    public int getItemResource(int position) {
        return R.layout.row_current_attendee;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        final Contact invitee = getItem(position);

        final TextView name = (TextView) holder.getView(R.id.name);
        name.setText(invitee.getDisplayName());

        final ImageView avatar = (ImageView) holder.getView(R.id.avatar);
        // The order matters: the joined check wins over the added check, and both hide the photo.
        // A recycled row may still be loading the previous contact's photo.
        MainApp.IMAGE_LOADER.cancelDisplayTask(avatar);
        // When the state check wins, no new photo load starts after the cancel, so the icon stays
        // on the row.
        if (contains(invitee)) {
            avatar.setImageResource(R.drawable.ic_contact_selected);
        } else if (isAdded(invitee.getDestination())) {
            avatar.setImageResource(R.drawable.ic_contact_added);
        } else {
            // Needs a non-empty display name for its first letter.
            final String firstChar = invitee.getDisplayName().substring(0, 1).toUpperCase();
            final TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar,
                    defaultAvatarColor);

            if (StringUtil.isNotBlank(invitee.photo)) {

                MainApp.IMAGE_LOADER.displayImage(invitee.photo, avatar, new
                        SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View
                                    view, FailReason failReason) {
                                avatar.setImageDrawable(textDrawable);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View
                                    view, Bitmap loadedImage) {
                                Bitmap bitmap = ImageUtil.createRoundedBitmap(loadedImage);
                                avatar.setImageBitmap(bitmap);
                            }
                        });
            } else {
                avatar.setImageDrawable(textDrawable);
            }
        }

        return convertView;
    }

    /**
     * Adds to the joined set rather than replacing it, so contacts from earlier calls stay marked.
     */
    public void setJoinedInvitees(List<Contact> joined) {
        joinedList.addAll(joined);
        notifyDataSetChanged();
    }

    public void addDest(String dest) {
        addedDests.add(dest);
        notifyDataSetChanged();
    }

    /**
     * Removing a destination that was never added leaves the set unchanged, but the rows still
     * redraw.
     */
    public void removeDest(String dest) {
        addedDests.remove(dest);
        notifyDataSetChanged();
    }

    public List<Contact> getInvitees() {
        // Returns the list held by the base adapter itself, not a copy.
        return data;
    }

    /**
     * Scans the joined contacts linearly and compares destinations, so a different Contact object
     * with the same destination counts as joined. The invitee's destination must be non-null,
     * because equals is called on it.
     */
    private boolean contains(Contact invitee) {
        boolean contains = false;

        Iterator<Contact> joinedContacts = joinedList.iterator();
        while (joinedContacts.hasNext()) {
            if (invitee.getDestination().equals(joinedContacts.next().getDestination())) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * Scans the added destinations for one equal to dest. A match stops the scan early, and an
     * empty set returns false.
     */
    private boolean isAdded(String dest) {
        boolean isAdded = false;

        Iterator<String> invitedDest = addedDests.iterator();
        while (invitedDest.hasNext()) {
            if (dest.equals(invitedDest.next())) {
                isAdded = true;
                break;
            }
        }

        return isAdded;
    }
}
