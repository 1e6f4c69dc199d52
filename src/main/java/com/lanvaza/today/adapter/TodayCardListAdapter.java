/*
 * Supplies the rows of a RecyclerView that lists day cards under sticky date headers: events and
 * articles, weather, a to-do summary and a footer spacer. One list of TodayCardViewModel entries
 * backs every position. getItemViewType reads each entry's card to pick a row type,
 * onCreateViewHolder inflates the matching layout and onBindViewHolder passes the entry to a
 * binder for that type. getHeaderId groups entries by dateInMilli, and the binders compare
 * neighbouring ids to hide the shadow at the end of each day. Tapping a card opens a detail
 * activity, while share, edit and delete report to an OnQuickActionClickListener that must be set
 * first.
 */
package com.lanvaza.today.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Weather;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.ShowArticlesActivity;
import com.lanvaza.today.activity.ShowEventActivity;
import com.lanvaza.today.activity.ShowPictureActivity;
import com.lanvaza.today.activity.ShowPocketActivity;
import com.lanvaza.today.activity.TodoListActivity;
import com.lanvaza.today.activity.WeatherDetailActivity;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.util.WeatherIconMapper;
import com.lanvaza.widget.QuickActionView;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TodayCardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<TodayCardListAdapter.HeaderViewHolder> {
    /**
     * Receives share, edit and delete taps from event rows. It is set through
     * setOnQuickActionClickListener and read only when a click happens.
     */
    private OnQuickActionClickListener onQuickActionClickListener;

    /**
     * Date patterns are read once from string resources in the constructor. getDateLabelString
     * uses the no-year pattern for dates in the current year and this one for other years.
     */
    private String FORMAT_YEAR_DATE_LABEL;
    private String FORMAT_MONTH_LABEL;

    /**
     * Backs every position. A footer entry has a null card, and updateData keeps it at the end.
     */
    private List<TodayCardViewModel> models = new ArrayList<>();
    /**
     * Used to inflate rows, read strings and start activities. The activity launches cast it to
     * Activity, so it must be one.
     */
    private Context context;

    public TodayCardListAdapter(Context context) {
        this.context = context;
        FORMAT_YEAR_DATE_LABEL = context.getString(R.string.format_list_date_label);
        FORMAT_MONTH_LABEL = context.getString(R.string.format_list_date_label_no_year);
    }

    /**
     * Appends at the end, after any footer already present, and redraws the whole list.
     */
    public void addItem(TodayCardViewModel model) {
        models.add(model);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View itemView;
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            // The footer type -1 comes from getItemViewType for a null card. This case has no
            // break, so it also runs the default log before leaving the switch.
            case -1:
                itemView = inflater.inflate(R.layout.layout_card_list_footer, parent, false);
                holder = new FooterViewHolder(itemView);
            // Any view type other than -1, 0, 3, 4 or 5 leaves holder null.
            default:
                LogUtil.d("ViewHolder",viewType);
                break;
            case Card.EVENT_VIEW:
            case Card.ARTICLES_VIEW:
                itemView = inflater.inflate(R.layout.row_event_item, parent, false);
                holder = new EventViewHolder(itemView);
                break;
            case Card.WEATHER_VIEW:
                itemView = inflater.inflate(R.layout.row_weather_item, parent, false);
                holder = new WeatherViewHolder(itemView);
                break;
            case Card.TODO_VIEW:
                itemView = inflater.inflate(R.layout.row_todo_card, parent, false);
                holder = new TodoViewHolder(itemView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is recomputed from the same entry, so each cast below matches the holder that
        // onCreateViewHolder built for that type.
        TodayCardViewModel model = models.get(position);
        switch (getItemViewType(position)) {
            case -1:
                bindFooterViewHolder(model,(FooterViewHolder)holder,position);
                break;
            case Card.EVENT_VIEW:
            case Card.ARTICLES_VIEW:
                bindEventViewHolder(model, (EventViewHolder) holder, position);
                break;
            case Card.WEATHER_VIEW:
                bindWeatherViewHolder(model, (WeatherViewHolder) holder, position);
                break;
            case Card.TODO_VIEW:
                bindTodoViewHolder(model, (TodoViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public int getItemViewType(int position) {
        TodayCardViewModel model = models.get(position);
        // A null card marks the footer. Otherwise the card's own viewType is used, and only 0, 3,
        // 4 and 5 get bound.
        return model.card != null ?  model.card.viewType : -1;
    }

    public TodayCardViewModel getItem(int position) {
        return models.get(position);
    }

    /**
     * Scans for the first entry whose card _id equals the given card's _id, removes it and
     * notifies that index. pos counts the entries skipped, so a match at index 2 notifies 2.
     */
    public void remove(Card card) {
        int pos = 0;
        for (TodayCardViewModel model : models) {
            if (card._id.equals(model.card._id)) {
                models.remove(model);
                break;
            }
            pos++;
        }
        notifyItemRemoved(pos);
    }

    /**
     * Replaces the content with newModels but keeps the footer. The old last entry is saved first
     * and re-added after the new entries only if its card is null. If the list was empty, or its
     * last entry has a card, nothing is kept.
     */
    public void updateData(List<TodayCardViewModel> newModels) {
        TodayCardViewModel footerModel = null;
        if (!models.isEmpty()) {
            footerModel = models.get(models.size() - 1);
        }
        models.clear();
        models.addAll(newModels);
        if (footerModel != null && footerModel.card == null) {
            models.add(footerModel);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the time text from the card and model.extra. All-day cards and extra "middle" show
     * the all-day string. "starts" shows the cross-day starts label above the start time, "ends"
     * shows the ends label above the end time, and any other value shows the start time above the
     * end time.
     */
    private void bindEventViewHolder(final TodayCardViewModel model, EventViewHolder holder, final int position) {
        String strTimeDuration;
        if (model.card.isAllDay()) {
            strTimeDuration = context.getString(R.string.all_day);
        } else if ("starts".equals(model.extra)) {
            strTimeDuration = context.getString(R.string.cross_day_starts) + "\n" +
                    DateUtil.getFormattedTime(model.card.startAt, context);
        } else if ("ends".equals(model.extra)) {
            strTimeDuration = context.getString(R.string.cross_day_ends) + "\n" +
                    DateUtil.getFormattedTime(model.card.endAt, context);
        } else if ("middle".equals(model.extra)){
            strTimeDuration = context.getString(R.string.all_day);
        } else {
            strTimeDuration = DateUtil.getFormattedTime(model.card.startAt, context)
                    + "\n" + DateUtil.getFormattedTime(model.card.endAt, context);
        }
        holder.time.setText(strTimeDuration);
        // Clears the time view's drawables when the card has no recurrence entry or its first
        // entry is blank. recurrence must not be null.
        if (model.card.recurrence.isEmpty() || !StringUtil.isNotBlank(model.card.recurrence.get(0))) {
            holder.time.setCompoundDrawables(null, null, null, null);
        }
        holder.title.setText(model.card.content);
        holder.front.setOnClickListener(view -> jumpToDetail(model.card));

        // Hides the shadow when the next position has a different header id. That happens on the
        // last card of a date, and on the last position, where getHeaderId(position + 1) is out of
        // range and returns 0.
        if (getHeaderId(position) != getHeaderId(position + 1)) {
            holder.shadow.setVisibility(View.GONE);
        } else {
            holder.shadow.setVisibility(View.VISIBLE);
        }

        setActionClickListener(model.card, holder.share, holder.delete, holder.edit);
    }

    /**
     * Shows a fixed title and the card's sourceStr as the count. The count's colour depends only
     * on whether note is blank.
     */
    private void bindTodoViewHolder(final TodayCardViewModel model, TodoViewHolder holder, final int position) {
        holder.title.setText(R.string.todo_card_title);
        holder.count.setText(model.card.sourceStr);
        if (StringUtil.isBlank(model.card.note)) {
            holder.count.setTextColor(Color.parseColor("#000000"));
        } else {
            holder.count.setTextColor(Color.parseColor("#FF5252"));
        }

        holder.front.setTag(model.card);
        holder.front.setOnClickListener(view -> jumpToDetail(model.card));

        if (getHeaderId(position) != getHeaderId(position + 1)) {
            holder.shadow.setVisibility(View.GONE);
        } else {
            holder.shadow.setVisibility(View.VISIBLE);
        }
    }

    private void bindWeatherViewHolder(final TodayCardViewModel model, final WeatherViewHolder holder, final int position) {
        // For weather cards, source must hold a Weather object, or this cast fails.
        Weather weather = (Weather) model.card.source;
        holder.desc.setText(weather.name+ ", " + weather.description);
        // The image is replaced only when the mapper knows weather.icon; a result of -1 leaves the
        // current image in place.
        if (WeatherIconMapper.getIconId(weather.icon) != -1) {
            holder.icon.setImageResource(WeatherIconMapper.getIconId(weather.icon));
        }
        // Converts Kelvin to Celsius and truncates toward zero, so 293.65 gives 20.5 and shows
        // 20°.
        holder.temp.setText((int)(weather.temp - 273.15) + "°");

        if (getHeaderId(position) != getHeaderId(position + 1)) {
            holder.shadow.setVisibility(View.GONE);
        } else {
            holder.shadow.setVisibility(View.VISIBLE);
        }

        holder.itemView.setOnClickListener(v -> {
            context.startActivity(new Intent(context, WeatherDetailActivity.class));
            ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
        });
    }

    /**
     * The footer only adds space: its stretch view gets the full width and model.height pixels of
     * height, replacing its previous layout params.
     */
    private void bindFooterViewHolder(TodayCardViewModel model,FooterViewHolder holder,int position){
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,model.height);
        holder.stretchView.setLayoutParams(layoutParams);
    }

    public void setOnQuickActionClickListener(OnQuickActionClickListener onQuickActionClickListener) {
        this.onQuickActionClickListener = onQuickActionClickListener;
    }

    /**
     * Each view sends its click, with this card, to onQuickActionClickListener. That listener must
     * be set before any click arrives.
     */
    private void setActionClickListener(final Card card, View... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setOnClickListener(view -> onQuickActionClickListener.onQuickActionClick(view,card));
        }
    }

    /**
     * Null cards are ignored. A card with a non-blank refer that is not an event view is routed by
     * refer and type to the picture, articles, pocket or to-do screen, each with its own extra
     * key. An unmatched refer starts nothing. Every other card, events included, opens the event
     * screen.
     */
    private void jumpToDetail(Card card) {
        if (card == null) {
            return;
        }
        Intent intent;
        if (!StringUtil.isBlank(card.refer) && card.viewType != Card.EVENT_VIEW) {
            if ("feed".equals(card.refer) && "images".equals(card.type)) {
                intent = new Intent(context, ShowPictureActivity.class);
                intent.putExtra("dribbble", card);
            } else if ("feed".equals(card.refer) && "articles".equals(card.type)) {
                intent = new Intent(context, ShowArticlesActivity.class);
                intent.putExtra("extra_card", card);
            } else if ("pocket".equals(card.refer)) {
                intent = new Intent(context, ShowPocketActivity.class);
                intent.putExtra("bundle_pocket", card);
            } else if ("todos".equals(card.refer)) {
                intent = new Intent(context, TodoListActivity.class);
            } else {
                return;
            }
        } else {
            intent = new Intent(context, ShowEventActivity.class);
            intent.putExtra("extra_event", card);
        }
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_date_label, parent, false);
        return new HeaderViewHolder(itemView);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int position) {
        // Formats the day from this entry's dateInMilli, then blanks the label when the entry is
        // the footer.
        TodayCardViewModel model = models.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(model.dateInMilli);
        viewHolder.dateLabel.setText(getDateLabelString(calendar.getTime()));
        if (models.get(position).card == null) {
            viewHolder.dateLabel.setText(null);
        }
    }

    /**
     * Finds the first entry whose dateInMilli equals the given day's local midnight; cloning
     * leaves the caller's Calendar unchanged. An entry matches only if it stores that midnight
     * exactly, and a day with no entry returns 0, the same as a match at the first position.
     */
    public int getDateIndex(Calendar date) {
        Calendar dateCopy = (Calendar) date.clone();
        dateCopy.set(Calendar.HOUR_OF_DAY, 0);
        dateCopy.set(Calendar.MINUTE, 0);
        dateCopy.set(Calendar.SECOND, 0);
        dateCopy.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < models.size(); i++) {
            TodayCardViewModel model = models.get(i);
            if (dateCopy.getTimeInMillis() == model.dateInMilli) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Uses yesterday, today or tomorrow for a difference of -1, 0 or 1 days between the local
     * days. Other dates use the month-only format in the current year and the year format
     * otherwise.
     */
    private String getDateLabelString(Date date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        Calendar calToday = Calendar.getInstance();
        String strResult;

        // Days between the two midnights, rounded over a daylight-saving hour.
        switch ((int) Math.round((DateUtil.getDateStart(date).getTime()
                - DateUtil.getDateStart(calToday.getTime()).getTime()) / (double) DateUtils.DAY_IN_MILLIS)) {
            case -1:
                strResult = context.getString(R.string.yesterday);
                break;
            case 0:
                strResult = context.getString(R.string.today);
                break;
            case 1:
                strResult = context.getString(R.string.tomorrow);
                break;
            // For example, a date two days ahead gives a difference of 2; in the current year it
            // uses the no-year pattern.
            default:
                if (calDate.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                    strResult = DateUtil.formatDate(date, FORMAT_MONTH_LABEL);
                } else {
                    strResult = DateUtil.formatDate(date, FORMAT_YEAR_DATE_LABEL);
                }
                break;
        }
        return strResult;
    }

    @Override
    public long getHeaderId(int position) {
        long dateInMilli;
        if (position >= 0 && position < models.size()) {
            TodayCardViewModel model = models.get(position);
            dateInMilli = model.dateInMilli;
        } else {
            dateInMilli = 0;
        }
        return dateInMilli;
    }

    /**
     * onQuickActionClick receives the tapped share, edit or delete view together with its card.
     */
    public interface OnQuickActionClickListener {
        void onQuickActionClick(View view, Card card);
        void onOpenAddDialog(Date date);
    }

    /**
     * Holds one event or article row. ButterKnife.inject in the constructor fills every annotated
     * field from itemView, so the fields are ready once construction returns.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.time)
        TextView time;
        @InjectView(R.id.event_title)
        TextView title;
        @InjectView(R.id.front)
        View front;
        @InjectView(R.id.item_bg)
        QuickActionView actionView;
        @InjectView(R.id.share)
        View share;
        @InjectView(R.id.edit)
        View edit;
        @InjectView(R.id.delete)
        View delete;
        @InjectView(R.id.shadow)
        View shadow;

        public EventViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    public static class TodoViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.title)
        TextView title;
        @InjectView(R.id.front)
        View front;
        @InjectView(R.id.count)
        TextView count;
        @InjectView(R.id.shadow)
        View shadow;

        public TodoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    public static class WeatherViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.icon)
        ImageView icon;
        @InjectView(R.id.temp)
        TextView temp;
        @InjectView(R.id.desc)
        TextView desc;
        @InjectView(R.id.shadow)
        View shadow;

        public WeatherViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.stretch_view)
        View stretchView;
        public FooterViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }

    /**
     * Holds a sticky date header. dateLabel shows the day name or date, or nothing for the footer.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.date)
        TextView dateLabel;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.inject(this, itemView);
        }
    }


    /**
     * One list entry: a card together with the day it belongs to, or the footer spacer when the
     * card is null.
     */
    public static class TodayCardViewModel {
        public TodayCardViewModel(Card card,long dateInMilli){
            this.card = card;
            this.dateInMilli = dateInMilli;
        }
        public Card card;
        /**
         * Set to starts, ends or middle to choose the cross-day time text for event rows. Any
         * other value, including null, shows the start and end times.
         */
        public String extra;
        /**
         * The header grouping key, and the value that getDateIndex matches against local midnight.
         */
        public long dateInMilli;
        /**
         * Height in pixels given to the footer's stretch view. It is not read for other entries.
         */
        public int height;
    }
}
