/*
 * Binds the list view with id lst_calendar_account from the source into the fragment's
 * lstCalendars field, failing at once if it is absent; reset clears that field again.
 */
package com.lanvaza.today.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class PickLocalCalFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.PickLocalCalFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.lst_calendar_account, "field 'lstCalendars'");
    target.lstCalendars = (android.widget.ListView) view;
  }

  public static void reset(com.lanvaza.today.fragment.PickLocalCalFragment target) {
    target.lstCalendars = null;
  }
}
