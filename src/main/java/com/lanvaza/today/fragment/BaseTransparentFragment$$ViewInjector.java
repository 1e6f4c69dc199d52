/*
 * Binds the fragment's background and filter views by id, with R.id.background going into the
 * field named window; reset clears both fields.
 */
package com.lanvaza.today.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class BaseTransparentFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.BaseTransparentFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.background, "field 'window'");
    target.window = view;
    view = finder.findRequiredView(source, R.id.filter, "field 'filter'");
    target.filter = view;
  }

  public static void reset(com.lanvaza.today.fragment.BaseTransparentFragment target) {
    target.window = null;
    target.filter = null;
  }
}
