/*
 * Builds the screen that creates a new calendar Card or edits an existing one. onCreate fills the
 * card from the fragment arguments, onCreateView binds the views, and initWidgets shows the card's
 * title, times, reminder, recurrence and note. Date and time pickers, the all-day switch and the
 * reminder and repeat dialogs write straight into card.startAt, card.endAt, the reminder and
 * card.recurrence. currentSelectCal is the working calendar shared by onDateSet and onTimeSet. The
 * add menu item asks CardPresenter to create or update the card, and the presenter's results come
 * back through onSuccess, onError and onReturn, while location and invitees come back from other
 * activities through onActivityResult.
 */
package com.lanvaza.today.fragment;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.presenter.CardPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.AddLocationActivity;
import com.lanvaza.today.activity.CurrentAttendeeActivity;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.activity.InviteActivity;
import com.lanvaza.today.activity.SwipeActionBarActivity;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.RruleUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.ICardView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements the click, picker and voice listener interfaces, so the injector, both picker dialogs
 * and VoiceAddFragment all call back into this same instance.
 */
public class AddItemFragment extends Fragment implements View.OnClickListener, ICardView<Card>, DatePickerDialog
		.OnDateSetListener, TimePickerDialog.OnTimeSetListener, VoiceAddFragment.VoiceResultListener {
	public static final String TAG = "tag_additem_fragment";
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Codes 0 and
	 * 1 are handled the same way there.
	 */
	public static final int REQUEST_ADD_INVITEES = 0;
	public static final int REQUEST_VIEW_INVITEES = 1;
	public static final int REQUEST_ADD_LOCATION = 2;
	/**
	 * Values stored in datePickerType so that onDateSet and onTimeSet know which end of the range
	 * is being edited. For a timed card, a date choice moves START_DATE on to START_TIME and
	 * END_DATE on to END_TIME.
	 */
	public static final int TAG_START_TIME = 0;
	public static final int TAG_START_DATE = 1;
	public static final int TAG_END_TIME = 2;
	public static final int TAG_END_DATE = 3;
	public static final String ARG_ORIGIN = "arg_origin";
	public static final String ARG_INVITEE = "arg_default_INVITEE";
	public static final String ARG_START_DATE = "arg_start_date";
	public static final String ARG_CONTENT = "arg_content";
	public static final String ARG_START_TIME = "arg_start_time";

	/**
	 * Static, so every instance shares them. Each onCreate reloads them from string resources.
	 */
	public static String FORMAT_DATE;
	public static String FORMAT_TIME;
	public static String FORMAT_AMPM;

	public String formatTime;

	private CardCreatedListener cardCreatedListener;

	/**
	 * Assigned by AddItemFragment$$ViewInjector during ButterKnife.inject in onCreateView. They
	 * are package-private so that class can write to them.
	 */
	@InjectView(R.id.title)
	EditText etTitle;
	@InjectView(R.id.layout_time_start)
	View layoutTimeStart;
	@InjectView(R.id.layout_time_end)
	View layoutTimeEnd;

	@InjectView(R.id.start_date)
	TextView tvStartDate;
	@InjectView(R.id.end_date)
	TextView tvEndDate;
	@InjectView(R.id.start_time)
	TextView tvStartTime;
	@InjectView(R.id.end_time)
	TextView tvEndTime;
	@InjectView(R.id.et_location)
	TextView tvLocation;
	@InjectView(R.id.layout_alert)
	View layoutAlert;

	@InjectView(R.id.tv_alert)
	TextView tvReminder;

	@InjectView(R.id.switch_all_day)
	SwitchCompat cbAllDay;
	@InjectView(R.id.tv_attendee)
	TextView inviteeCount;
	@InjectView(R.id.layout_attendee)
	View layoutInvite;

	@InjectView(R.id.tv_repeat)
	TextView tvRepeat;

	@InjectView(R.id.et_note)
	EditText etNote;

	@InjectView(R.id.tv_show_more)
	View showMore;
	@InjectView(R.id.layout_detail)
	View layoutDetail;

	@InjectView(R.id.base_view)
	ViewGroup baseView;

	private CardPresenter mPresenter;
	/**
	 * Starts as an empty Card. onCreate swaps in the ARG_ORIGIN card when editing, and onReturn
	 * may replace it again.
	 */
	private Card card = new Card();
	private MenuItem btnAdd;
	/**
	 * Set only when ARG_ORIGIN held a card. It decides between update and create, the edit title,
	 * and whether the add button starts enabled.
	 */
	private boolean isEdit = false;
	private int datePickerType = 0;
	private Date selectStartDate = null;
	private Date selectEndDate = null;
	/**
	 * onDateSet writes year, month and day into this calendar, then onTimeSet writes hour and
	 * minute into the same object, so one date pick and one time pick combine into a single
	 * instant.
	 */
	private Calendar currentSelectCal = Calendar.getInstance();
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private boolean isAllDay;
	private int iReminder = 0;
	private MaterialDialog recurrenceDialog;

	/**
	 * A null origin sets no arguments at all. onCreate then skips all argument handling, so
	 * card.content is not preset and the add button starts disabled.
	 */
	public static AddItemFragment newInstance(Card origin) {
		AddItemFragment f = new AddItemFragment();
		if (origin != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(ARG_ORIGIN, origin);
			f.setArguments(bundle);
		}
		return f;
	}

	/**
	 * Only the day is used: onCreate moves the start to 08:00:00.000 on that day.
	 */
	public static AddItemFragment newInstance(Date date) {
		AddItemFragment f = new AddItemFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_START_DATE, date);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * The contact is added as the card's first invitee in onCreate.
	 */
	public static AddItemFragment newInstance(Contact contact) {
		AddItemFragment fragment = new AddItemFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_INVITEE, contact);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static AddItemFragment newInstance(String content) {
		AddItemFragment fragment = new AddItemFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_CONTENT, content);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Unlike the date-only overload, the start time keeps its hour and minute.
	 */
	public static AddItemFragment newInstance(String content, Date startTime) {
		AddItemFragment fragment = new AddItemFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_CONTENT, content);
		bundle.putSerializable(ARG_START_TIME, startTime);
		fragment.setArguments(bundle);
		return fragment;
	}

	private Calendar defaultStartDate;

	/**
	 * Replaces the title and puts the cursor at its end. A given start time resets the range to
	 * one hour from that instant. A null start time leaves the current times as they are.
	 */
	@Override
	public void onGetVoiceResult(final String content, final Date startTime) {
		etTitle.setText(content);
		etTitle.setSelection(etTitle.getText().length());
		if (startTime != null) {
			defaultStartDate = new GregorianCalendar();
			defaultStartDate.setTime(startTime);
			setDefaultDuration();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps card, the dialogs and defaultStartDate across a configuration
		// change. onCreate does not run again but onCreateView does, which is why initWidgets
		// handles a card whose startAt is already set.
		setRetainInstance(true);
		mPresenter = new CardPresenter(this, getActivity());
		formatTime = getString(R.string.format_datetime_create_event);
		Calendar calendar = Calendar.getInstance();
		// Both pickers start at the current date and time, not at the card's times.
		datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar
			.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);

		timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get
			(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()), true);
		if (getArguments() != null) {
			final Card originCard = (Card) getArguments().getSerializable(ARG_ORIGIN);
			if (originCard != null) {
				card = originCard;
				isEdit = true;
			} else {
				// The new_task label is used only when arguments exist and no origin card was
				// given. A non-blank ARG_CONTENT below still replaces it.
				card.content = getString(R.string.new_task);
			}

			final Contact invitee = (Contact) getArguments().getSerializable(ARG_INVITEE);
			if (invitee != null) {
				card.invitees.add(invitee);
			}

			// For example, a date of 3 March at 15:20 becomes 3 March 08:00:00.000.
			final Date defaultStart = (Date) getArguments().getSerializable(ARG_START_DATE);
			if (defaultStart != null) {
				defaultStartDate = Calendar.getInstance();
				defaultStartDate.setTime(defaultStart);
				defaultStartDate.set(Calendar.HOUR_OF_DAY, 8);
				defaultStartDate.set(Calendar.MINUTE, 0);
				defaultStartDate.set(Calendar.SECOND, 0);
				defaultStartDate.set(Calendar.MILLISECOND, 0);
			}

			// This is checked after ARG_START_DATE, so when both are given the exact start time
			// wins.
			final Date startTime = (Date) getArguments().getSerializable(ARG_START_TIME);
			if (startTime != null) {
				defaultStartDate = Calendar.getInstance();
				defaultStartDate.setTime(startTime);
			}

			final String content = getArguments().getString(ARG_CONTENT);
			if (StringUtil.isNotBlank(content)) {
				card.content = content;
			}
		}

		FORMAT_DATE = getString(R.string.format_date_with_week);
		FORMAT_TIME = getString(R.string.format_time_with_ampm);
		FORMAT_AMPM = getString(R.string.format_ampm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_additem, container, false);
		// Injection has to come before initWidgets, which reads every bound field.
		ButterKnife.inject(this, view);
		setHasOptionsMenu(true);
		initWidgets();
		if (!isEdit) {
			// New cards open the keyboard after a 200 ms post on the title view, once the view has
			// been laid out.
			etTitle.postDelayed(() -> showKeyboard(), 200);
		}
		return view;
	}

	@Override
	public void onPause() {
		// The watcher is removed here and added again in onResume, so it is never registered
		// twice. For edited cards it is never added.
		etTitle.removeTextChangedListener(titleWatcher);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Calendar calendar = Calendar.getInstance();
		if (!isEdit) {
			etTitle.addTextChangedListener(titleWatcher);
		}
		// Rebuilt on every resume with the current hour and minute as its starting values.
		timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get
			(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()), true);
		// Reformats the shown times from the card each time the fragment resumes.
		if (card != null) {
			if (card.startAt != null) {
				setTimeText(tvStartTime, card.startAt);
			}
			if (card.endAt != null) {
				setTimeText(tvEndTime, card.endAt);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.add_event_menu, menu);
		btnAdd = menu.findItem(R.id.menu_add);
		// Edited cards start with the button enabled and new cards start with it disabled until
		// titleWatcher sees a title. Any ARG_CONTENT string, even a blank one, enables it.
		if (isEdit) {
			btnAdd.setEnabled(true);
		} else {
			btnAdd.setEnabled(false);
		}
		if (getArguments() != null && (getArguments().getString(ARG_CONTENT) != null)){
			btnAdd.setEnabled(true);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add) {
			hideKeyboard();
			// Both ends of the range must be set before anything is saved.
			if (card.startAt == null || card.endAt == null) {
				Toast.makeText(getActivity(), R.string.msg_start_time_empty, Toast.LENGTH_SHORT).show();
			} else {
				if (isEdit) {
					// Recurring cards that do not come from the local calendar get a dialog asking
					// how to apply the change. Other edits are updated and the activity is
					// finished at once, without waiting for onSuccess.
					if (card.isRecurrent() && !Card.REFER_LOCAL_CAL.equals(card.refer)) {
						showUpdateDialog();
					} else {
						mPresenter.updateCard();
						getActivity().finish();
					}
				} else {
					// New cards are created in the calendar whose id is stored under the
					// "reminder_calendar_id" preference. The activity is finished later, in
					// onSuccess.
					String cid = MainApp.PREF_UTIL.getString("reminder_calendar_id");
					mPresenter.createCard(cid, Card.REFER_REMINDER);
					MainApp.sendMixpanelEvent("add-event");
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps a position in the reminder dialog to a reminder constant, so the order must match
	 * R.array.reminder_list_items_normal. indexOf on a value that is not in the list gives -1 as
	 * the preselected index.
	 */
	private static final ArrayList<Integer> INDEX_MINUTES_LIST = new ArrayList<Integer>() {{
		add(0, Card.REMINDER_NONE);
		add(1, Card.REMINDER_IMMEDIATE);
		add(2, Card.REMINDER_5_MIN);
		add(3, Card.REMINDER_15_MIN);
		add(4, Card.REMINDER_30_MIN);
		add(5, Card.REMINDER_1_HOUR);
		add(6, Card.REMINDER_1_DAY);
		add(7, Card.REMINDER_1_WEEK);
	}};

	/**
	 * The same mapping for the all-day reminder list, R.array.reminder_list_items_all_day.
	 */
	private static final ArrayList<Integer> INDEX_ALL_DAY_MINUTES_LIST = new ArrayList<Integer>() {{
		add(0, Card.REMINDER_8AM);
		add(1, Card.REMINDER_1_DAY_8AM);
		add(2, Card.REMINDER_2_DAY_8AM);
		add(3, Card.REMINDER_1_WEEK_8AM);
	}};

	private void initWidgets() {
		LayoutTransition transition = new LayoutTransition();
		// Animates the layout changes of baseView, such as showMore being replaced by
		// layoutDetail.
		baseView.setLayoutTransition(transition);
		if (isEdit) {
			getActivity().setTitle(R.string.edit_event);
			etTitle.setText(card.content);
			etTitle.setSelection(etTitle.getText().length());
			tvLocation.setText(card.location);
			if (card.isAllDay()) {
				isAllDay = true;
				cbAllDay.setChecked(true);
				setEditAllDayDuration();
				setAllDayTimeStyle();
			} else {
				isAllDay = false;
				setEditDuration();
			}

			// The invitee row is kept only for edited cards whose refer is REFER_REMINDER.
			if (!Card.REFER_REMINDER.equals(card.refer)) {
				layoutInvite.setVisibility(View.GONE);
			}

			showMore.setVisibility(View.GONE);
			layoutDetail.setVisibility(View.VISIBLE);
			hideKeyboard();
		} else {
			// The retained instance makes its view again after a rotation; the times and reminder
			// already on the card are kept and shown, as for an edited card.
			if (card.startAt == null) {
				// A new card gets the 15-minute reminder only on its first view. A view rebuilt
				// after rotation keeps whatever reminder was chosen.
				card.setCardReminder(Card.REMINDER_15_MIN);
			}
			if (StringUtil.isNotBlank(card.content)) {
				etTitle.setText(card.content);
				etTitle.setSelection(etTitle.getText().length());
			}
			if (card.startAt == null) {
				setDefaultDuration();
			} else if (isAllDay) {
				cbAllDay.setChecked(true);
				setEditAllDayDuration();
				setAllDayTimeStyle();
			} else {
				setEditDuration();
			}
		}
		// With no invitees the label stands alone. With three it reads "3" directly followed by
		// the label.
		String strInviteeCount = "" + (card.invitees.size() > 0 ? card.invitees.size() : "");
		inviteeCount.setText(strInviteeCount + getString(R.string.event_attendee));

		tvReminder.setText(card.getReminderTypeName(getActivity()));
		// The listener is attached after the setChecked calls above, so restoring the switch does
		// not reset the times. A user toggle discards the chosen range and reminder: on gives a
		// whole day with the 8AM reminder, off gives a one-hour range with the 15-minute reminder.
		cbAllDay.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			isAllDay = isChecked;
			if (isChecked) {
				setAllDayTimeStyle();
				setDefaultAllDayDuration();
				card.setCardReminder(Card.REMINDER_8AM);
			} else {
				setNormalTimeStyle();
				setDefaultDuration();
				card.setCardReminder(Card.REMINDER_15_MIN);
			}

			tvReminder.setText(card.getReminderTypeName(getActivity()));
		});

		int freqIndex = 0;

		// Only the first recurrence rule is read. Its frequency index preselects the repeat dialog
		// below.
		if (card != null && card.isRecurrent()) {
			RruleUtil.RRuleHelper rRuleHelper = new RruleUtil.RRuleHelper(getActivity(), card.recurrence.get(0));

			String strRepeat = rRuleHelper.getDisplayInfo();
			freqIndex = rRuleHelper.getFreqIndex();
			tvRepeat.setText(strRepeat);
		} else {
			tvRepeat.setText(getResources().getStringArray(R.array.recurrence)[0]);
		}

		// Built once per view creation. The choice callback applies the recurrence at once and
		// keeps the dialog's selection on that item.
		recurrenceDialog = new MaterialDialog.Builder(getActivity())
			.title(R.string.task_repeat)
			.items(R.array.recurrence)
			.itemsCallbackSingleChoice(
				freqIndex,
				(dialog, view, i, charSequence) -> {
					setRecurrence(i);
					dialog.setSelectedIndex(i);
				}
			)
			.positiveText(R.string.choose)
			.build();

		// Both time layouts share one touch listener, which tells them apart by view id.
		layoutTimeStart.setOnTouchListener(timeTouchListener);
		layoutTimeEnd.setOnTouchListener(timeTouchListener);

		etNote.setText(card.note);
	}

	/**
	 * All-day cards show the dates larger and in bold, and hide the time texts.
	 */
	private void setAllDayTimeStyle() {
		tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvStartDate.setTextColor(Color.parseColor("#424242"));
		tvStartDate.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvEndDate.setTextColor(Color.parseColor("#424242"));
		tvEndDate.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		tvStartTime.setVisibility(View.GONE);
		tvEndTime.setVisibility(View.GONE);
	}

	private void setNormalTimeStyle() {
		tvStartDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		tvStartDate.setTextColor(Color.parseColor("#9e9e9e"));
		tvStartDate.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

		tvEndDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		tvEndDate.setTextColor(Color.parseColor("#9e9e9e"));
		tvEndDate.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

		tvStartTime.setVisibility(View.VISIBLE);
		tvEndTime.setVisibility(View.VISIBLE);
	}


	private TextWatcher titleWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Toggles the button only when its state has to change. This relies on btnAdd having
			// been set in onCreateOptionsMenu before any text change arrives.
			if (etTitle.getText().length() == 0 && btnAdd.isEnabled()) {
				disableMenuItem();
			} else if (etTitle.getText().length() != 0 && !btnAdd.isEnabled()) {
				enableMenuItem();
			}
		}
	};

	private void enableMenuItem() {
		btnAdd.setEnabled(true);
	}

	private void disableMenuItem() {
		btnAdd.setEnabled(false);
	}

	/**
	 * Shows the card's own start and end without changing them or currentSelectCal.
	 */
	private void setEditDuration() {
		String strStartDate = DateUtil.formatDate(card.startAt, FORMAT_DATE);
		tvStartDate.setText(strStartDate.toUpperCase());

		setTimeText(tvStartTime, card.startAt);

		String strEndDate = DateUtil.formatDate(card.endAt, FORMAT_DATE);
		tvEndDate.setText(strEndDate.toUpperCase());

		setTimeText(tvEndTime, card.endAt);
	}

	/**
	 * All-day end times are exclusive, at midnight after the last day, so one second is taken off
	 * for display. Start 5 May 00:00 with end 6 May 00:00 shows 5 May to 5 May. currentSelectCal
	 * is moved to the start so later date picks build on it.
	 */
	private void setEditAllDayDuration() {
		currentSelectCal = Calendar.getInstance();

		currentSelectCal.setTime(card.startAt);

		String startDate = DateUtil.formatDate(currentSelectCal.getTime(), FORMAT_DATE);
		tvStartDate.setText(startDate.toUpperCase());

		Calendar calEndDate = new GregorianCalendar();
		calEndDate.setTimeInMillis(card.endAt.getTime() - DateUtils.SECOND_IN_MILLIS);

		String endDate = DateUtil.formatDate(calEndDate.getTime(), FORMAT_DATE);
		tvEndDate.setText(endDate.toUpperCase());
	}

	/**
	 * The start is copied from defaultStartDate by millisecond value, so the shared default is
	 * never changed here. Once this method returns, currentSelectCal holds the end time, not the
	 * start.
	 */
	private void setDefaultDuration() {

		if (defaultStartDate != null) {
			currentSelectCal.setTimeInMillis(defaultStartDate.getTimeInMillis());
		} else {
			currentSelectCal = Calendar.getInstance();
		}

		// A start of now has its minutes zeroed unless ARG_START_TIME was given or there are no
		// arguments; seconds are kept. At 14:37 the range becomes 14:00 to 15:00. A given start
		// (ARG_START_DATE, ARG_START_TIME or a voice result) is kept as it is.
		if (defaultStartDate == null && getArguments() != null && getArguments().getSerializable(ARG_START_TIME) == null) {
			currentSelectCal.set(Calendar.MINUTE, 0);
		}

		String strStartDate = DateUtil.formatDate(currentSelectCal.getTime(), FORMAT_DATE);
		tvStartDate.setText(strStartDate.toUpperCase());

		setTimeText(tvStartTime, currentSelectCal.getTime());

		card.startAt = currentSelectCal.getTime();

		// Rolls across midnight when it has to: a start of 23:00 ends at 00:00 the next day, and
		// the end date text shows that next day.
		currentSelectCal.add(Calendar.HOUR_OF_DAY, 1);

		String strEndDate = DateUtil.formatDate(currentSelectCal.getTime(), FORMAT_DATE);
		tvEndDate.setText(strEndDate.toUpperCase());

		setTimeText(tvEndTime, currentSelectCal.getTime());

		card.endAt = currentSelectCal.getTime();
	}

	/**
	 * Sets start to midnight of the chosen day and end to the following midnight, and shows the
	 * start day in both date texts. Seconds and milliseconds are zeroed, unlike in
	 * setDefaultDuration.
	 */
	private void setDefaultAllDayDuration() {
		if (defaultStartDate != null) {
			currentSelectCal.setTimeInMillis(defaultStartDate.getTimeInMillis());
		} else {
			currentSelectCal = Calendar.getInstance();
		}
		currentSelectCal.set(Calendar.HOUR_OF_DAY, 0);
		currentSelectCal.set(Calendar.MINUTE, 0);
		currentSelectCal.set(Calendar.SECOND, 0);
		currentSelectCal.set(Calendar.MILLISECOND, 0);

		String startDate = DateUtil.formatDate(currentSelectCal.getTime(), FORMAT_DATE);
		tvStartDate.setText(startDate.toUpperCase());
		tvEndDate.setText(startDate.toUpperCase());

		card.startAt = currentSelectCal.getTime();

		currentSelectCal.add(Calendar.DAY_OF_YEAR, 1);
		card.endAt = currentSelectCal.getTime();
	}

	/**
	 * DateUtil.getFormattedTime is given the activity as well as the time.
	 */
	private void setTimeText(TextView tvTime, Date time) {
		tvTime.setText(DateUtil.getFormattedTime(time, getActivity()));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_ADD_INVITEES:
				case REQUEST_VIEW_INVITEES:
					ArrayList<Contact> invitees = (ArrayList<Contact>) data.getSerializableExtra(AddInviteeFragment.EXTRA_INVITEES);
					// The returned list is appended to card.invitees, not substituted for it, and
					// the count text is rebuilt from the new size.
					card.invitees.addAll(invitees);
					inviteeCount.setText(card.invitees.size() + " " + getString(R.string.event_attendee));
					break;

				case REQUEST_ADD_LOCATION:
					String location = data.getStringExtra(AddLocationActivity.EXTRA_LOCATION);
					// Only the text view is updated here. getData later copies it onto
					// card.location.
					tvLocation.setText(location);
					break;

				default:
					break;
			}
		}
	}

	@Override
	@OnClick({
		R.id.btn_voice,
		R.id.layout_time_start,
		R.id.layout_time_end,
		R.id.layout_all_day,
		R.id.tv_show_more,
		R.id.et_location,
		R.id.layout_attendee,
		R.id.layout_alert,
		R.id.layout_repeat
	})
	@Optional
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_voice:
				hideKeyboard();
				// The voice fragment is added on a later message of the UI thread instead of
				// inside the click. It is placed over android.R.id.content and added to the back
				// stack, so Back removes it.
				etTitle.postDelayed(() -> {
					VoiceAddFragment voiceAddFragment = VoiceAddFragment.newInstance();
					voiceAddFragment.setVoiceResultListener(AddItemFragment.this);
					getFragmentManager().beginTransaction().add(
						android.R.id.content, voiceAddFragment, VoiceAddFragment.TAG)
						.addToBackStack(null)
						.commit();
				}, 1);
				break;
			case R.id.layout_time_start:
				datePickerType = TAG_START_DATE;
				hideKeyboard();
				// Years outside 2014 to 2036 cannot be picked.
				datePickerDialog.setYearRange(2014, 2036);
				datePickerDialog.show(getFragmentManager(), null);
				break;
			case R.id.layout_time_end:
				datePickerType = TAG_END_DATE;
				hideKeyboard();
				datePickerDialog.setYearRange(2014, 2036);
				datePickerDialog.show(getFragmentManager(), null);
				break;
			case R.id.layout_all_day:
				// Flipping the switch runs its checked listener, which resets the times and the
				// reminder.
				cbAllDay.setChecked(!cbAllDay.isChecked());
				break;
			case R.id.tv_show_more:
				showMore.setVisibility(View.GONE);
				layoutDetail.setVisibility(View.VISIBLE);
				hideKeyboard();
				break;
			case R.id.et_location:
				startActivityForResult(new Intent(getActivity(), AddLocationActivity.class), REQUEST_ADD_LOCATION);
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
				break;
			case R.id.layout_attendee:
				// With no invitees the invite screen opens. Otherwise the current list is shown,
				// and the cast needs card.invitees to be an ArrayList at runtime.
				if (card.invitees == null || card.invitees.isEmpty()) {
					startActivityForResult(new Intent(getActivity(), InviteActivity.class), REQUEST_ADD_INVITEES);
				} else {
					Intent intent = new Intent(getActivity(), CurrentAttendeeActivity.class);
					intent.putExtra("extra_attendee", (ArrayList<Contact>) card.invitees);
					startActivityForResult(intent, REQUEST_VIEW_INVITEES);
				}
				getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
				break;
			case R.id.layout_alert:
				hideKeyboard();
				// The items and the mapping list are chosen by isAllDay. The card's reminder picks
				// the preselected row, and the chosen row is mapped back to a reminder constant.
				new MaterialDialog.Builder(getActivity())
					.title(R.string.remind_time_title)
					.items(isAllDay ? R.array.reminder_list_items_all_day : R.array
						.reminder_list_items_normal)
					.itemsCallbackSingleChoice(
						isAllDay ? INDEX_ALL_DAY_MINUTES_LIST.indexOf(card.iReminder)
							: INDEX_MINUTES_LIST.indexOf(card.iReminder),
						(materialDialog, view, i, charSequence) ->
							setReminder(isAllDay ? INDEX_ALL_DAY_MINUTES_LIST.get(i) : INDEX_MINUTES_LIST.get
								(i)))
					.positiveText(R.string.choose)
					.show();
				break;
			case R.id.layout_repeat:
				recurrenceDialog.show();
				break;
		}
	}

	public void hideKeyboard() {
		// Uses the title field's window token, so it also hides the keyboard opened for the note.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED with toggleSoftInput flips the keyboard's state instead of only opening it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}


	@Override
	public void onDetach() {
		// Any host other than HomeActivity is treated as a SwipeActionBarActivity, and its action
		// bar is shown again.
		if (getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).allowAdd = true;
		} else {
			((SwipeActionBarActivity)getActivity()).getSupportActionBar().show();
		}
		super.onDetach();
	}

	@Override
	public void showProgress() {

	}

	@Override
	public Card getData() {
		// A blank location is stored as null. Title and note are always taken from the fields, and
		// viewType is fixed to EVENT_VIEW.
		String location = tvLocation.getText().toString();
		card.location = StringUtil.isBlank(location) ? null : location;
		card.content = etTitle.getText().toString();
		card.viewType = Card.EVENT_VIEW;
		card.note = etNote.getText().toString();
		return card;
	}

	ProgressDialog progressDialog;

	@Override
	public void onSuccess(Card c) {
		// progressDialog is never assigned in this class, so this is a no-op unless something else
		// sets it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		getActivity().finish();

		// The listener hears only about newly created cards, not updates.
		if (!isEdit && cardCreatedListener != null) {
			cardCreatedListener.onCardCreated(c);
		}
	}

	@Override
	public void onDeleteSuccess() {

	}

	@Override
	public void onError(int msgResId) {
		Toast.makeText(getActivity(), msgResId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReturn(Card card) {
		// A null card keeps the current one.
		if (card != null) {
			this.card = card;
		}

	}

	/**
	 * Expects a reminder constant, such as those held in the INDEX lists, not a dialog position.
	 */
	public void setReminder(int minutes) {
		card.setCardReminder(minutes);
		tvReminder.setText(card.getReminderTypeName(getActivity()));
	}

	public void setRecurrence(int recurrence) {
		// The position in R.array.recurrence is turned into one rule, and the repeat text shows
		// the array entry at that position.
		card.recurrence = Arrays.asList(RruleUtil.getRule(recurrence));
		tvRepeat.setText(getResources().getStringArray(R.array.recurrence)[recurrence]);
	}

	// Highlights the start/end date and time while the layout is pressed
	private View.OnTouchListener timeTouchListener = (v, event) -> {
		if (v.getId() == R.id.layout_time_start) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvStartDate.setTextColor(getResources().getColor(R.color.text_add_date_pressed));
				tvStartTime.setTextColor(getResources().getColor(R.color.text_add_time_pressed));
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				tvStartDate.setTextColor(getResources().getColor(R.color.text_add_date));
				tvStartTime.setTextColor(getResources().getColor(R.color.text_add_time));
			}
		} else if (v.getId() == R.id.layout_time_end) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvEndDate.setTextColor(getResources().getColor(R.color.text_add_date_pressed));
				tvEndTime.setTextColor(getResources().getColor(R.color.text_add_time_pressed));
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
				tvEndDate.setTextColor(getResources().getColor(R.color.text_add_date));
				tvEndTime.setTextColor(getResources().getColor(R.color.text_add_time));
			}
		}
		// Returning false leaves the event unconsumed, so the layout's click still opens the date
		// picker.
		return false;
	};

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// month is zero-based, as Calendar expects. The time already in currentSelectCal is kept
		// until the time picker changes it.
		currentSelectCal.set(Calendar.YEAR, year);
		currentSelectCal.set(Calendar.MONTH, month);
		currentSelectCal.set(Calendar.DAY_OF_MONTH, day);
		if (datePickerType == TAG_START_DATE) {
			selectStartDate = currentSelectCal.getTime();
			String strStartDate = DateUtil.formatDate(selectStartDate, FORMAT_DATE);
			tvStartDate.setText(strStartDate.toUpperCase());
			// An all-day start pick makes a one-day range: picking 7 May gives 7 May 00:00 to 8
			// May 00:00, and both date texts show 7 May.
			if (isAllDay) {
				tvEndDate.setText(strStartDate.toUpperCase());
				currentSelectCal.set(Calendar.HOUR_OF_DAY, 0);
				currentSelectCal.set(Calendar.MINUTE, 0);
				currentSelectCal.set(Calendar.SECOND, 0);
				currentSelectCal.set(Calendar.MILLISECOND, 0);
				card.startAt = currentSelectCal.getTime();
				currentSelectCal.add(Calendar.DAY_OF_YEAR, 1);
				card.endAt = currentSelectCal.getTime();
			} else {
				// A timed card moves on to the time picker. card.startAt is only written when a
				// time is chosen in onTimeSet.
				datePickerType = TAG_START_TIME;
				timePickerDialog.show(getFragmentManager(), null);
			}
		} else if (datePickerType == TAG_END_DATE) {
			selectEndDate = currentSelectCal.getTime();
			String strEndDate = DateUtil.formatDate(selectEndDate, FORMAT_DATE);
			tvEndDate.setText(strEndDate.toUpperCase());
			if (isAllDay) {
				// An all-day end is stored as the midnight after the chosen day: picking 9 May
				// gives 10 May 00:00.
				currentSelectCal.add(Calendar.DAY_OF_YEAR, 1);
				currentSelectCal.set(Calendar.HOUR_OF_DAY, 0);
				currentSelectCal.set(Calendar.MINUTE, 0);
				currentSelectCal.set(Calendar.SECOND, 0);
				currentSelectCal.set(Calendar.MILLISECOND, 0);
				card.endAt = currentSelectCal.getTime();
			} else {
				datePickerType = TAG_END_TIME;
				timePickerDialog.show(getFragmentManager(), null);
			}
		}
	}

	@Override
	public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute) {
		currentSelectCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		currentSelectCal.set(Calendar.MINUTE, minute);
		if (datePickerType == TAG_START_TIME) {
			selectStartDate = currentSelectCal.getTime();
			setTimeText(tvStartTime, selectStartDate);

			card.startAt = currentSelectCal.getTime();

			// A start after the end pushes the end to one hour after the new start. With an end of
			// 10:00, a new start of 11:30 gives an end of 12:30.
			if (card.startAt.after(card.endAt)) {
				currentSelectCal.setTimeInMillis(currentSelectCal.getTimeInMillis() + DateUtils.HOUR_IN_MILLIS);
				selectEndDate = currentSelectCal.getTime();
				setTimeText(tvEndTime, selectEndDate);
				card.endAt = currentSelectCal.getTime();
			}
		} else if (datePickerType == TAG_END_TIME) {
			// The chosen end time is stored as it is, with no check against the start.
			selectEndDate = currentSelectCal.getTime();
			setTimeText(tvEndTime, selectEndDate);
			card.endAt = currentSelectCal.getTime();
		}
	}

	public void setCardCreatedListener(CardCreatedListener cardCreatedListener) {
		this.cardCreatedListener = cardCreatedListener;
	}

	private void showUpdateDialog() {

		int materialBlue = getResources().getColor(R.color.global_brand_blue);
		int titleColor = Color.parseColor("#4D4D4D");

		// Picking a row runs its action at once and finishes the activity. Row 0 calls
		// updateRecurrentEvent(false), row 1 calls updateRecurrentEvent(true) and row 2 calls
		// updateCard.
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
			.title(R.string.update_event)
			.positiveText(R.string.confirm)
			.positiveColor(materialBlue)
			.negativeText(R.string.cancel)
			.negativeColor(materialBlue)
			.titleColor(titleColor)
			.items(R.array.update_options)
			.itemsCallbackSingleChoice(0, (materialDialog, view, which, text) -> {
				switch (which) {
					case 0:
						mPresenter.updateRecurrentEvent(false);
						break;
					case 1:
						mPresenter.updateRecurrentEvent(true);
						break;
					case 2:
						mPresenter.updateCard();
						break;
				}
				getActivity().finish();
			})
			.build();

		dialog.show();
	}

	/**
	 * Called from onSuccess, and only when a new card was created.
	 */
	public interface CardCreatedListener {
		void onCardCreated(Card card);
	}
}
