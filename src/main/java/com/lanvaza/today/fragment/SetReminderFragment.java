/*
 * Dialog that lets the user pick when to be reminded of an event. Its arguments supply the current
 * reminder minutes and an all-day flag, and the flag chooses which static index-to-minutes table
 * drives the list. Each row shows one table entry as a radio option, checked when its minutes
 * match the current selection. Choosing a row records its minutes, marks the result to be saved
 * and dismisses. On detach, a saved result is handed to the AddItemFragment found by its tag.
 */
package com.lanvaza.today.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.activity.ShowEventActivity;
import com.lanvaza.today.adapter.SimpleBaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetReminderFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Tag under which the dialog is shown; the two argument keys below carry the initial minutes
     * and the all-day flag from newInstance to onCreate.
     */
    public static final String TAG = "tag_reminder_dialog";
    public static final String ARG_MINUTES = "arg_minutes";
    public static final String ARG_ALL_DAY = "ARG_ALL_DAY";
    private int selectMinutes;
    private boolean isAllDay;

    // option index -> minutes before the event
    private static final HashMap<Integer, Integer> INDEX_MINUTES_MAP = new HashMap<Integer, Integer>() {{
        put(0, Card.REMINDER_NONE);
        put(1, Card.REMINDER_IMMEDIATE);
        put(2, Card.REMINDER_5_MIN);
        put(3, Card.REMINDER_15_MIN);
        put(4, Card.REMINDER_30_MIN);
        put(5, Card.REMINDER_1_HOUR);
        put(6, Card.REMINDER_1_DAY);
        put(7, Card.REMINDER_1_WEEK);
    }};

    // option index -> minutes relative to the start of an all-day event
    private static final HashMap<Integer, Integer> INDEX_ALL_DAY_MINUTES_MAP = new HashMap<Integer, Integer>() {{
        put(0, Card.REMINDER_8AM);
        put(1, Card.REMINDER_1_DAY_8AM);
        put(2, Card.REMINDER_2_DAY_8AM);
        put(3, Card.REMINDER_1_WEEK_8AM);
    }};

    /**
     * Active option table, chosen in onCreate; the adapter maps each row position to minutes
     * through it, so its keys must run from 0 to size minus one.
     */
    private HashMap<Integer, Integer> indexMinutesMap;

    /**
     * Set only when the user commits a choice; any other dismissal leaves it false, so onDetach
     * pushes nothing.
     */
    private boolean saveResult;

    public static SetReminderFragment newInstance(boolean isAllDay, int minutes) {
        SetReminderFragment fragment = new SetReminderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MINUTES, minutes);
        args.putBoolean(ARG_ALL_DAY, isAllDay);
        fragment.setArguments(args);
        return fragment;
    }

    public SetReminderFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectMinutes = getArguments().getInt(ARG_MINUTES);
            isAllDay = getArguments().getBoolean(ARG_ALL_DAY);

            indexMinutesMap = isAllDay ? INDEX_ALL_DAY_MINUTES_MAP : INDEX_MINUTES_MAP;
        }
    }

    @InjectView(R.id.options)
    ListView optionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_set_reminder, container);
        ButterKnife.inject(this, view);
        // The copied values only give the adapter its row count; each row reads its own minutes
        // from indexMinutesMap by position, so position 2 in the timed table yields
        // Card.REMINDER_5_MIN.
        final ArrayList<Integer> minutes = new ArrayList<>();
        minutes.addAll(indexMinutesMap.values());
        optionList.setAdapter(new ReminderOptionsAdapter(getActivity(), minutes));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DatePickerAnimationSytle;
        dialog.setTitle(R.string.remind_time_title);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Looks up the platform dialog's title divider by name; it may not exist, hence the null
        // check before recolouring it.
        final int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        final View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(R.color.global_brand_blue));
        }

        return dialog;
    }

    @Override
    public void onDetach() {
        // Delivery happens only after a commit and only under the two listed host activities, and
        // it runs before super.onDetach while getActivity() still returns the host.
        if (saveResult && (getActivity() instanceof HomeActivity || getActivity() instanceof ShowEventActivity)) {
            final AddItemFragment fragment = (AddItemFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
            fragment.setReminder(selectMinutes);
        }
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Cancel dismisses without setting saveResult; save keeps the current selectMinutes and
        // commits it on detach.
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.save) {
            saveResult = true;
            dismiss();
        }
    }

    class ReminderOptionsAdapter extends SimpleBaseAdapter<Integer> {

        public ReminderOptionsAdapter(Context context, List<Integer> items) {
            super(context, items);
        }

        @Override
        public int getItemResource(int position) {
            return R.layout.row_reminder_setting;
        }

        @Override
        public View getItemView(final int position, View convertView, final ViewHolder holder) {
            final RadioButton radioButton = (RadioButton) holder.getView(R.id.radio);
            final TextView optionName = (TextView) holder.getView(R.id.optionName);
            // Removes the listener a recycled row may still carry, so the setChecked below cannot
            // fire it and dismiss the dialog.
            radioButton.setOnCheckedChangeListener(null);

            // Unboxes the table value for the comparison, so the row whose minutes equal the
            // current selection is the one checked.
            radioButton.setChecked(indexMinutesMap.get(position) == selectMinutes);

            // Any checked change selects this row's minutes, refreshes the checks and commits by
            // dismissing.
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                selectMinutes = indexMinutesMap.get(position);
                notifyDataSetChanged();
                saveResult = true;
                dismiss();
            });
            ((ViewGroup) radioButton.getParent()).setOnClickListener(view -> {
                selectMinutes = indexMinutesMap.get(position);
                notifyDataSetChanged();
                saveResult = true;
                dismiss();
            });
            // A throwaway Card turns the row's minutes into the reminder name that Card displays.
            final Card card = new Card();
            card.setCardReminder(indexMinutesMap.get(position));
            optionName.setText(card.getReminderTypeName(context));
            return convertView;
        }
    }
}
