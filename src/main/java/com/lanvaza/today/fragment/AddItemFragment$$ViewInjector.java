/*
 * Binds the views of an AddItemFragment layout to the fragment's fields and sends their clicks to
 * its one onClick method, using ButterKnife's Finder to look each view up by resource id in the
 * source object. inject must run after the layout is inflated and before the fragment reads these
 * fields. reset clears the same fields so the fragment stops holding its views. Required views go
 * through findRequiredView, whose description string names the field in the error raised when the
 * id is absent. Three ids are looked up as optional and only get a listener when they are found.
 */
package com.lanvaza.today.fragment;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class AddItemFragment$$ViewInjector {
  /**
   * The single local view is reused for every lookup, and each step casts it to the field's
   * declared type. A layout view of another class therefore fails with a ClassCastException at
   * that step.
   */
  public static void inject(ButterKnife.Finder finder, final AddItemFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'etTitle'");
    target.etTitle = (EditText) view;
    view = finder.findRequiredView(source, R.id.layout_time_start, "field 'layoutTimeStart'");
    target.layoutTimeStart = view;
    // Every listener set here forwards to target.onClick, so the fragment tells click sources
    // apart by the clicked view's id, not by which listener fired.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.layout_time_end, "field 'layoutTimeEnd'");
    target.layoutTimeEnd = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    // These text views only get fields, no listener. Their taps are handled through the enclosing
    // layouts bound above.
    view = finder.findRequiredView(source, R.id.start_date, "field 'tvStartDate'");
    target.tvStartDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.end_date, "field 'tvEndDate'");
    target.tvEndDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.start_time, "field 'tvStartTime'");
    target.tvStartTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.end_time, "field 'tvEndTime'");
    target.tvEndTime = (TextView) view;
    view = finder.findRequiredView(source, R.id.et_location, "field 'tvLocation'");
    target.tvLocation = (TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.layout_alert, "field 'layoutAlert'");
    target.layoutAlert = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.tv_alert, "field 'tvReminder'");
    target.tvReminder = (TextView) view;
    view = finder.findRequiredView(source, R.id.switch_all_day, "field 'cbAllDay'");
    target.cbAllDay = (SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.tv_attendee, "field 'inviteeCount'");
    target.inviteeCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.layout_attendee, "field 'layoutInvite'");
    target.layoutInvite = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.tv_repeat, "field 'tvRepeat'");
    target.tvRepeat = (TextView) view;
    view = finder.findRequiredView(source, R.id.et_note, "field 'etNote'");
    target.etNote = (EditText) view;
    view = finder.findRequiredView(source, R.id.tv_show_more, "field 'showMore'");
    target.showMore = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.layout_detail, "field 'layoutDetail'");
    target.layoutDetail = view;
    view = finder.findRequiredView(source, R.id.base_view, "field 'baseView'");
    target.baseView = (ViewGroup) view;
    // layout_all_day, layout_repeat and btn_voice are stored in no field. When the layout lacks
    // one of them, null comes back, no listener is set and no error is raised.
    view = finder.findOptionalView(source, R.id.layout_all_day);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clicked
          ) {
            target.onClick(clicked);
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.layout_repeat);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clicked
          ) {
            target.onClick(clicked);
          }
        }
      );
    }
    view = finder.findOptionalView(source, R.id.btn_voice);
    if (view != null) {
      view.setOnClickListener(
        new android.view.View.OnClickListener() {
          @Override
          public void onClick(
            android.view.View clicked
          ) {
            target.onClick(clicked);
          }
        }
      );
    }
  }

  /**
   * Nulls exactly the eighteen fields that inject assigned. Listeners already set on those views
   * are not removed here.
   */
  public static void reset(AddItemFragment target) {
    target.etTitle = null;
    target.layoutTimeStart = null;
    target.layoutTimeEnd = null;
    target.tvStartDate = null;
    target.tvEndDate = null;
    target.tvStartTime = null;
    target.tvEndTime = null;
    target.tvLocation = null;
    target.layoutAlert = null;
    target.tvReminder = null;
    target.cbAllDay = null;
    target.inviteeCount = null;
    target.layoutInvite = null;
    target.tvRepeat = null;
    target.etNote = null;
    target.showMore = null;
    target.layoutDetail = null;
    target.baseView = null;
  }
}
