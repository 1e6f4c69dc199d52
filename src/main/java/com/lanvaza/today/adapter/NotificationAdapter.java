/*
 * Builds notification rows inside a swipe view. A left swipe passes the row's notification to the
 * delete listener, and a tap on the front part passes its position to the click listener. Each row
 * shows the sender's avatar and name, the content, and a time: a clock time for today or a date
 * for other days. Read notifications use one muted color for all three texts. Both listeners are
 * optional and are read when the event fires, so they may be set after rows are built.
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
import com.lanvaza.client.model.Notification;
import com.lanvaza.client.model.Sender;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.ImageUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.widget.SwipableView;

import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends SimpleBaseAdapter<Notification> {
    /**
     * Read once in the constructor and used as the background of every letter avatar.
     */
    protected int defaultAvatarColor;
    private DeleteNotificationListener deleteListener;
    private ItemClickListener itemClickListener;

    public NotificationAdapter(Context context) {
        // Starts with an empty list, so rows appear only after data is supplied through the base
        // adapter.
        super(context, new ArrayList<>());
        defaultAvatarColor = context.getResources().getColor(R.color.default_avatar_color);
    }

    @Override
    public int getItemResource(int position) {
        return R.layout.row_notificiation;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        final Notification notification = getItem(position);
        final Sender sender = notification.sender;


        SwipableView swipableView = (SwipableView) holder.getView(R.id
                .swipable_view);
        // Swipe settings are applied on every bind, because a recycled view may arrive in any
        // state.
        swipableView.setSwipeMode(SwipableView.SwipeMode.LEFT);
        swipableView.setBackgroundType(SwipableView.BackgroundType.PAST);
        // A new listener is set on each bind and captures this binding's notification, so a
        // recycled view reports the current item and not the one it first showed.
        swipableView.setOnDismissListener(new SwipableView.OnDismissListenerAdapter() {
            @Override
            public void onSwipeLeftDismiss() {
                if (deleteListener != null)
                    deleteListener.onDeleteNotification(notification);
            }
        });

        convertView.findViewById(R.id.front).setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
        final ImageView avatar = (ImageView) holder.getView(R.id.avatar);
        // Falls back to the display name when the sender has no name. Whichever is used must be
        // non-empty for substring(0, 1).
        final String firstChar = (sender.name == null ? sender.getDisplayName() : sender.name)
                .substring(0, 1).toUpperCase();
        // Built once before loading, so the no-URL case and a failed load show the same drawable.
        final TextDrawable textDrawable = TextDrawable.builder().buildRound(firstChar,
                defaultAvatarColor);

        // A recycled row may still be loading the previous sender's photo.
        MainApp.IMAGE_LOADER.cancelDisplayTask(avatar);
        // A blank or missing avatar URL skips the loader and shows the letter avatar directly.
        if (StringUtil.isNotBlank(sender.avatarUrl)) {

            MainApp.IMAGE_LOADER.displayImage(sender.avatarUrl, avatar, new
                    SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View
                                view, Bitmap loadedImage) {
                            Bitmap bitmap = ImageUtil.createRoundedBitmap(loadedImage);
                            avatar.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View
                                view, FailReason failReason) {
                            avatar.setImageDrawable(textDrawable);
                        }
                    });
        } else
            avatar.setImageDrawable(textDrawable);

        TextView name = (TextView) holder.getView(R.id.name);
        name.setText(sender.name == null ? sender.getDisplayName() : sender.name);

        TextView content = (TextView) holder.getView(R.id.content);
        content.setText(notification.content);

        TextView time = (TextView) holder.getView(R.id.time);
        time.setText(formatNotificationTime(notification.createdAt));

        // Both branches set all three text colors, so a recycled row never keeps the read or
        // unread colors of another notification.
        if (notification.isRead) {
            int textColor = context.getResources().getColor(R.color.notification_read_text_color);
            name.setTextColor(textColor);
            content.setTextColor(textColor);
            time.setTextColor(textColor);
        } else {
            int textColor = context.getResources().getColor(R.color
                    .notification_name_text_color);
            name.setTextColor(textColor);

            textColor = content.getResources().getColor(R.color
                    .notification_content_text_color);
            content.setTextColor(textColor);

            textColor = content.getResources().getColor(R.color
                    .notification_time_text_color);
            time.setTextColor(textColor);
        }

        return convertView;
    }

    /**
     * Returns null for a null date. A date that falls today is formatted with the time-only
     * pattern, and any other date with the date-only pattern; both patterns come from string
     * resources.
     */
    public String formatNotificationTime(Date createAt) {
        String strTime = null;
        if (createAt != null) {
            if (DateUtil.isToday(createAt)) {
                strTime = DateUtil.formatDate(createAt, context.getString(R.string
                        .format_time_ampm));
            } else {
                strTime = DateUtil.formatDate(createAt, context.getString(R.string
                        .format_date_only));
            }
        }
        return strTime;
    }

    public void setDeleteListener(DeleteNotificationListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface DeleteNotificationListener {
        public void onDeleteNotification(Notification notification);
    }

    public interface ItemClickListener {
        public void onItemClick(int position);
    }
}
