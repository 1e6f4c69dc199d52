/*
 * Card is the app's main timeline item and is read either from a database row or from JSON.
 * fromCursor turns each column into a field, and it rebuilds the JSON-backed fields (source,
 * invitees, creator) with one shared Gson. parseFromSourceStr picks the Source subclass from
 * refer, and for feeds also from type. The date helpers isAllDay, happenAt and getDayRange decide
 * how a card lands on calendar days. The reminder helpers keep iReminder and the reminder list in
 * step.
 */
package com.lanvaza.client.model;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanvaza.client.model.convert.CardDeserializer;
import com.lanvaza.client.model.convert.ISODateAdapter;
import com.lanvaza.today.R;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Card implements Serializable {
    public static final String REFER_TASK = "task";
    public static final String REFER_GCAL = "google_calendar";
    public static final String REFER_FEED = "feed";
    public static final String REFER_REMINDER = "reminder";
    public static final String REFER_DATE = "date_label";
    public static final String REFER_HOLIDAY = "holiday";
    public static final String REFER_WEATHER = "weather";
    public static final String REFER_LOCAL_CAL = "local_cal";
    public static final String REFER_NO_CARD = "no_card";
    public static final String REFER_EVERNOTE = "evernote";
    public static final String REFER_GITHUB = "github";
    public static final String REFER_POCKET = "pocket";
    public static final String REFER_TBTASK = "tbtask";
    public static final String REFER_TBEVENT = "tbevent";

    public static final int REMINDER_NONE = -1;
    public static final int REMINDER_IMMEDIATE = 0;
    public static final int REMINDER_5_MIN = 5; //minutes
    public static final int REMINDER_15_MIN = 15; //minutes
    public static final int REMINDER_30_MIN = 30; //minutes
    public static final int REMINDER_1_HOUR = 60; //minutes
    public static final int REMINDER_1_DAY = 60 * 24; //minutes
    public static final int REMINDER_1_WEEK = 60 * 24 * 7; //minutes
    public static final int REMINDER_8AM = -480;
    public static final int REMINDER_1_DAY_8AM = 60 * 16;
    public static final int REMINDER_1_WEEK_8AM = 60 * 160;
    public static final int REMINDER_2_DAY_8AM = 60 * 40;

    public static final int STATUS_SYNCED = 0;
    public static final int STATUS_MODIFIED = 1;
    public static final int STATUS_CREATED = 2;
    public static final int STATUS_DELETED = 3;

    public static final int ARTICLES_VIEW = 3;
    public static final int EVENT_VIEW = 0;
    public static final int IMAGES_VIEW = 2;
    public static final int TASK_VIEW = 1;
    public static final int TODO_VIEW = 5;
    public static final int WEATHER_VIEW = 4;

    /**
     * Shared by fromCursor, parseFromSourceStr and the invitee helpers. Source values go through
     * CardDeserializer and Date values through ISODateAdapter.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(Source.class, new CardDeserializer())
            .registerTypeAdapter(Date.class, new ISODateAdapter())
            .create();
    /**
     * One of the STATUS_* values. The copy constructor does not copy it, so a copy starts at
     * STATUS_SYNCED.
     */
    @Expose(serialize = false)
    public int syncStatus = STATUS_SYNCED;
    @Expose(serialize = false)
    public String _id;
    @Expose(serialize = false)
    public String tempId;
    public String _cid;
    public String content;
    public String note;
    public Date startAt;
    public Date endAt;
    public Date createdAt;
    public Date updatedAt;

    public String location;
    public boolean isArchived;
    public boolean isDeleted;

    public List<String> recurrence = new ArrayList<String>();
    public List<Reminder> reminder = new ArrayList<Reminder>();
    /**
     * The single reminder offset in minutes, one of the REMINDER_* values. setCardReminder and
     * fromCursor turn it into a one-element popup list in reminder.
     */
    @Expose(serialize = false)
    public int iReminder;
    /**
     * One of the REFER_* values. Together with type, it picks which Source subclass
     * parseFromSourceStr builds.
     */
    @Expose(serialize = false)
    public String refer;
    public String type;

    @Expose(serialize = false)
    public Source source;
    /**
     * The JSON form of source. fromCursor parses the source column but does not store the raw text
     * here.
     */
    @Expose(serialize = false)
    public String sourceStr;

    /**
     * One of the *_VIEW values. It stays -1 until it is set or read from a row.
     */
    @Expose(serialize = false)
    public int viewType = -1;

    public List<Contact> invitees = new ArrayList<Contact>();
    /**
     * The JSON array form of invitees. It is written by buildInviteeStr and read back by
     * parseInviteeFromStr.
     */
    @Expose(serialize = false)
    public String inviteesStr;

    /**
     * The value "me" counts as the current user in isCreatedBy.
     */
    @Expose(serialize = false)
    public String _creatorId = "me";
    @Expose(serialize = false)
    public User creator;
    @Expose(serialize = false)
    public String creatorStr;

    @Expose(serialize = false)
    public boolean alerted;

    public Card() {
    }

    /**
     * Copies field by field. The four Dates get fresh instances, so editing a copy's times leaves
     * the original alone. syncStatus is not copied.
     */
    public Card(Card another) {
        _id = another._id;
        tempId = another.tempId;
        _cid = another._cid;
        content = another.content;
        note = another.note;
        if (another.startAt != null)
            startAt = new Date(another.startAt.getTime());
        if (another.endAt != null)
            endAt = new Date(another.endAt.getTime());
        if (another.createdAt != null)
            createdAt = new Date(another.createdAt.getTime());
        if (another.updatedAt != null)
            updatedAt = new Date(another.updatedAt.getTime());
        location = another.location;
        isArchived = another.isArchived;
        isDeleted = another.isDeleted;

        if (another.recurrence != null && !another.recurrence.isEmpty()) {
            recurrence = new ArrayList<String>();
            String recurrent = another.recurrence.get(0);
            recurrence.add(recurrent);
        }

        // recurrence, reminder, invitees, source and creator are shared by reference with another.
        // Changing one of these lists in place shows in both cards.
        recurrence = another.recurrence;
        reminder = another.reminder;
        iReminder = another.iReminder;
        type = another.type;

        source = another.source;
        sourceStr = another.sourceStr;
        viewType = another.viewType;
        invitees = another.invitees;
        inviteesStr = another.inviteesStr;

        _creatorId = another._creatorId;
        creator = another.creator;
        creatorStr = another.creatorStr;

        alerted = another.alerted;
        refer = another.refer;
    }

    /**
     * Builds a new list rather than editing the old one. Because of that, a card copied with the
     * copy constructor does not see the change through the shared list.
     */
    public void setCardReminder(int reminderType) {
        iReminder = reminderType;

        Reminder reminder = new Reminder();
        reminder.method = Reminder.METHOD_POPUP;
        reminder.minutes = reminderType;

        this.reminder = new ArrayList<Reminder>();
        this.reminder.add(reminder);
    }

    /**
     * Maps iReminder to its entry in R.array.reminder_list_items. The array must have at least 12
     * entries in REMINDER_* order. For example, iReminder 60 (REMINDER_1_HOUR) gives index 5. Any
     * value outside the switch gives "".
     */
    public String getReminderTypeName(Context context) {
        String[] reminderTypeNames = context.getResources().getStringArray(R.array.reminder_list_items);
        switch (iReminder) {
            case REMINDER_NONE:
                return reminderTypeNames[0];
            case REMINDER_IMMEDIATE:
                return reminderTypeNames[1];
            case REMINDER_5_MIN:
                return reminderTypeNames[2];
            case REMINDER_15_MIN:
                return reminderTypeNames[3];
            case REMINDER_30_MIN:
                return reminderTypeNames[4];
            case REMINDER_1_HOUR:
                return reminderTypeNames[5];
            case REMINDER_1_DAY:
                return reminderTypeNames[6];
            case REMINDER_1_WEEK:
                return reminderTypeNames[7];
            case REMINDER_8AM:
                return reminderTypeNames[8];
            case REMINDER_1_DAY_8AM:
                return reminderTypeNames[9];
            case REMINDER_2_DAY_8AM:
                return reminderTypeNames[10];
            case REMINDER_1_WEEK_8AM:
                return reminderTypeNames[11];
            default:
                return "";
        }
    }

    /**
     * Expects a cursor on a row that has every column named below. A stored time of 0 means no
     * time and becomes null.
     */
    public static Card fromCursor(Cursor cursor) {
        Card card = new Card();

        card._id = cursor.getString(cursor.getColumnIndex("id"));
        card.tempId = cursor.getString(cursor.getColumnIndex("temp_id"));
        card._cid = cursor.getString(cursor.getColumnIndex("cid"));
        card.content = cursor.getString(cursor.getColumnIndex("content"));
        card.note = cursor.getString(cursor.getColumnIndex("note"));

        long startInMilli = cursor.getLong(cursor.getColumnIndex("start_at"));
        card.startAt = startInMilli == 0 ? null : new Date(startInMilli);

        long endInMilli = cursor.getLong(cursor.getColumnIndex("end_at"));
        card.endAt = endInMilli == 0 ? null : new Date(endInMilli);

        card.location = cursor.getString(cursor.getColumnIndex("location"));
        card.isArchived = cursor.getInt(cursor.getColumnIndex("is_archived")) > 0;
        card.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) > 0;

        long createInMilli = cursor.getLong(cursor.getColumnIndex("create_at"));
        card.createdAt = createInMilli == 0 ? null : new Date(createInMilli);

        long updateInMilli = cursor.getLong(cursor.getColumnIndex("update_at"));
        card.updatedAt = updateInMilli == 0 ? null : new Date(updateInMilli);

        card.syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));

        // Only one recurrence rule is kept per row. A null column leaves an empty list, so
        // isRecurrent returns false.
        card.recurrence = new ArrayList<String>();
        String recurrence = cursor.getString(cursor.getColumnIndex("recurrence"));
        if (recurrence != null) {
            card.recurrence.add(recurrence);
        }

        // refer and type are read before source, because parseFromSourceStr needs both to choose
        // the class.
        card.refer = cursor.getString(cursor.getColumnIndex("refer"));
        card.type = cursor.getString(cursor.getColumnIndex("type"));

        String sourceStr = cursor.getString(cursor.getColumnIndex("source"));
        // A blank source column leaves source null.
        if (StringUtil.isNotBlank(sourceStr))
            card.source = parseFromSourceStr(sourceStr, card.refer, card.type);

        // The reminder list is rebuilt from ireminder alone, the same way setCardReminder does it.
        // A row with 0 gives one popup at REMINDER_IMMEDIATE.
        card.iReminder = cursor.getInt(cursor.getColumnIndex("ireminder"));
        Reminder reminder = new Reminder();
        reminder.method = Reminder.METHOD_POPUP;
        reminder.minutes = card.iReminder;
        card.reminder = new ArrayList<Reminder>();
        card.reminder.add(reminder);

        card.viewType = cursor.getInt(cursor.getColumnIndex("view_type"));
        card.inviteesStr = cursor.getString(cursor.getColumnIndex("invitees"));
        // If the column is blank, the list keeps its default empty value.
        if (StringUtil.isNotBlank(card.inviteesStr)) {
            card.invitees = parseInviteeFromStr(card.inviteesStr);
        }

        card._creatorId = cursor.getString(cursor.getColumnIndex("creator_id"));
        card.creatorStr = cursor.getString(cursor.getColumnIndex("creator"));
        if (StringUtil.isNotBlank(card.creatorStr))
            card.creator = gson.fromJson(card.creatorStr, User.class);

        card.alerted = cursor.getInt(cursor.getColumnIndex("alerted")) > 0;

        return card;
    }

    /**
     * Returns null for any refer not listed here. It also returns null for a feed whose type is
     * neither "images" nor "articles".
     */
    private static Source parseFromSourceStr(String sourceStr, String refer, String type) {
        Source source = null;
        if (REFER_TBEVENT.equals(refer)) {
            source = gson.fromJson(sourceStr, TbEvent.class);
        } else if (REFER_TBTASK.equals(refer)) {
            source = gson.fromJson(sourceStr, TbTask.class);
        } else if (REFER_GCAL.equals(refer)) {
            source = gson.fromJson(sourceStr, GoogleCal.class);
        } else if (REFER_WEATHER.equals(refer)) {
            source = gson.fromJson(sourceStr, Weather.class);
        } else if (REFER_FEED.equals(refer) && "images".equals(type)) {
            source = new Dribbble();
            Type listType = new TypeToken<List<Dribbble.Picture>>() {
            }.getType();
            ((Dribbble) source).pictures = gson.fromJson(sourceStr, listType);
        } else if (REFER_POCKET.equals(refer)) {
            source = gson.fromJson(sourceStr, Pocket.class);
        } else if (REFER_EVERNOTE.equals(refer)) {
            source = gson.fromJson(sourceStr, Evernote.class);
        } else if (REFER_GITHUB.equals(refer)) {
            source = gson.fromJson(sourceStr, Github.class);
        } else if (REFER_FEED.equals(refer) && "articles".equals(type)) {
            // Article feeds are stored as a bare JSON array of articles, like image feeds.
            source = new HeadLines();
            ((HeadLines) source).content = gson.fromJson(sourceStr,
                    new TypeToken<List<HeadLines.Article>>() {}.getType());
        }
        return source;
    }

    /**
     * Gson gives null for a JSON null literal, and that case is turned into an empty list. Callers
     * therefore never get null back.
     */
    private static List<Contact> parseInviteeFromStr(String inviteesStr) {
        ArrayList<Contact> invitees = gson.fromJson(inviteesStr, new TypeToken<ArrayList<Contact>>() {
        }.getType());
        if (invitees == null)
            invitees = new ArrayList<Contact>();
        return invitees;
    }

    /**
     * Writes the same ArrayList<Contact> JSON form that parseInviteeFromStr reads. If invitees is
     * null, inviteesStr keeps its old value.
     */
    public void buildInviteeStr() {
        if (invitees != null)
            inviteesStr = gson.toJson(invitees, new TypeToken<ArrayList<Contact>>() {
            }.getType());
    }

    /**
     * A null userId always gives false. A card whose _creatorId is still the default "me" counts
     * as created by any non-null user.
     */
    public boolean isCreatedBy(String userId) {
        return userId != null && ("me".equals(_creatorId) || userId.equals(_creatorId));
    }

    /**
     * Only the first rule is checked. A list holding only a blank string counts as not recurrent.
     */
    public boolean isRecurrent() {
        return recurrence != null && !recurrence.isEmpty() && StringUtil.isNotBlank(recurrence.get(0));
    }

    /**
     * True only when both ends fall exactly on local midnight and start is strictly before end.
     * For example, Mon 00:00 to Tue 00:00 is all-day, but Mon 00:00 to Mon 00:00 is not.
     */
    public boolean isAllDay() {
        if (startAt == null || endAt == null)
            return false;
        boolean isStartAtDateBegin = false;
        boolean isEndAtDateBeginning = false;

        // whether is start at 00:00:00.000
        Calendar cal = Calendar.getInstance();
        cal.setTime(startAt);
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 &&
                cal.get(Calendar.MINUTE) == 0 &&
                cal.get(Calendar.SECOND) == 0 &&
                cal.get(Calendar.MILLISECOND) == 0) {
            isStartAtDateBegin = true;
        }

        // whether is end at 00:00:00.000
        cal.setTime(endAt);
        if (cal.get(Calendar.HOUR_OF_DAY) == 0 &&
                cal.get(Calendar.MINUTE) == 0 &&
                cal.get(Calendar.SECOND) == 0 &&
                cal.get(Calendar.MILLISECOND) == 0) {
            isEndAtDateBeginning = true;
        }

        return isStartAtDateBegin && isEndAtDateBeginning && startAt.before(endAt);
    }

    /**
     * Checks the 24 h window after the local start of the given day. Start and end tests are
     * strict, so an all-day Mon 00:00 to Wed 00:00 event matches Mon and Tue through the last
     * clause, which takes any card covering the whole day, and not Wed.
     */
    public boolean happenAt(Calendar date) {
        // dateEnd is dateStart plus exactly DAY_IN_MILLIS, so both bounds are plain epoch
        // milliseconds.
        long dateStart = DateUtil.getDateStart(date.getTime()).getTime();
        long dateEnd = dateStart + DateUtils.DAY_IN_MILLIS;
        // A card missing either time never matches.
        return !(startAt == null || endAt == null)
                && (startAt.getTime() > dateStart && startAt.getTime() < dateEnd
                || endAt.getTime() > dateStart && endAt.getTime() < dateEnd
                || dateStart >= startAt.getTime() && dateEnd <= endAt.getTime());
    }

    /**
     * startAt and endAt must both be non-null. The method returns the local-midnight millis of
     * each day the card touches. The end's own day is left out for all-day cards, where the end is
     * the exclusive midnight.
     */
    public ArrayList<Long> getDayRange() {
        ArrayList<Long> time = new ArrayList<Long>();
        boolean isAllDay = isAllDay();
        // An end before the start yields only the raw start time, not a midnight.
        if (!endAt.before(startAt)) {
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(startAt);
            calendarStart.set(Calendar.HOUR_OF_DAY, 0);
            calendarStart.set(Calendar.MINUTE, 0);
            calendarStart.set(Calendar.SECOND, 0);
            calendarStart.set(Calendar.MILLISECOND, 0);

            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(endAt);

            // Walks day by day from the start's midnight until it reaches the end's calendar day,
            // comparing year and day-of-year. For example, a timed Mon 22:00 to Tue 02:00 card
            // adds Mon, then Tue after the loop. An all-day Mon 00:00 to Wed 00:00 card gives Mon
            // and Tue only.
            while (calendarStart.get(Calendar.YEAR) != calendarEnd.get(Calendar.YEAR) || calendarStart.get(Calendar.DAY_OF_YEAR) != calendarEnd.get(Calendar.DAY_OF_YEAR)) {
                time.add(calendarStart.getTimeInMillis());
                calendarStart.add(Calendar.DAY_OF_YEAR, 1);
            }

            // For a timed card that starts and ends on the same day, the loop adds nothing, and
            // this line supplies that single day.
            if (!isAllDay) {
                time.add(calendarStart.getTimeInMillis());
            }
        } else time.add(startAt.getTime());
        return time;
    }

}
