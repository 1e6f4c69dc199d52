/*
 * Stores cards with bulkInsert, reads them back with query, and lists them per interval or for
 * reminders. Each test pins the default zone to Shanghai so the fixed 2015 dates built by at fall
 * on known local days, and restores the zone afterwards. Results are compared as sorted sets of
 * content plus local start, so the order of the returned lists does not matter. Interval ends
 * carry an afternoon time of day, which the expected results show does not cut off any part of a
 * day.
 */
package com.lanvaza.data;

import com.lanvaza.client.model.Card;
import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.util.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

/**
 * The Today list reads the cards of an interval through CardDataHelper: queryForInterval for
 * one-off cards and queryRecurrentEventForInterval for the occurrences of recurring ones, with
 * calendars that carry the time of day the list was opened at.
 */
public class CardDataHelperTest extends AppTestBase {

    /**
     * Default zone before the test, restored in restoreZone.
     */
    private TimeZone savedZone;
    private CardDataHelper helper;

    @Before
    public void useZone() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // A new helper for each test, created after the zone is set, over the database the base
        // class has just reset.
        helper = new CardDataHelper(MainApp.CONTEXT);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * A local time in 2015 in the default zone, with month counted from 1. clear() zeroes seconds
     * and milliseconds, so equal arguments give equal instants; for example, at(3, 8, 15, 37) is 8
     * March 15:37:00.000.
     */
    static Calendar at(int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2015, month - 1, day, hour, minute);
        return cal;
    }

    /**
     * An event card whose content is its id, ending the given number of minutes after start. A
     * null rule gives an empty recurrence list; any other rule gives a list of that one rule.
     */
    static Card card(String id, Calendar start, int minutes, String rule) {
        Card card = new Card();
        card._id = id;
        card.content = id;
        card.viewType = Card.EVENT_VIEW;
        card.startAt = start.getTime();
        // The 60000L keeps the product a long, so lengths above about 35791 minutes cannot
        // overflow int arithmetic.
        card.endAt = new Date(start.getTimeInMillis() + minutes * 60000L);
        card.recurrence = rule == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(rule));
        return card;
    }

    /** "content MM-dd HH:mm" of each card. */
    private static TreeSet<String> shown(List<Card> cards) {
        TreeSet<String> result = new TreeSet<String>();
        for (Card card : cards) {
            // Each card is keyed by content and start, so occurrences of one series on different
            // days stay separate entries.
            result.add(card.content + " " + DateUtil.formatDate(card.startAt, "MM-dd HH:mm"));
        }
        return result;
    }

    @Test
    public void intervalHoldsTheLiveOneOffCardsOfItsDays() {
        Card inside = card("inside", at(3, 8, 10, 0), 60, null);
        inside.note = "bring slides";
        Card overnight = card("overnight", at(3, 7, 22, 0), 240, null);
        Card allDay = card("allday", at(3, 9, 0, 0), 24 * 60, null);
        Card later = card("later", at(3, 10, 10, 0), 60, null);
        Card deleted = card("deleted", at(3, 8, 11, 0), 60, null);
        deleted.isDeleted = true;
        Card removedOffline = card("removed", at(3, 8, 12, 0), 60, null);
        removedOffline.syncStatus = Card.STATUS_DELETED;
        Card recurring = card("recurring", at(3, 8, 13, 0), 60, "RRULE:FREQ=DAILY");
        helper.bulkInsert(Arrays.asList(inside, overnight, allDay, later, deleted, removedOffline, recurring));

        // The interval covers 8 and 9 March. It returns inside (8th), overnight (7th 22:00 to 8th
        // 02:00) and allday (9th). It leaves out later (10th), the card flagged isDeleted, the
        // card with STATUS_DELETED and the recurring card.
        assertEquals(new TreeSet<String>(Arrays.asList("allday 03-09 00:00", "inside 03-08 10:00",
                "overnight 03-07 22:00")), shown(helper.queryForInterval(at(3, 8, 15, 37), at(3, 9, 15, 37))));

        // Reading back by id shows that both dates, the note and the recurrence list survive
        // storage.
        Card stored = helper.query("inside");
        assertEquals(inside.startAt, stored.startAt);
        assertEquals(inside.endAt, stored.endAt);
        assertEquals("bring slides", stored.note);
        assertEquals(Arrays.asList("RRULE:FREQ=DAILY"), helper.query("recurring").recurrence);
    }

    @Test
    public void dailyAndWeeklyRulesExpandToTheirDaysOfTheInterval() {
        // Daily at 09:00 from 1 March, 12 times: 1 to 12 March. Stored without "RRULE:".
        Card daily = card("daily", at(3, 1, 9, 0), 60, "FREQ=DAILY;COUNT=12");
        // Weekly on Saturdays 23:00 to 01:00 as the add screen writes it: 7 March crosses into
        // the interval's first day and 14 March into the day after its last.
        Card weekly = card("weekly", at(2, 28, 23, 0), 120, "RRULE:FREQ=WEEKLY");
        Card gone = card("gone", at(3, 1, 8, 0), 30, "RRULE:FREQ=DAILY");
        gone.isDeleted = true;
        // Rules are stored in both spellings, with and without "RRULE:", and the expansion below
        // must read both.
        helper.bulkInsert(Arrays.asList(daily, weekly, gone));

        // The interval runs from 8 to 14 March. daily gives the 8th to the 12th, because its COUNT
        // ends on the 12th. weekly gives the Saturdays 7 and 14 March at 23:00. gone is deleted
        // and gives nothing.
        List<Card> occurrences = helper.queryRecurrentEventForInterval(at(3, 8, 15, 37), at(3, 14, 15, 37));
        assertEquals(new TreeSet<String>(Arrays.asList("daily 03-08 09:00", "daily 03-09 09:00",
                "daily 03-10 09:00", "daily 03-11 09:00", "daily 03-12 09:00",
                "weekly 03-07 23:00", "weekly 03-14 23:00")), shown(occurrences));
        // Each occurrence keeps the length of its series: 60 minutes for daily, 120 for weekly.
        for (Card occurrence : occurrences) {
            long minutes = (occurrence.endAt.getTime() - occurrence.startAt.getTime()) / 60000;
            assertEquals(occurrence.content, "daily".equals(occurrence.content) ? 60 : 120, minutes);
        }
        // The stored series keeps its first start.
        assertEquals(daily.startAt, helper.query("daily").startAt);
    }

    @Test
    public void wholeDaysFirstMidnightsAndCardsMissingATime() {
        // Timed from 7 March 10:00 to 9 March 18:00: it runs through the whole of 8 March.
        Card trip = card("trip", at(3, 7, 10, 0), (2 * 24 + 8) * 60, null);
        // All day on Sundays from 1 March: 8 March begins at the interval's first 00:00.
        Card sunday = card("sunday", at(3, 1, 0, 0), 24 * 60, "RRULE:FREQ=WEEKLY");
        // A feed card with an end only, and a daily series with a reminder and no end.
        Card feed = card("feed", at(3, 8, 9, 0), 60, null);
        feed.refer = "feed";
        // With no start, feed must not show in the one-day interval below.
        feed.startAt = null;
        Card open = card("open", at(3, 1, 9, 0), 60, "RRULE:FREQ=DAILY");
        open.endAt = null;
        open.setCardReminder(15);
        // Tomorrow at the current time of day, so the reminder always lies in the future.
        // AppTestBase keeps the test away from the minutes just before midnight.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Card call = card("call", tomorrow, 60, null);
        call.setCardReminder(15);
        helper.bulkInsert(Arrays.asList(trip, sunday, feed, open, call));

        // A single day, 8 March. trip runs through it even though it starts and ends on other
        // days. sunday is recurring and feed has no start, so neither is listed.
        assertEquals(new TreeSet<String>(Arrays.asList("trip 03-07 10:00")),
                shown(helper.queryForInterval(at(3, 8, 15, 37), at(3, 8, 15, 37))));
        // Over 8 to 14 March, only the Sunday all-day series appears, once; open, which has no
        // end, gives no occurrences.
        assertEquals(new TreeSet<String>(Arrays.asList("sunday 03-08 00:00")),
                shown(helper.queryRecurrentEventForInterval(at(3, 8, 15, 37), at(3, 14, 15, 37))));
        // Both call and open carry a 15-minute reminder, but only call, a one-off card set for
        // tomorrow, is returned.
        List<Card> reminded = helper.queryForReminders();
        assertEquals(1, reminded.size());
        assertEquals("call", reminded.get(0).content);
    }
}
