package com.lanvaza.today.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.lanvaza.client.model.Card;
import com.lanvaza.presenter.CardPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.ICardView;

import java.util.Calendar;
import java.util.Date;

/**
 * New to-do, opened from TodoListActivity. A to-do is a card of the task calendar (pref
 * "task_calendar_id", refer "task", view type 1); CardPresenter.createCard stores it unsynced and
 * starts the sync and the alarm reset.
 */
public class AddTodoActivity extends SwipeActionBarActivity implements ICardView<Card>,
        DatePickerDialog.OnDateSetListener {

    private EditText etTitle;
    private TextView tvDuetime;

    private CardPresenter cardPresenter;
    private DatePickerDialog datePickerDialog;
    /**
     * Null until a due date is picked; a to-do may have none.
     */
    private Date dueDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_todo);
        ButterKnife.inject(this);
        setToolbar();
        getSupportActionBar().setTitle(R.string.title_add_todo);

        etTitle = (EditText) findViewById(R.id.title);
        tvDuetime = (TextView) findViewById(R.id.et_duetime);

        cardPresenter = new CardPresenter(this, this);

        Calendar calendar = Calendar.getInstance();
        datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        tvDuetime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(etTitle);
                datePickerDialog.setYearRange(2014, 2036);
                datePickerDialog.show(getSupportFragmentManager(), null);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_event_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) {
            if (StringUtil.isBlank(etTitle.getText().toString())) {
                Toast.makeText(this, R.string.msg_todo_title_empty, Toast.LENGTH_SHORT).show();
            } else {
                cardPresenter.createCard(MainApp.PREF_UTIL.getString("task_calendar_id"),
                        Card.REFER_TASK);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * As in TodoDetailActivity, a due date has no time of day: it is 00:00:00.000 of the picked
     * day.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        dueDate = cal.getTime();
        tvDuetime.setText(DateUtil.formatDate(dueDate, getString(R.string.format_date_with_week)));
    }

    @Override
    public Card getData() {
        Card card = new Card();
        card.content = etTitle.getText().toString();
        card.endAt = dueDate;
        card.viewType = Card.TASK_VIEW;
        return card;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void onSuccess(Card card) {
        hideKeyboard(etTitle);
        finish();
    }

    @Override
    public void onError(int errorStringRes) {
        Toast.makeText(this, errorStringRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReturn(Card card) {

    }

    @Override
    public void onDeleteSuccess() {

    }
}
