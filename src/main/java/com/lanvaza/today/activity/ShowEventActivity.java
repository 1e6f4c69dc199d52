package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.client.model.Reminder;
import com.lanvaza.client.model.User;
import com.lanvaza.data.DataProvider;
import com.lanvaza.presenter.CardPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.EventDetailAttendeeAdapter;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.RruleUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.view.ICardView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shows one event, handed over as "extra_event": its time, place, alert, repeat rule, note and
 * invitees. Its creator can edit it (AddEventActivity with "arg_origin") or delete it; anyone else
 * can decline it. The shown card follows the local database, and an event that is not stored here
 * (an invitation opened from a message) is fetched from the server once.
 */
public class ShowEventActivity extends SwipeActionBarActivity implements ICardView<Card> {

    public static final String EXTRA_EVENT = "extra_event";

    TextView tvTitle;
    TextView tvTime;
    View layoutLocation;
    TextView tvLocation;
    View layoutAlert;
    TextView tvAlert;
    View layoutRepeat;
    TextView tvRepeat;
    View layoutNote;
    TextView tvNote;
    View layoutAttendee;
    ListView lvAttendee;
    View btnEdit;
    View btnDelete;
    View btnDecline;

    private Card card;
    private User user;
    private CardPresenter cardPresenter;
    private ProgressDialog progressDialog;
    /**
     * Set once the card has been found in the local database or asked of the server, so the
     * server is asked at most once, and only for a card this device does not store.
     */
    private boolean sourceKnown;

    /**
     * Reloads the card after any card change, an edit made in AddEventActivity included. Made on
     * the main thread, so onChange runs there.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            loadCard();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_event);
        ButterKnife.inject(this);
        setToolbar();
        setTitle(R.string.title_event_detail);

        card = (Card) getIntent().getSerializableExtra(EXTRA_EVENT);
        user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        cardPresenter = new CardPresenter(this, this);

        initWidgets();
        showCard();

        getContentResolver().registerContentObserver(DataProvider.CARD_CONTENT_URI, false, contentObserver);
        loadCard();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initWidgets() {
        tvTitle = (TextView) findViewById(R.id.event_title);
        tvTime = (TextView) findViewById(R.id.event_time);
        layoutLocation = findViewById(R.id.layout_location);
        tvLocation = (TextView) findViewById(R.id.event_location);
        layoutAlert = findViewById(R.id.layout_alert);
        tvAlert = (TextView) findViewById(R.id.event_alert);
        layoutRepeat = findViewById(R.id.layout_repeat);
        tvRepeat = (TextView) findViewById(R.id.event_repeat);
        layoutNote = findViewById(R.id.layout_note);
        tvNote = (TextView) findViewById(R.id.event_note);
        layoutAttendee = findViewById(R.id.layout_attendee);
        lvAttendee = (ListView) findViewById(R.id.lv_attendee);
        btnEdit = findViewById(R.id.btn_edit);
        btnDelete = findViewById(R.id.btn_delete);
        btnDecline = findViewById(R.id.btn_decline);

        // With more than four invitees the last row is the "all invitees" row, whose item is null;
        // it opens the whole list.
        lvAttendee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) == null) {
                    Intent intent = new Intent(ShowEventActivity.this, CurrentAttendeeActivity.class);
                    intent.putExtra("extra_attendee", new ArrayList<Contact>(card.invitees));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ShowEventActivity.this, AddEventActivity.class);
                intent.putExtra("arg_origin", card);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (card.isRecurrent()) {
                    showDeleteRecurrentDialog();
                } else {
                    showDeleteDialog();
                }
            }
        });
        btnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardPresenter.declineEvent();
            }
        });
    }

    /**
     * Looks the card up by its id, or by its temporary id when it has none yet (a card just
     * created and not synced).
     */
    private void loadCard() {
        String localId = card._id != null ? card._id : card.tempId;
        if (localId != null) {
            cardPresenter.loadCardFromDb(localId);
        }
    }

    private void showCard() {
        tvTitle.setText(card.content);
        tvTime.setText(formatEventTime(card));

        layoutLocation.setVisibility(StringUtil.isBlank(card.location) ? View.GONE : View.VISIBLE);
        tvLocation.setText(card.location);

        String alert = getAlertName(card);
        layoutAlert.setVisibility(StringUtil.isBlank(alert) ? View.GONE : View.VISIBLE);
        tvAlert.setText(alert);

        if (card.isRecurrent()) {
            layoutRepeat.setVisibility(View.VISIBLE);
            tvRepeat.setText(new RruleUtil.RRuleHelper(this, card.recurrence.get(0)).getDisplayInfo());
        } else {
            layoutRepeat.setVisibility(View.GONE);
        }

        layoutNote.setVisibility(StringUtil.isBlank(card.note) ? View.GONE : View.VISIBLE);
        tvNote.setText(card.note);

        if (card.invitees == null || card.invitees.isEmpty()) {
            layoutAttendee.setVisibility(View.GONE);
        } else {
            layoutAttendee.setVisibility(View.VISIBLE);
            // The adapter sorts the list it is given, so it gets a copy.
            lvAttendee.setAdapter(new EventDetailAttendeeAdapter(this, new ArrayList<Contact>(card.invitees)));
        }

        // Only the creator may change or delete the event, as on the home list; anyone else was
        // invited and may decline. With no stored user nothing is offered.
        boolean isCreator = user != null && card.isCreatedBy(user._id);
        btnEdit.setVisibility(isCreator ? View.VISIBLE : View.GONE);
        btnDelete.setVisibility(isCreator ? View.VISIBLE : View.GONE);
        btnDecline.setVisibility(user != null && !isCreator ? View.VISIBLE : View.GONE);
    }

