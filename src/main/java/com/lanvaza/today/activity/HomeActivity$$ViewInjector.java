/*
 * Looks up HomeActivity's views by resource id from a source object, stores them in the activity's
 * package-visible fields and forwards their click and long-click events to the activity's own
 * onClick and onLongClick. Lookups need the layout to be in place first, because each
 * findRequiredView demands that the id be present. The description string passed with each id
 * names the field or methods involved and ends up in the error raised when that id is missing.
 * reset undoes only the field assignments.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;
import com.lanvaza.widget.TbInfoBar;

public class HomeActivity$$ViewInjector {
  /**
   * target is final so the anonymous listeners below can capture it. The one local variable is
   * reused for every lookup, so each assignment must follow its own lookup before the next one
   * overwrites it.
   */
  public static void inject(ButterKnife.Finder finder, final HomeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.home_menu_btn, "field 'btnHomeMenu' and method 'onClick'");
    target.btnHomeMenu = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    // add_item is the only view given both listeners, and the long-click listener returns whatever
    // the activity's onLongClick returns, which decides whether the press is consumed.
    view = finder.findRequiredView(source, R.id.add_item, "field 'addButton', method 'onClick', and method 'onLongClick'");
    target.addButton = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view.setOnLongClickListener(
      new android.view.View.OnLongClickListener() {
        public boolean onLongClick(
            android.view.View longClicked
        ) {
          return target.onLongClick(longClicked);
        }
      });
    view = finder.findRequiredView(source, R.id.today_date, "field 'todayDate'");
    // Casts like this one throw ClassCastException if the layout puts a different widget type
    // under the id.
    target.todayDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.back_to_today, "field 'btnBackToToday' and method 'onClick'");
    target.btnBackToToday = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.back_to_today_frame, "field 'backToTodayFrame'");
    target.backToTodayFrame = view;
    view = finder.findRequiredView(source, R.id.infobar, "field 'infoBar'");
    target.infoBar = (TbInfoBar) view;
    view = finder.findRequiredView(source, R.id.bottom_bar, "field 'bottomViews'");
    target.bottomViews = view;
    view = finder.findRequiredView(source, R.id.date_pick_container, "field 'datePickLayout'");
    target.datePickLayout = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.date_pick_indicator, "field 'datePickIndicator'");
    target.datePickIndicator = view;
    view = finder.findRequiredView(source, R.id.badge, "field 'badge'");
    target.badge = view;
    view = finder.findRequiredView(source, R.id.intro_new_feature, "field 'layoutFeatureIntro' and method 'onClick'");
    target.layoutFeatureIntro = view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    // The last three ids get listeners but no field, so reset has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.home_contacts, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.date_picker_btn, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_close, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
            android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
  }

  /**
   * Only the eleven fields are nulled; the listeners attached in inject stay on the views and keep
   * referring to target.
   */
  public static void reset(HomeActivity target) {
    target.btnHomeMenu = null;
    target.addButton = null;
    target.todayDate = null;
    target.btnBackToToday = null;
    target.backToTodayFrame = null;
    target.infoBar = null;
    target.bottomViews = null;
    target.datePickLayout = null;
    target.datePickIndicator = null;
    target.badge = null;
    target.layoutFeatureIntro = null;
  }
}
