/*
 * Binds the views of a DatePickFragment layout to the fragment's fields and routes two views'
 * clicks to its onClick. inject looks up each view by id in source through the Finder, casts it to
 * the field's type and assigns it, and reset clears every field again. Each description string
 * names the field, and the method where one is wired, that the lookup serves.
 */
package com.lanvaza.today.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.andexert.calendarlistview.library.DayPickerView;
import com.lanvaza.today.R;

public class DatePickFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final DatePickFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.day_picker_view, "field 'dayPickerView'");
    target.dayPickerView = (DayPickerView) view;
    view = finder.findRequiredView(source, R.id.weekday_label_container, "field 'weekdayLabelContainer'");
    target.weekdayLabelContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.date_pick_frame, "field 'datePickerFrame'");
    target.datePickerFrame = view;
    // Both bg and date_free_container send clicks to the same target.onClick, which tells them
    // apart by view id, so their ids must stay distinct.
    view = finder.findRequiredView(source, R.id.bg, "field 'background' and method 'onClick'");
    target.background = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.onClick(view);
      }
    });
    view = finder.findRequiredView(source, R.id.date_free_container, "field 'freeDateContainer' and method 'onClick'");
    target.freeDateContainer = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        target.onClick(view);
      }
    });
    target.tvLabelDate = (TextView) finder.findRequiredView(source, R.id.label_date_free, "field 'tvLabelDate'");
  }

  /**
   * Must null every field inject sets; a field added to inject needs a matching line here.
   */
  public static void reset(DatePickFragment target) {
    target.dayPickerView = null;
    target.weekdayLabelContainer = null;
    target.datePickerFrame = null;
    target.background = null;
    target.freeDateContainer = null;
    target.tvLabelDate = null;
  }
}
