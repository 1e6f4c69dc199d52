package com.lanvaza.today.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

/**
 * Binds the toolbar and its shadow from @layout/include_toolbar. Subclass injectors call this
 * first, and ButterKnife uses it directly for subclasses that have no injector of their own.
 */
public class SwipeActionBarActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.activity.SwipeActionBarActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.shadow, "field 'shadow'");
    target.shadow = view;
  }

  public static void reset(com.lanvaza.today.activity.SwipeActionBarActivity target) {
    target.toolbar = null;
    target.shadow = null;
  }
}
