/*
 * Binds the location screen's input field, recent-locations label, suggestion list and spinner
 * after the parent class's views. Only the field and list are cast, to EditText and ListView.
 * reset nulls the same four fields after the parent's reset, so the activity no longer holds those
 * views.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class AddLocationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AddLocationActivity target, Object source) {
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.et_input_location, "field 'etLocation'");
    target.etLocation = (EditText) view;
    view = finder.findRequiredView(source, R.id.label_recent_location, "field 'tvRecentLocation'");
    // The label and spinner stay plain View fields, because the activity only changes their
    // visibility.
    target.tvRecentLocation = view;
    view = finder.findRequiredView(source, R.id.lv_suggested_locations, "field 'lvSuggestedLocations'");
    target.lvSuggestedLocations = (ListView) view;
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressbar'");
    target.progressbar = view;
  }

  public static void reset(AddLocationActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);

    target.etLocation = null;
    target.tvRecentLocation = null;
    target.lvSuggestedLocations = null;
    target.progressbar = null;
  }
}
