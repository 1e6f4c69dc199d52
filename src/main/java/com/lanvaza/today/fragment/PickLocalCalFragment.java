/*
 * Shows the device's calendars as a checkable list and stores the chosen calendar accounts under
 * the preference key select_cal_account. onCreateView queries the calendars on an IO thread and
 * hands the cursor to the adapter on the main thread. An empty result skips straight to
 * HomeActivity. The adapter starts from the stored account set and edits that set in place as
 * boxes are toggled. The menu action writes the set back, then finishes or opens HomeActivity
 * depending on the extra_can_return intent flag, and posts a LocalChangeEvent.
 */
package com.lanvaza.today.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.data.CardDataHelper;
import com.lanvaza.data.LocalCalDataHelper;
import com.lanvaza.data.model.LocalCalendar;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.util.TransactionUtil;

import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PickLocalCalFragment extends Fragment {
    @InjectView(R.id.lst_calendar_account) ListView lstCalendars;
    private LocalCalDataHelper calDataHelper;
    private CalendarAccountAdapter adapter;
    /**
     * Assigned only when the activity cannot return, so a null here means the item keeps its
     * inflated title and icon.
     */
    private MenuItem addItem;

    public static PickLocalCalFragment newInstance() {
        return new PickLocalCalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_calendar, container, false);
        // Must run before lstCalendars is used on the next lines, since it fills that field.
        ButterKnife.inject(this, view);

        adapter = new CalendarAccountAdapter(getActivity());
        lstCalendars.setAdapter(adapter);

        calDataHelper = new LocalCalDataHelper(getActivity());
        // Emits at most one cursor. If queryCal throws, the catch emits nothing, so the list stays
        // empty and neither callback below runs.
        Observable.create(new Observable.OnSubscribe<Cursor>() {
            @Override
            public void call(Subscriber<? super Cursor> subscriber) {
                try {
                    subscriber.onNext(calDataHelper.queryCal());
                } catch (Exception e) {
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Cursor>() {
                    @Override
                    public void call(Cursor cursor) {
                        // A zero-row cursor never reaches the adapter here, so the adapter's own
                        // empty check in changeCursor does not fire on this path.
                        if (cursor.getCount() > 0) {
                            adapter.changeCursor(cursor);
                        } else {
                            // The cursor is closed here because the adapter never takes it over in
                            // this branch.
                            cursor.close();
                            TransactionUtil.goToFinish(getActivity(), HomeActivity.class);
                            getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // query errors are ignored
                    }
                });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pick_calendar_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // The extra defaults to false, so a launch without it is treated as the first-run skip
        // mode.
        boolean canReturn = getActivity().getIntent().getBooleanExtra("extra_can_return", false);
        if (!canReturn) {
            addItem = menu.findItem(R.id.menu_add);
            // Replaces the add icon with a Skip title. Toggling any checkbox turns it back into
            // the add action.
            addItem.setIcon(null);
            addItem.setTitle(R.string.skip);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            // This is the adapter's live set, so it already holds every toggle made in the list.
            Set<String> selectedAccounts = adapter.getSelectAccounts();
            MainApp.PREF_UTIL.putStringSet("select_cal_account", selectedAccounts);
            boolean canReturn = getActivity().getIntent().getBooleanExtra("extra_can_return", false);
            if (canReturn) {
                getActivity().finish();
            } else {
                TransactionUtil.goToFinish(getActivity(), HomeActivity.class);
                getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
            }
            // Posted in both branches, after the selection has been stored.
            BusProvider.getInstance().post(new HomeActivity.LocalChangeEvent());
        }
        // Returns the superclass result for every item, including menu_add after it has been
        // handled.
        return super.onOptionsItemSelected(item);
    }

    class CalendarAccountAdapter extends CursorAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        private Set<String> selectAccounts;

        public CalendarAccountAdapter(Context context) {
            // Starts with no cursor and auto-requery off. Rows appear only once changeCursor
            // receives the query result.
            super(context, null, false);
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            // This set is edited in place by the checkbox listeners and later read back through
            // getSelectAccounts.
            selectAccounts = MainApp.PREF_UTIL.getStringSet("select_cal_account");
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return layoutInflater.inflate(R.layout.row_calendar_account, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = getHolder(view);
            final LocalCalendar calendar = LocalCalendar.fromCursor(cursor);
            // Matches case-insensitively anywhere in the name. For example, "My Local Calendar" is
            // shown as the localized local_cal_name string.
            if (calendar.displayName.toLowerCase().contains("local")) {
                holder.textName.setText(context.getString(R.string.local_cal_name));
            } else {
                holder.textName.setText(calendar.displayName);
            }

            // Each row's icon is recoloured with its calendar's color before being attached; it is
            // mutated first, as drawables of one resource share their state.
            GradientDrawable drawable = (GradientDrawable) PickLocalCalFragment.this.getResources().getDrawable(R.drawable.rectangle_cal_icon).mutate();
            drawable.setColor(calendar.color);
            holder.textName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            // Row views are recycled and keep the previous row's listener. Without clearing it
            // first, setChecked would fire that listener and add or remove the previous row's
            // account.
            holder.checkbox.setOnCheckedChangeListener(null);
            holder.checkbox.setChecked(selectAccounts.contains(calendar.own_account));
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Any toggle turns the Skip item back into the add action. The check is needed
                    // because addItem is null when the activity can return.
                    if (addItem != null) {
                        addItem.setTitle(R.string.action_add);
                        addItem.setIcon(R.drawable.ab_action_addtask_submit);
                    }
                    if (isChecked) {
                        // The set is keyed by own_account, so calendars sharing an account share
                        // one checked state across their rows.
                        selectAccounts.add(calendar.own_account);
                    } else {
                        selectAccounts.remove(calendar.own_account);
                    }
                }
            });
            holder.itemBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap anywhere on the row toggles the checkbox. It goes through the listener
                    // above, so the set and menu item update the same way as a direct tap.
                    holder.checkbox.setChecked(!holder.checkbox.isChecked());
                }
            });
        }

        @Override
        public Object getItem(int position) {
            // With no cursor set, the null is passed straight to fromCursor.
            if (mCursor != null) {
                mCursor.moveToPosition(position);
            }
            return LocalCalendar.fromCursor(mCursor);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // An empty cursor pops the back stack instead of being shown, and the current cursor
            // is kept.
            if (cursor.getCount() == 0) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                super.changeCursor(cursor);
            }
        }

        public Set<String> getSelectAccounts() {
            return selectAccounts;
        }
    }

    /**
     * Caches the holder in the view's tag so each recycled row view runs its view lookups only
     * once.
     */
    private ViewHolder getHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    class ViewHolder {
        @InjectView(R.id.name) TextView textName;
        @InjectView(R.id.checkbox) CheckBox checkbox;
        @InjectView(R.id.item) ViewGroup itemBg;
        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * On confirm, adds the clicked calendar's account to the stored selection and opens
     * HomeActivity. Cancel dismisses the dialog with no changes.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            final LocalCalendar cal = (LocalCalendar) adapter.getItem(i);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.fmt_sure_to_import, cal.displayName));
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // import
                    Set<String> selectedAccounts = MainApp.PREF_UTIL.getStringSet("select_cal_account");
                    // Reads the stored set afresh from preferences rather than the adapter's
                    // in-memory set, then writes it back with this account added.
                    selectedAccounts.add(cal.own_account);
                    MainApp.PREF_UTIL.putStringSet("select_cal_account", selectedAccounts);
                    CardDataHelper cardDataHelper = new CardDataHelper(getActivity());
                    // Called before leaving this screen, once the new selection has been stored.
                    cardDataHelper.notifyChange();
                    TransactionUtil.goToFinish(getActivity(), HomeActivity.class);
                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                }
            });
            builder.create().show();
        }
    };
}
