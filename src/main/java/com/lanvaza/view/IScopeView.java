/*
 * Callbacks that show today card view models and per-day card counts, given as a HashMap from
 * calendar day to count.
 */
package com.lanvaza.view;

import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.lanvaza.today.adapter.TodayCardListAdapter;

import java.util.HashMap;
import java.util.List;

public interface IScopeView {

    public void showCards(List<TodayCardListAdapter.TodayCardViewModel> cardViewModels);

        public void showCardCountInfo(HashMap<SimpleMonthAdapter.CalendarDay, Integer> countInfo);

}
