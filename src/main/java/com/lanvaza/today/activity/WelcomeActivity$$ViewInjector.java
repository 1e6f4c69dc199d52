/*
 * Copies the welcome screen's five widgets from the activity's layout into WelcomeActivity's
 * fields by resource id, and reset nulls the same five fields again.
 */
package com.lanvaza.today.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.lanvaza.today.R;
import com.lanvaza.widget.IndicatorView;

public class WelcomeActivity$$ViewInjector {
  /**
   * Each findRequiredView call fails if its id is missing, and the quoted field name goes into
   * that failure's message. Each cast assumes the layout declares that widget type for the id.
   */
  public static void inject(ButterKnife.Finder finder, final WelcomeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.welcome_login_in, "field 'loginButton'");
    target.loginButton = (Button) view;
    view = finder.findRequiredView(source, R.id.welcome_sign_up, "field 'signUpButton'");
    target.signUpButton = (Button) view;
    view = finder.findRequiredView(source, R.id.viewPager, "field 'viewPager'");
    target.viewPager = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.indicator, "field 'indicator'");
    target.indicator = (IndicatorView) view;
    view = finder.findRequiredView(source, R.id.btn_debug_tool, "field 'btnDebugTool'");
    target.btnDebugTool = (Button) view;
  }

  public static void reset(WelcomeActivity target) {
    target.loginButton = null;
    target.signUpButton = null;
    target.viewPager = null;
    target.indicator = null;
    target.btnDebugTool = null;
  }
}
