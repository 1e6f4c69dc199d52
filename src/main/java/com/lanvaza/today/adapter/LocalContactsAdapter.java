/*
 * Fills rows of local contacts and lets the user pick several of them by tapping. A row shows its
 * section letter only when it differs from the previous contact's letter. The avatar shows a
 * selected icon when the contact's id is in selectedContactIds, and otherwise the contact's photo
 * or a letter avatar. A tap toggles the id in that set and swaps the avatar at once. A tap made
 * while the set is empty first notifies the SelectListener, and finishSelect with cancel empties
 * the set and redraws.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.amulyakhare.textdrawable.TextDrawable;
import com.lanvaza.data.model.LocalContact;
import com.lanvaza.today.R;
import com.lanvaza.util.ImageUtil;

import java.util.HashSet;
import java.util.List;

public class LocalContactsAdapter extends BaseContactsAdapter<LocalContact> {
    /**
     * Selection is kept by contact id rather than in the views, so it survives row recycling.
     * getSelectedContactIds hands out this same live set.
     */
    private HashSet<Long> selectedContactIds = new HashSet<>();
    private SelectListener selectListener;

    public LocalContactsAdapter(Context context, List<LocalContact> data) {
        super(context, data);
    }

    @Override
    protected void setListItem(ViewHolder holder, View itemView, int position) {
        final LocalContact contact = (LocalContact) getItem(position);

        // A contact that shares the previous contact's letter, e.g. two names under "A", hides the
        // letter. INVISIBLE is used rather than GONE, so the letter's space stays and the names
        // line up.
        if (contact.getLetter().equals(getPreviousLetter(position))) {
            holder.letter.setVisibility(View.INVISIBLE);
        } else {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(contact.getLetter());
        }

        holder.name.setText(contact.name);

        // Every bind sets the avatar, so a recycled row never shows the previous contact's
        // selection state.
        if (selectedContactIds.contains(contact.id))
            holder.avatar.setImageResource(R.drawable.ic_contact_selected);
        else
            setAvatar(contact, holder);

        itemView.setOnClickListener(view -> {
            // The check runs before the set changes. onStartSelect therefore fires on the tap that
            // begins a selection, including a tap that deselects nothing.
            if (selectListener != null && selectedContactIds.isEmpty()) {
                selectListener.onStartSelect();
            }

            if (selectedContactIds.contains(contact.id)) {
                selectedContactIds.remove(contact.id);
                setAvatar(contact, holder);
            } else {
                selectedContactIds.add(contact.id);
                holder.avatar.setImageResource(R.drawable.ic_contact_selected);
            }
        });
    }

    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public HashSet<Long> getSelectedContactIds() {
        return selectedContactIds;
    }

    public void finishSelect(boolean isCancel) {
        // With isCancel false the selection is left as it is, so the caller can still read it
        // through getSelectedContactIds.
        if (isCancel) {
            selectedContactIds.clear();
            notifyDataSetChanged();
        }
    }

    private String getPreviousLetter(int position) {
        // Position 0 has no previous contact, so it returns a fixed value instead of reading index
        // -1.
        return position == 0 ? "" : contacts.get(position - 1).getLetter();
    }

    private void setAvatar(LocalContact contact, ViewHolder holder) {
        // A thumbnail only decides the branch; the full photo stream is decoded synchronously on
        // the calling thread and then rounded.
        if (contact.thumbnail != null) {
            Bitmap avatarBm = BitmapFactory.decodeStream(contact.openPhoto(context));
            holder.avatar.setImageBitmap(ImageUtil.createRoundedBitmap(avatarBm));
        } else {
            // Needs a non-empty name to take its first letter.
            final String firstChar = contact.name.substring(0, 1).toUpperCase();
            TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar,
                    defaultAvatarColor);
            holder.avatar.setImageDrawable(textDrawable);
        }
    }

    public interface SelectListener {
        void onStartSelect();
    }
}