    /**
     * "Mon, Jan 5, 2015 9:00 AM - 10:00 AM", with the end date repeated when the event ends on
     * another day. An all-day event shows its days and "All day"; its end is the exclusive
     * midnight after its last day.
     */
    private String formatEventTime(Card event) {
        if (event.startAt == null || event.endAt == null) {
            return "";
        }
        String fmtDate = getString(R.string.format_date_with_week);
        StringBuilder result = new StringBuilder();
        if (event.isAllDay()) {
            Date lastDay = new Date(event.endAt.getTime() - 1000);
            result.append(DateUtil.formatDate(event.startAt, fmtDate));
            if (!DateUtil.isSameDay(event.startAt, lastDay)) {
                result.append(" - ").append(DateUtil.formatDate(lastDay, fmtDate));
            }
            result.append("  ").append(getString(R.string.all_day));
        } else {
            result.append(DateUtil.formatDate(event.startAt, fmtDate)).append(" ")
                    .append(DateUtil.getFormattedTime(event.startAt, this)).append(" - ");
            if (!DateUtil.isSameDay(event.startAt, event.endAt)) {
                result.append(DateUtil.formatDate(event.endAt, fmtDate)).append(" ");
            }
            result.append(DateUtil.getFormattedTime(event.endAt, this));
        }
        return result.toString();
    }

    /**
     * A card read from the database keeps its alert in iReminder; one from the server only in its
     * popup reminders, where the last one counts, as when it is stored. No alert gives "".
     */
    private String getAlertName(Card event) {
        if (event.reminder == null || event.reminder.isEmpty()) {
            return "";
        }
        int minutes = event.iReminder;
        for (Reminder reminder : event.reminder) {
            if (Reminder.METHOD_POPUP.equals(reminder.method)) {
                minutes = reminder.minutes;
            }
        }
        // The Card is only used to name the alert.
        Card label = new Card();
        label.setCardReminder(minutes);
        return label.getReminderTypeName(this);
    }

    private void showDeleteDialog() {
        int materialBlue = getResources().getColor(R.color.global_brand_blue);
        int titleColor = Color.parseColor("#4D4D4D");
        new MaterialDialog.Builder(this)
                .title(R.string.delete_event)
                .positiveText(R.string.confirm)
                .positiveColor(materialBlue)
                .negativeText(R.string.cancel)
                .negativeColor(materialBlue)
                .titleColor(titleColor)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        cardPresenter.deleteCard();
                    }
                })
                .build()
                .show();
    }

    private void showDeleteRecurrentDialog() {
        int materialBlue = getResources().getColor(R.color.global_brand_blue);
        int titleColor = Color.parseColor("#4D4D4D");
        new MaterialDialog.Builder(this)
                .title(R.string.delete_event)
                .positiveText(R.string.confirm)
                .positiveColor(materialBlue)
                .negativeText(R.string.cancel)
                .negativeColor(materialBlue)
                .titleColor(titleColor)
                .items(R.array.delete_options)
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // The cases follow the order of R.array.delete_options: this occurrence,
                        // this and the following ones, the whole series.
                        switch (which) {
                            case 0:
                                cardPresenter.deleteInstance(false);
                                break;
                            case 1:
                                cardPresenter.deleteInstance(true);
                                break;
                            case 2:
                                cardPresenter.deleteCard();
                                break;
                        }
                    }
                })
                .build()
                .show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Card getData() {
        return card;
    }

    @Override
    public void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        progressDialog.show();
    }

    /**
     * The event was deleted or declined; the home screen offers the undo.
     */
    @Override
    public void onSuccess(Card c) {
        dismissProgressDialog();
        finish();
    }

    @Override
    public void onDeleteSuccess() {
        dismissProgressDialog();
        finish();
    }

    /**
     * A card from the database or the server. A series is stored once, at its first occurrence,
     * so an occurrence shown here keeps its own start and end.
     */
    @Override
    public void onReturn(Card loaded) {
        if (loaded == null) {
            // Not stored here: an invitation opened from a message may not be synced yet.
            if (!sourceKnown && StringUtil.isNotBlank(card._cid) && StringUtil.isNotBlank(card._id)) {
                sourceKnown = true;
                cardPresenter.getCardById(card._cid, card._id);
            }
            return;
        }
        sourceKnown = true;
        // A card marked deleted is on its way out; what is shown stays until this screen closes.
        if (loaded.syncStatus == Card.STATUS_DELETED) {
            return;
        }
        if (card.isRecurrent() && loaded.isRecurrent() && card.startAt != null && card.endAt != null) {
            loaded.startAt = card.startAt;
            loaded.endAt = card.endAt;
        }
        card = loaded;
        showCard();
    }

    @Override
    public void onError(int msgResId) {
        dismissProgressDialog();
        Toast.makeText(this, msgResId, Toast.LENGTH_SHORT).show();
    }
}
