/*
 * Binds the settings screen's view fields and click handlers from a source by resource id. The
 * parent activity's injector runs first so that inherited fields are bound too. Each required view
 * is then looked up, cast to its field's type and stored on the target. Clicks on five views are
 * routed to the single target.onClick, which tells them apart by id. reset first runs the parent
 * reset and then nulls the seven fields it bound, dropping the references to views. The click
 * listeners set on those views are not removed.
 */
package com.lanvaza.today.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class SettingsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.activity.SettingsActivity target, Object source) {
    // The parent binding comes first so that the base class's fields are set before this class's
    // own lookups, and a missing parent view fails first.
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView fails when the id is not found in source, and the quoted label names the
    // member in that failure, so a layout without this id cannot give a null field.
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = (com.makeramen.RoundedImageView) view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.email, "field 'email'");
    target.email = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.switch_daily_reminder, "field 'switchDailyReminder'");
    target.switchDailyReminder = (android.support.v7.widget.SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.layout_daily_reminder_time, "field 'layoutDailyReminderTime'");
    // No cast is needed here because the field is declared as a plain View.
    target.layoutDailyReminderTime = view;
    view = finder.findRequiredView(source, R.id.daily_reminder_time, "field 'tvDailyReminder'");
    target.tvDailyReminder = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.base_view, "field 'baseView'");
    target.baseView = (android.view.ViewGroup) view;
    // All five listeners forward the clicked view to the same target.onClick, which switches on
    // its id. The binding for a view therefore has to match a case there, or the click does
    // nothing.
    view = finder.findRequiredView(source, R.id.like_today, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.about_today, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.layout_settings, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.logout, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.title_daily_reminder, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
  }

  /**
   * Clears the references that inject set, the parent's first, so views are not held once the
   * target no longer uses them.
   */
  public static void reset(com.lanvaza.today.activity.SettingsActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);

    target.avatar = null;
    target.name = null;
    target.email = null;
    target.switchDailyReminder = null;
    target.layoutDailyReminderTime = null;
    target.tvDailyReminder = null;
    target.baseView = null;
  }
}
