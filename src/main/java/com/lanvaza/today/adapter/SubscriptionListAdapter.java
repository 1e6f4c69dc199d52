/*
 * Supplies a list view with a title row followed by one row per third-party subscription, starting
 * from three fixed entries (local calendar, Evernote, Github) marked disconnected. Only position 0
 * is a title, so getCount, getItem and getItemViewType all shift by one against the backing list.
 * updateServices maps service records named "evernote" or "github" onto those entries through
 * updateItem. updateItem copies the connected flag and the raw record in place and then asks the
 * list to redraw. getView inflates a new row on each call and binds its holder fields through
 * ButterKnife.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lanvaza.client.model.Service;
import com.lanvaza.today.R;
import com.lanvaza.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class SubscriptionListAdapter extends BaseAdapter {
    public static final String TAG = SubscriptionListAdapter.class.getSimpleName();
    public static final String ICON_LOCAL_CAL = "icon_local_calendar";
    public static final String ICON_POCKET = "icon_pocket";
    public static final String ICON_EVERNOTE = "icon_evernote";
    public static final String ICON_GITHUB = "icon_github";
    public static final String ICON_GOOGLE_CALENDAR = "icon_google_calendar";
    public static final int VIEW_TYPE_TITLE = 0;
    public static final int VIEW_TYPE_SERVICE = 1;
    private DisplayImageOptions iconOption = (new DisplayImageOptions.Builder())
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    private Context context;
    /**
     * Backing rows in display order: index i is shown at list position i + 1, because position 0
     * holds the title.
     */
    private List<Subscription> thirdPartSubscriptions = new ArrayList<>();

    public SubscriptionListAdapter(Context context) {
        super();
        this.context = context;
        // One shared empty Service is the raw record of all three defaults until updateItem
        // replaces it on a matching entry.
        Service empty = new Service();

        // The local calendar entry takes both its name and its description from the same string
        // resource, and updateServices has no case that maps onto it.
        Subscription sp = new Subscription(context.getString(R.string.local_cal_desc),
                ICON_LOCAL_CAL, context.getString(R.string.local_cal_desc), false, empty);
        thirdPartSubscriptions.add(sp);

        sp = new Subscription("Evernote", ICON_EVERNOTE, context.getString(R.string.evernote_desc),
                false, empty);
        thirdPartSubscriptions.add(sp);

        sp = new Subscription("Github", ICON_GITHUB, context.getString(R.string.github_desc),
                false, empty);
        thirdPartSubscriptions.add(sp);
    }
    
    @Override
    public int getCount() {
        // One extra row for the title; for example, the three default subscriptions give a count
        // of 4.
        return thirdPartSubscriptions.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the title and has no item; position 2 returns list index 1, which is
        // Evernote in the default order.
        return (position == 0) ? null : thirdPartSubscriptions.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // convertView is never reused; a row is inflated anew each time, so the view type alone
        // picks the layout.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_TITLE:
                convertView = inflater.inflate(R.layout.row_subscription_title, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.title);
                if (position == 0) {
                    title.setText(R.string.title_third_part);
                    convertView.findViewById(R.id.divider).setVisibility(View.GONE);
                } else {
                    title.setText(R.string.title_find_more);
                    convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }
                break;
            case VIEW_TYPE_SERVICE:
                convertView = inflater.inflate(R.layout.row_subscription_service, parent, false);
                ServiceViewHolder serviceViewHolder = new ServiceViewHolder();
                ButterKnife.inject(serviceViewHolder, convertView);
                // Not null here, because the service type is only returned for positions above 0.
                Subscription subscription = (Subscription) getItem(position);
                serviceViewHolder.name.setText(subscription.name);
                serviceViewHolder.desc.setText(subscription.desc);
                serviceViewHolder.icon.setImageResource(getImageResByType(subscription.icon));
                serviceViewHolder.connectionStatus.setText(
                        subscription.subscription ? R.string.connection_on : R.string.connection_off);
                // INVISIBLE rather than GONE hides the local calendar's status while keeping its
                // layout space.
                if (ICON_LOCAL_CAL.equals(subscription.icon)) {
                    serviceViewHolder.connectionStatus.setVisibility(View.INVISIBLE);
                } else {
                    serviceViewHolder.connectionStatus.setVisibility(View.VISIBLE);
                }
                break;
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, because the list
        // recycles rows by type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? VIEW_TYPE_TITLE : VIEW_TYPE_SERVICE;
    }

    /**
     * Records with any other name are skipped; a null name would throw from the string switch.
     */
    public void updateServices(List<Service> serviceList) {
        for (Service service : serviceList) {
            switch (service.name) {
                case "evernote":
                    // Name and icon must equal the constructor's defaults, because updateItem
                    // finds rows by both.
                    Subscription sp = new Subscription("Evernote", ICON_EVERNOTE,
                            context.getString(R.string.evernote_desc), service.isActive, service);
                    updateItem(sp);
                    break;
                case "github":
                    sp = new Subscription("Github", ICON_GITHUB,
                            context.getString(R.string.github_desc), service.isActive, service);
                    updateItem(sp);
                    break;
            }
        }
    }

    public void updateItem(Subscription subscription) {
        // Rx walks the list synchronously and updates every match in place rather than replacing
        // it. Completion calls notifyDataSetChanged even when nothing matched, while an error is
        // only logged.
        Observable.from(thirdPartSubscriptions).filter(sp -> sp.icon.equals(subscription.icon) && sp.name.equals(subscription.name))
                .subscribe(
                        sp -> {
                            sp.subscription = subscription.subscription;
                            sp.rawData = subscription.rawData;
                        },
                        e -> LogUtil.e(TAG, "update fail", e), () -> notifyDataSetChanged());
    }

    /**
     * An unknown key leaves res at 0, and a null key throws from the string switch.
     */
    private int getImageResByType(String type) {
        int res = 0;
        switch (type) {
            case ICON_POCKET:
                res = R.drawable.ic_pocket;
                break;
            case ICON_EVERNOTE:
                res = R.drawable.ic_evernote;
                break;
            case ICON_GITHUB:
                res = R.drawable.ic_github;
                break;
            case ICON_GOOGLE_CALENDAR:
                res = R.drawable.ic_google_calendar;
                break;
            case ICON_LOCAL_CAL:
                res = R.drawable.ic_local_cal;
                break;
        }
        return res;
    }

    /**
     * Java serialization also needs the value held in rawData to be serializable, because that
     * field is typed Object.
     */
    public static class Subscription implements Serializable{
        public String refer;
        public String name;
        public String icon;
        public String desc;
        /**
         * Whether the service is connected; it chooses the on or off label in getView.
         */
        public boolean subscription;
        public Object rawData;

        public Subscription(String name, String icon, String desc, boolean subscription, Object rawData) {
            this.name = name;
            this.icon = icon;
            this.desc = desc;
            this.subscription = subscription;
            this.rawData = rawData;
        }
    }

    /**
     * Fields are package-private so the injector class in the same package can assign them.
     */
    static class ServiceViewHolder {
        @InjectView(R.id.name) TextView name;
        @InjectView(R.id.desc) TextView desc;
        @InjectView(R.id.icon) ImageView icon;
        @InjectView(R.id.switcher) TextView connectionStatus;
    }
}
