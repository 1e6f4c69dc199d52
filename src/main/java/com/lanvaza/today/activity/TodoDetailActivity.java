/*
 * Shows one to-do card and lets the user edit its title, note, done state, due date and reminder.
 * The card comes from the launching intent; the presenter then reloads it from the database and
 * hands it back through onReturn, which redraws the widgets. A reminder takes a date pick followed
 * by a time pick, chained through datePickerType and the shared currentSelectCal, while a due date
 * needs only a date. Checkbox and picker changes are saved at once, but title and note are saved
 * in finish and only when they differ from the snapshot. onSuccess and onDeleteSuccess both close
 * the screen.
 */
package com.lanvaza.today.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.TbTask;
import com.lanvaza.presenter.CardPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.util.TransactionUtil;
import com.lanvaza.view.ICardView;

import java.util.Calendar;

/**
 * TodoDetail页面
 */
public class TodoDetailActivity extends SwipeActionBarActivity implements ICardView<Card>,
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    /**
     * These tags say what the single date picker is choosing; onDateSet branches on datePickerType
     * holding one of them.
     */
    public static final int TAG_REMINDER_DATE = 0;
    public static final int TAG_REMINDER_TIME = 1;
    public static final int TAG_DUEDATE = 2;

    /**
     * The intent must carry a Card under this key, because onCreate reads its fields straight
     * away.
     */
    public static final String EXTRA_TODO = "extra_todo";

    @InjectView(R.id.check_todo_done)
    CheckBox checkTodoDone;
    @InjectView(R.id.title)
    EditText tvTitle;
    @InjectView(R.id.et_duetime)
    TextView tvDuetime;
    @InjectView(R.id.et_reminder)
    TextView tvReminderTime;
    @InjectView(R.id.et_note)
    EditText tvNote;
    @InjectView(R.id.show_in_tb)
    View layoutShowInTb;

    /**
     * The presenter reads the card through getData and reports back through onReturn, onSuccess
     * and onDeleteSuccess.
     */
    private CardPresenter cardPresenter;

    private DatePickerDialog datePickerDialog;
    /**
     * Starts at TAG_DUEDATE. onClick always sets it before the dialog opens.
     */
    private int datePickerType = TAG_DUEDATE;
    /**
     * One instance is reused across picks, so the date stored by onDateSet is still there when
     * onTimeSet adds the hour and minute.
     */
    private Calendar currentSelectCal = Calendar.getInstance();
    private TimePickerDialog timePickerDialog;
    private Card todoCard;
    private String titleNoteStr;
    /**
     * Filled from string resources in initWidgets; until then it is empty.
     */
    public static String FORMAT_DUETIME = "";
    public static String FORMAT_REMINDER_TIME = "";
    private final static boolean IS_24H = false;//true:24小时制，false:12小时制（AM,PM）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);
        // Binding must come after setContentView so the ids exist, and before initWidgets and
        // setWidgetsContent use the fields.
        ButterKnife.inject(this);
        setToolbar();

        todoCard = (Card) getIntent().getSerializableExtra(EXTRA_TODO);
        // Snapshot of the title and note with blank parts taken as "", e.g. "Buy" + "milk" gives
        // "Buy\0milk", so text moved between them still differs. finish() compares against this to
        // decide whether to save.
        titleNoteStr = (StringUtil.isBlank(todoCard.content) ? "" : todoCard.content) + "\0" + (StringUtil.isBlank(todoCard.note) ? "" : todoCard.note);
        cardPresenter = new CardPresenter(this, this);
        cardPresenter.loadCardFromDb(todoCard._id);
        initWidgets();
        setWidgetsContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_todo_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            cardPresenter.deleteCard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the widgets are redrawn only when the card has a reminder time.
        if (todoCard != null && todoCard.startAt != null) {
            setWidgetsContent();
        }

        final Calendar calendar = Calendar.getInstance();
        // A fresh time picker, seeded with the current hour and minute and the system 24-hour
        // setting, replaces the one built in initWidgets.
        timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this), true);
    }

    @Override
    public void finish() {
        // The edited text goes back into the card before the comparison. For example, an unchanged
        // title "Buy" and note "milk" give "Buy\0milk", which equals the snapshot, so nothing is
        // saved.
        todoCard.content = tvTitle.getText().toString();
        todoCard.note = tvNote.getText().toString();
        if (!titleNoteStr.equals(todoCard.content + "\0" + todoCard.note)) {
            cardPresenter.updateCard();
        }
        super.finish();
    }

    /**
     * 初始化选择器
     */
    private void initWidgets() {
        Calendar calendar = Calendar.getInstance();
        // Both pickers open on today's date and the current time.
        datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        timePickerDialog = TimePickerDialog.newInstance(this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this), true);

        FORMAT_DUETIME = getString(R.string.format_datetime_create_event);
        FORMAT_REMINDER_TIME = getString(R.string.format_time_ymdw);
        // The due date is written here once; later due-date picks update tvDuetime directly in
        // onDateSet.
        if (todoCard.endAt != null) {
            String strDuetime = DateUtil.formatDate(todoCard.endAt, FORMAT_DUETIME);
            tvDuetime.setText(strDuetime);
        }

        // The link is shown only when the card's calendar id matches the stored Lanvaza task
        // calendar id. The click casts source to TbTask on the strength of that match.
        if (MainApp.PREF_UTIL.getString("key_tbtask_cal_id").equals(todoCard._cid)) {
            layoutShowInTb.setVisibility(View.VISIBLE);
            layoutShowInTb.setOnClickListener(v -> {
                TransactionUtil.goToLanvaza(TodoDetailActivity.this, ((TbTask) todoCard.source)._id, true);
            });
        } else {
            layoutShowInTb.setVisibility(View.GONE);
        }
    }

    /**
     * 设置widget的内容
     */
    private void setWidgetsContent() {
        // The listener is detached while setChecked runs, so loading the card's state does not
        // fire onCheckedChangeListener and save the card again.
        checkTodoDone.setOnCheckedChangeListener(null);
        checkTodoDone.setChecked(todoCard.isArchived);
        checkTodoDone.setOnCheckedChangeListener(onCheckedChangeListener);

        if (todoCard.isArchived) {
            // setFlags replaces every paint flag, leaving only strike-through and anti-alias set.
            tvTitle.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        } else {
            // Only the strike-through bit is cleared. For example, flags 0x11 (strike 0x10 plus
            // anti-alias 0x01) become 0x01.
            if ((tvTitle.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
                int flags = tvTitle.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
                tvTitle.getPaint().setFlags(flags);
            }
        }
        tvTitle.setText(todoCard.content);

        tvNote.setText(todoCard.note);
        // The reminder text is the date in FORMAT_REMINDER_TIME, a space, then the time from
        // DateUtil; with no startAt the field keeps whatever text it had.
        if (todoCard.startAt != null) {
            String strReminderTime = DateUtil.formatDate(todoCard.startAt, FORMAT_REMINDER_TIME) +
                    " " + DateUtil.getFormattedTime(todoCard.startAt, this);
            tvReminderTime.setText(strReminderTime);
        }
    }

    @OnClick({R.id.et_reminder, R.id.et_duetime})
    public void onClick(View v) {
        if (v.getId() == R.id.et_reminder) {//提醒时间,包括日期和时间
            datePickerType = TAG_REMINDER_DATE;
            // The same dialog serves both fields with years limited to 2014–2036, and
            // datePickerType records which field opened it.
            datePickerDialog.setYearRange(2014, 2036);
            datePickerDialog.show(getSupportFragmentManager(), null);
        } else if (v.getId() == R.id.et_duetime) {//截止日期
            datePickerType = TAG_DUEDATE;
            datePickerDialog.setYearRange(2014, 2036);
            datePickerDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Checking or unchecking saves straight away; setWidgetsContent detaches this listener while
     * it sets the box itself.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        todoCard.isArchived = isChecked;
        cardPresenter.updateCard();
    };

    @Override
    public Card getData() {
        // The presenter reads the card here, so every save carries the current title and note
        // text, not only the save in finish.
        todoCard.content = tvTitle.getText().toString();
        todoCard.note = tvNote.getText().toString();
        return todoCard;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void onSuccess(Card card) {
        // Any successful presenter call closes the screen; finish may then save the title and note
        // if they changed.
        finish();
    }

    @Override
    public void onError(int errorStringRes) {

    }

    @Override
    public void onReturn(Card card) {
        // The card loaded from the database replaces the intent's copy, but titleNoteStr still
        // holds the snapshot taken from the intent.
        todoCard = card;
        setWidgetsContent();
    }

    @Override
    public void onDeleteSuccess() {
        finish();
    }

    /**
     * 选择了日期
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

        // The date is stored for both branches; what follows depends on the datePickerType that
        // onClick set.
        currentSelectCal.set(Calendar.YEAR, year);
        currentSelectCal.set(Calendar.MONTH, month);
        currentSelectCal.set(Calendar.DATE, day);
        if (datePickerType == TAG_REMINDER_DATE) {//提醒日期
            // Switching the state here makes the next onTimeSet complete the reminder, instead of
            // this date being saved on its own.
            datePickerType = TAG_REMINDER_TIME;
            timePickerDialog.show(getSupportFragmentManager(), null);
        } else if (datePickerType == TAG_DUEDATE) {//截止日期
            // Due dates are kept at midnight in the device time zone. For example, picking 5 March
            // gives 5 March 00:00:00.000.
            currentSelectCal.set(Calendar.HOUR_OF_DAY, 0);
            currentSelectCal.set(Calendar.MINUTE, 0);
            currentSelectCal.set(Calendar.SECOND, 0);
            currentSelectCal.set(Calendar.MILLISECOND, 0);

            todoCard.endAt = currentSelectCal.getTime();
            tvDuetime.setText(DateUtil.formatDate(
                    currentSelectCal.getTime(),
                    FORMAT_DUETIME
            ));
            cardPresenter.updateCard();
        }
    }

    /**
     * 选择了时间
     */
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {
        // The time joins the date already held. For example, 5 March followed by 14:30 gives
        // startAt 5 March 14:30:00.000.
        currentSelectCal.set(Calendar.HOUR_OF_DAY, hour);
        currentSelectCal.set(Calendar.MINUTE, minute);
        currentSelectCal.set(Calendar.SECOND, 0);
        currentSelectCal.set(Calendar.MILLISECOND, 0);

        todoCard.startAt = currentSelectCal.getTime();
        String newReminder = DateUtil.formatDate(
                currentSelectCal.getTime(),
                FORMAT_REMINDER_TIME
        )
                + " " + DateUtil.getFormattedTime(currentSelectCal.getTime(), this);
        tvReminderTime.setText(newReminder);

        cardPresenter.updateCard();
    }
}
