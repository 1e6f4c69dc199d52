/*
 * Checks that the month wheel adapter labels item i with month i's short name even when its
 * calendar sits on the 31st, a day that shorter months lack, so moving the calendar to such a
 * month would roll it over into the next.
 */
package com.lanvaza.today.adapter;

import android.widget.TextView;

import com.lanvaza.today.AppTestBase;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MonthArrayAdapterTest extends AppTestBase {

    @Test
    public void onTheLastDayOfAMonthEachItemStillNamesItsOwnMonth() {
        MonthArrayAdapter adapter = new MonthArrayAdapter(MainApp.CONTEXT, R.layout.row_option_items);
        // As when today is January 31st.
        adapter.calendar.set(2030, Calendar.JANUARY, 31);
        List<String> shown = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            // getItem with null view and parent builds a fresh label for each index.
            shown.add(((TextView) adapter.getItem(i, null, null).findViewById(R.id.text)).getText().toString());
            // Item i is Calendar month i, as the date wheels read it.
            expected.add(new SimpleDateFormat("MMM").format(new GregorianCalendar(2030, i, 1).getTime()));
        }
        assertEquals(expected, shown);
    }
}
