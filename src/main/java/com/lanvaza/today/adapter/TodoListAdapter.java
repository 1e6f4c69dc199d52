package com.lanvaza.today.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.TodoDetailActivity;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.StringUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TodoListAdapter extends SimpleBaseAdapter<Card> {

    /**
     * Static, so every adapter shares one format, and each new adapter overwrites it from its own
     * context.
     */
    private static String FORMAT_DUETIME;
    private final static int VIEW_TYPE_COUNT = 2;
    public final static String COMPLETE_TODO_TITLE = "complete_todo_title";
    private boolean showCompleted = false; // 是否显示completed
    private int completedCount = 0; // 完成card的数

    public interface OnCardStateChangedListener {
        void onCardStateChanged(Card card);
    }
    public OnCardStateChangedListener cardStateChangedListener;

    public TodoListAdapter(Context context, List<Card> cards) {
        super(context, cards);
        FORMAT_DUETIME = context.getString(R.string.format_datetime_create_event);
    }

    public void setCardStateChangedListener(OnCardStateChangedListener listener) {
        this.cardStateChangedListener = listener;
    }

    public void setShowCompleted(boolean showCompleted) {
        this.showCompleted = showCompleted;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Relies on archived cards sitting after all others, as sortData arranges; e.g. 5 cards
        // with 2 archived shows only the first 3 rows when completed cards are hidden.
        return showCompleted ? super.getCount() : (data.size() - completedCount);
    }

    @Override
    public int getItemResource(int position) {
        // getItemViewType only returns 0 or 1, so the switch always picks a layout.
        int resId = 0;
        switch (getItemViewType(position)) {
            case 0:
                resId = R.layout.row_todo_list;
                break;
            case 1:
                resId = R.layout.row_todo_completed_label;
                break;
        }
        return resId;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        switch (getItemViewType(position)) {
            case 0:
                convertView = getTodoView(position, convertView, holder);
                break;
            case 1:
                convertView = getCompletedLabel(convertView, holder);
                break;
        }

        return convertView;
    }

    public View getTodoView(final int position, View convertView, ViewHolder holder) {
        final Card card = getItem(position);
        // region Checkbox
        CheckBox checkbox = (CheckBox) holder.getView(R.id.checkbox);
        // Clears the listener before setChecked so a recycled row does not fire the previous
        // card's listener with this card's state.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(card.isArchived);
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // With no listener registered, the checkbox still toggles visually but the card is not
            // updated.
            if (cardStateChangedListener != null) {
                card.isArchived = isChecked;
                sortData();
                cardStateChangedListener.onCardStateChanged(card);
            }
        });
        // endregion

        TextView title = (TextView) holder.getView(R.id.title);
        if (card.isArchived) {
            // setFlags replaces every paint flag with just anti-alias and strike-through.
            title.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            title.setTextColor(context.getResources().getColor(R.color.todolist_item_text_done));
        } else {
            // A recycled row may still carry the strike-through from an archived card, so it is
            // cleared here.
            if ((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                title.getPaint().setFlags(title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            title.setTextColor(context.getResources().getColor(R.color.todolist_item_text_undo));
        }
        title.setText(card.content);

        TextView time = (TextView) holder.getView(R.id.due_time);
        StringBuilder sbTime = new StringBuilder();
        if (card.endAt != null) {
            sbTime.append(DateUtil.formatDate(card.endAt, FORMAT_DUETIME)).append(" ");
            // An overdue card that is not archived shows its due time in red; otherwise it is
            // grey.
            if (new Date().after(card.endAt) && !card.isArchived) {
                time.setTextColor(Color.parseColor("#FF5252"));
            } else {
                time.setTextColor(Color.parseColor("#999999"));
            }
        }
        // sbTime is empty only when endAt is null, which hides the due time row.
        if (StringUtil.isNotBlank(sbTime.toString())) {
            time.setVisibility(View.VISIBLE);
            time.setText(sbTime.toString());
        } else {
            time.setVisibility(View.GONE);
        }

        //显示有无闹钟
        ImageView imgHasReminder = (ImageView) holder.getView(R.id.has_reminder);
        // The reminder icon is shown only when the card has a start time.
        if (card.startAt == null) {
            imgHasReminder.setVisibility(View.GONE);
        } else {
            imgHasReminder.setVisibility(View.VISIBLE);
        }

        convertView.setOnClickListener((v) -> {
            Intent intent = new Intent(context, TodoDetailActivity.class);
            intent.putExtra("extra_todo", card);
            // The cast below needs the adapter's context to be an Activity.
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
        });

        return convertView;
    }

    public View getCompletedLabel(View convertView, ViewHolder holder) {
        TextView tvCount = (TextView) holder.getView(R.id.complete_count);
        // Toggling showCompleted changes getCount and redraws the list, so archived rows appear or
        // disappear below the label.
        tvCount.setOnClickListener((v) -> setShowCompleted(!showCompleted));
        tvCount.setVisibility(View.VISIBLE);
        // Shows the archived count computed by countCompletedTask.
        tvCount.setText(context.getString(R.string.fmt_complete_cards, completedCount));
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;
        Card card = getItem(position);
        if (COMPLETE_TODO_TITLE.equals(card.refer)) {
            type = 1;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public void replaceAll(List<Card> elem) {
        super.replaceAll(elem);
        // Counts over the new list, while addAll counts over all held data.
        countCompletedTask(elem);
    }

    @Override
    public void addAll(List<Card> elem) {
        super.addAll(elem);
        countCompletedTask(data);
    }

    public void sortData() {
        // Collections.sort is stable, so cards in the same group keep their relative order; e.g.
        // [done A, label L, undone B] becomes [B, L, A].
        Collections.sort(data, (card1, card2) -> {
            int state = 0;
            if (!card1.isArchived && !card2.isArchived                  // 都是undo状态
                    && !COMPLETE_TODO_TITLE.equals(card1.refer) && !COMPLETE_TODO_TITLE.equals(card2.refer)) {
                state = 0;
            } else if (!card1.isArchived && COMPLETE_TODO_TITLE.equals(card2.refer)) {
                state = -1;
            } else if (!card1.isArchived && card2.isArchived) {         // card1 undo card2 done
                state = -1;
            } else if (COMPLETE_TODO_TITLE.equals(card1.refer) && !card2.isArchived) {
                state = 1;
            } else if (COMPLETE_TODO_TITLE.equals(card1.refer) && card2.isArchived) {
                state = -1;
            } else if (card1.isArchived && !card2.isArchived) {         // card1 done card2 undo
                state = 1;
            } else if (card1.isArchived && COMPLETE_TODO_TITLE.equals(card2.refer)) {
                state = 1;
            } else if (card1.isArchived && card2.isArchived) {          // 都是done状态
                state = 0;
            }
            return state;
        });
        // The count is refreshed after sorting, since a checkbox change alters which cards are
        // archived.
        countCompletedTask(data);
        notifyDataSetChanged();
    }

    private void countCompletedTask(List<Card> elem) {
        // Counts every card with isArchived set, whatever its position.
        completedCount = 0;
        for (Card c : elem) {
            if (c.isArchived) completedCount++;
        }
    }
}
