/*
 * Builds list rows for an event's invitees and shows at most four rows. The constructor sorts the
 * caller's list in place so invitees who have not joined come first, then copies it. getCount and
 * getItem cap what is shown, and with more than four invitees the fourth position yields a null
 * item. getItemViewType maps that null item to the "more" row type, and getView dispatches on the
 * type. Invitee rows reuse a tagged holder and show a photo or a letter avatar. The "more" row is
 * inflated anew each time and shows the total invitee count.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.ImageUtil;
import com.lanvaza.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventDetailAttendeeAdapter extends BaseAdapter {

    public static final int TYPE_INVITEE = 0;
    public static final int TYPE_MORE = 1;

    private Context context;
    private int defaultAvatarColor = Color.parseColor("#607D8B");
    /**
     * The adapter's own list, filled once in the constructor after sorting; later changes to the
     * caller's list are not seen here.
     */
    private List<Contact> invitees = new ArrayList<>();

    public EventDetailAttendeeAdapter(Context context, List<Contact> invitees) {
        this.context = context;

        // Invitees who have not joined come first
        Collections.sort(invitees, (lhs, rhs) -> {
            // A positive result puts a joined lhs after a not-joined rhs, and the next check does
            // the reverse. Collections.sort is stable, so invitees keep their given order inside
            // each group.
            if (lhs.isJoined && !rhs.isJoined) {
                return 1;
            }

            if (!lhs.isJoined && rhs.isJoined) {
                return -1;
            }

            return 0;
        });

        this.invitees.addAll(invitees);
    }

    @Override
    public int getCount() {
        // Caps the row count at four, e.g. 7 invitees give 4 rows and 3 invitees give 3.
        return invitees.size() <= 4 ? invitees.size() : 4;
    }

    // With more than four invitees, the fourth row is a "more" label (null item)
    @Override
    public Object getItem(int position) {
        // With exactly four invitees all four are real rows. With 7 invitees, positions 0 to 2
        // return invitees and position 3 returns null, which marks the "more" row.
        return invitees.size() <= 4 ? invitees.get(position) :
                (position < 3 ? invitees.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two TYPE_ constants, so the list only hands back a recycled view of the
        // same type to getView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null item is the only thing that selects TYPE_MORE, so getItem's null rule decides
        // which rows are labels.
        return getItem(position) == null ? TYPE_MORE : TYPE_INVITEE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        switch (getItemViewType(position)) {
            case TYPE_INVITEE:
                view = getInviteeView(position, convertView, parent);
                break;
            case TYPE_MORE:
                view = getLabelView(position, convertView, parent);
                break;
        }

        return view;
    }

    private View getLabelView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and inflates a fresh row without tagging it, so this row is never
        // reused through the tag path. The label counts every invitee, e.g. "7" even though only
        // three invitee rows are shown.
        convertView = LayoutInflater.from(context).inflate(R.layout.row_invitee, parent, false);
        final InviteeHolder holder = new InviteeHolder();
        ButterKnife.inject(holder, convertView);

        holder.avatar.setImageResource(R.drawable.ic_more_contact);
        holder.name.setText(context.getString(R.string.fmt_all_invited_contacts, invitees.size()));


        return convertView;
    }

    private View getInviteeView(int position, View convertView, ViewGroup parent) {
        InviteeHolder holder;

        // New rows store their holder as the tag; recycled rows come only from the invitee type,
        // so the tag holds an InviteeHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout
                            .row_invitee,
                    parent, false);
            holder = new InviteeHolder();
            ButterKnife.inject(holder, convertView);
            convertView.setTag(holder);
        } else
            holder = (InviteeHolder) convertView.getTag();

        // The cast is sound because getView only routes non-null items to this method.
        final Contact invitee = (Contact) getItem(position);

        // Both branches set alpha, because a recycled row may still carry the other opacity.
        // Not-joined invitees are drawn at half opacity.
        if (invitee.isJoined)
            convertView.setAlpha(1f);
        else
            convertView.setAlpha(0.5f);

        String imageUrl = invitee.photo;
        // Takes the upper-cased first letter of the display name for the fallback avatar, which
        // needs a non-empty display name.
        final String firstChar = invitee.getDisplayName().substring(0, 1).toUpperCase();
        if (StringUtil.isNotBlank(imageUrl)) {
            // Loads the photo asynchronously: on success the bitmap is rounded before display, and
            // on failure the same letter avatar used for rows without a photo is shown.
            MainApp.IMAGE_LOADER.displayImage(imageUrl, holder.avatar, new
                    SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String
                                                              imageUri, View view, Bitmap loadedImage) {
                            Bitmap bitmap = ImageUtil.createRoundedBitmap(loadedImage);
                            holder.avatar.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingFailed(String
                                                            imageUri, View view, FailReason failReason) {
                            TextDrawable textDrawable = TextDrawable.builder().buildRound
                                    (firstChar, defaultAvatarColor);
                            holder.avatar.setImageDrawable(textDrawable);
                        }
                    });
        } else {
            TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar,
                    defaultAvatarColor);
            holder.avatar.setImageDrawable(textDrawable);
        }

        holder.name.setText(invitee.getDisplayName());

        return convertView;
    }

    /**
     * Holds the two views of one row; it is stored as the view tag so recycled rows skip the id
     * lookups.
     */
    class InviteeHolder {
        @InjectView(R.id.avatar)
        ImageView avatar;
        @InjectView(R.id.name)
        TextView name;
    }
}
