/*
 * Binds an attendee row's avatar image and name text into CurrentAttendeeAdapter's ViewHolder by
 * id, and reset nulls both; inject fails if the row layout lacks either id.
 */
package com.lanvaza.today.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class CurrentAttendeeAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CurrentAttendeeAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (TextView) view;
  }

  public static void reset(CurrentAttendeeAdapter.ViewHolder target) {
    target.avatar = null;
    target.name = null;
  }
}
