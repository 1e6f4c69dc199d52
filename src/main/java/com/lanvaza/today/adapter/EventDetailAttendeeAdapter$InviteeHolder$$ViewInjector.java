/*
 * Binds the avatar and name views of an invitee row into an InviteeHolder and clears them again:
 * inject looks up each view by id as a required view and casts it, and reset nulls both fields so
 * the holder drops its view references.
 */
package com.lanvaza.today.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class EventDetailAttendeeAdapter$InviteeHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final EventDetailAttendeeAdapter.InviteeHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (TextView) view;
  }

  public static void reset(EventDetailAttendeeAdapter.InviteeHolder target) {
    target.avatar = null;
    target.name = null;
  }
}
