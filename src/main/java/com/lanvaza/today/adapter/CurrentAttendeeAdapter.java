/*
 * Shows an event's invitees in two sections, those who joined and those who did not, each led by a
 * label row. The constructor and replaceAll split the contacts by isJoined into two lists. Every
 * position method maps a flat row index onto the labels and those lists, dropping a section and
 * its label when its list is empty. Label rows and attendee rows are separate view types, so the
 * list only recycles a row into one of the same kind.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import java.util.List;

public class CurrentAttendeeAdapter extends BaseAdapter {
    private Context context;
    private List<Contact> joinList = new ArrayList<>();
    private List<Contact> refuseList = new ArrayList<>();
    protected int defaultAvatarColor;

    public CurrentAttendeeAdapter(Context context, List<Contact> inviteeList) {
        this.context = context;
        for (int i = 0, len = inviteeList.size(); i < len; i++) {
            Contact invitee = inviteeList.get(i);
            if (invitee.isJoined) {
                joinList.add(invitee);
            } else {
                refuseList.add(invitee);
            }
        }
        defaultAvatarColor = context.getResources().getColor(R.color.default_avatar_color);
    }

    @Override
    public int getCount() {
        // There is one label per non-empty list, so 2 joined and 3 refused give 2 + 3 + 2 = 7
        // rows, while two empty lists give 0.
        int labelCount = 2;
        if (joinList.isEmpty()) {
            labelCount--;
        }
        if (refuseList.isEmpty()) {
            labelCount--;
        }
        return joinList.size() + refuseList.size() + labelCount;
    }

    @Override
    public Object getItem(int position) {
        // Label positions return null. With 2 joined, 0 is a label, 1-2 are joined, 3 is a label,
        // and 4 and up map to refuseList at position - 4. With nobody joined, 0 is the refusal
        // label and position p maps to refuseList at p - 1.
        if (position != 0) {
            if (!joinList.isEmpty()) {
                if (position == joinList.size() + 1) return null;
            }
        } else {
            return null;
        }
        if (position > 0 && position <= joinList.size()) {
            return joinList.get(position - 1);
        } else if (!joinList.isEmpty() && position > joinList.size() + 1) {
            return refuseList.get(position - 2 - joinList.size());
        } else {
            if (!joinList.isEmpty()) {
                return null;
            } else {
                return refuseList.get(position - 1);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks labels: position 0, plus position joined + 1 when someone joined. Every
        // other row is type 0.
        if (position != 0) {
            if (!joinList.isEmpty()) {
                if (position != joinList.size() + 1) {
                    return 0;
                } else {
                    return 1;
                }
            }
        } else {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so a recycled row passed to
        // getLabelView or getAttendeeView was built by that same method.
        return 2;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case 0:
                return getAttendeeView(position, contentView, parent);
            case 1:
                return getLabelView(position, contentView, parent);
            default:
                return null;
        }
    }

    private View getLabelView(int position, View contentView, ViewGroup parent) {
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.row_current_attendee_label, parent, false);
        }
        TextView label = (TextView) contentView.findViewById(R.id.label);
        // Position 0 is the join label only if someone joined. Otherwise this is the refusal
        // label, either at 0 when nobody joined or just after the joined rows.
        if (position == 0 && !joinList.isEmpty()) {
            label.setText(R.string.label_current_join);
        } else {
            label.setText(R.string.label_current_refuse);
        }

        return contentView;
    }

    /**
     * Repeats the constructor's split and then refreshes; the new list replaces both sections
     * entirely.
     */
    public void replaceAll(List<Contact> newData) {
        joinList.clear();
        refuseList.clear();
        for (int i = 0, len = newData.size(); i < len; i++) {
            Contact invitee = newData.get(i);
            if (invitee.isJoined) {
                joinList.add(invitee);
            } else {
                refuseList.add(invitee);
            }
        }
        notifyDataSetChanged();
    }

    private View getAttendeeView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder = null;
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.row_current_attendee, parent, false);
            holder = new ViewHolder();
            ButterKnife.inject(holder, contentView);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        Contact invitee = (Contact) getItem(position);
        holder.name.setText(invitee.getDisplayName());
        // Assumes a non-empty display name, since its first character becomes the fallback round
        // avatar.
        String firstChar = invitee.getDisplayName().substring(0, 1).toUpperCase();
        final TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar, defaultAvatarColor);
        if (StringUtil.isBlank(invitee.photo)) {
            holder.avatar.setImageDrawable(textDrawable);
        } else {
            // A final copy is needed because the anonymous listener below can only capture final
            // locals, and holder is assigned in two branches.
            final ViewHolder finalHolder = holder;
            MainApp.IMAGE_LOADER.displayImage(invitee.photo, holder.avatar, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    finalHolder.avatar.setImageBitmap(ImageUtil.createRoundedBitmap(loadedImage));
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    finalHolder.avatar.setImageDrawable(textDrawable);
                }
            });
        }
        return contentView;
    }

    class ViewHolder {
        @InjectView(R.id.avatar) ImageView avatar;
        @InjectView(R.id.name) TextView name;
    }
}
