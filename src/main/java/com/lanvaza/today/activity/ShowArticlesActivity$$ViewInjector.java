/*
 * Binds the view pager for ShowArticlesActivity after the parent activity's fields are bound.
 * reset runs the parent reset and then nulls the pager field.
 */
package com.lanvaza.today.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class ShowArticlesActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.activity.ShowArticlesActivity target, Object source) {
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
    target.viewPager = (android.support.v4.view.ViewPager) view;
  }

  public static void reset(com.lanvaza.today.activity.ShowArticlesActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);

    target.viewPager = null;
  }
}
