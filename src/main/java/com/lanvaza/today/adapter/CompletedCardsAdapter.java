/*
 * Shows a list of cards, each row giving the card's text and either its start time or its time
 * span. setData replaces the adapter's own copy of the list and refreshes the view. getView reuses
 * rows, keeping a ViewHolder in each row's tag so the widgets are looked up only once per row.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CompletedCardsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<Card> cards = new ArrayList<>();
    /**
     * Static, so every instance shares it; each constructor reloads it from its own context's
     * string resources.
     */
    private static String FORMAT_DATE;

    public CompletedCardsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        FORMAT_DATE = context.getString(R.string.format_datetime_create_event);
    }

    public void setData(List<Card> data) {
        cards.clear();
        cards.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and injected only when no recycled row is offered; otherwise the
        // holder stored in its tag is reused.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.row_complete_cards, parent, false);
            holder = new ViewHolder();
            ButterKnife.inject(holder, contentView);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        Card card = (Card) getItem(position);
        holder.content.setText(card.content);
        // A card with no end shows just its start time in the create-event format.
        if (card.endAt == null) {
            holder.time.setText(DateUtil.formatDate(card.startAt, FORMAT_DATE));
        } else {
            holder.time.setText(getTimeDuration(card.startAt, card.endAt));
        }

        return contentView;
    }

    private String getTimeDuration(Date startDate, Date endDate) {
        String strTimeDuration;
        // On the same day the start is shown in full and the end as HH:mm, so 09:00 to 11:30 gives
        // the start in format_year_time followed by " - 11:30". On different days the start is
        // shown as HH:mm and the end in the full format_datetime pattern.
        if (DateUtil.isSameDay(startDate, endDate)) {
            strTimeDuration = DateUtil.formatDate(startDate, context.getString(R.string.format_year_time)) +
                    " - " + DateUtil.formatDate(endDate, "HH:mm");
        } else {
            strTimeDuration = DateUtil.formatDate(startDate, "HH:mm") +
                    " - " + DateUtil.formatDate(endDate, context.getString(R.string.format_datetime));
        }
        return strTimeDuration;
    }

    class ViewHolder {
        @InjectView(R.id.content) TextView content;
        @InjectView(R.id.time) TextView time;
    }
}
