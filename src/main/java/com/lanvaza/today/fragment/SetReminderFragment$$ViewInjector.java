/*
 * Binds the required view with id options from the source into the fragment's optionList field
 * through the ButterKnife finder, and reset clears that field back to null.
 */
package com.lanvaza.today.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class SetReminderFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.SetReminderFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.options, "field 'optionList'");
    target.optionList = (ListView) view;
  }

  public static void reset(com.lanvaza.today.fragment.SetReminderFragment target) {
    target.optionList = null;
  }
}
