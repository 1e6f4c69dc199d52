/*
 * Fills a row holder's three view fields from one row layout: the name text, the checkbox and the
 * clickable row background. Each is looked up as a required view, so a layout missing an id fails
 * when the holder is built. The reset method nulls all three fields.
 */
package com.lanvaza.today.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class PickLocalCalFragment$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.PickLocalCalFragment.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'textName'");
    target.textName = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.checkbox, "field 'checkbox'");
    target.checkbox = (android.widget.CheckBox) view;
    view = finder.findRequiredView(source, R.id.item, "field 'itemBg'");
    target.itemBg = (android.view.ViewGroup) view;
  }

  public static void reset(com.lanvaza.today.fragment.PickLocalCalFragment.ViewHolder target) {
    target.textName = null;
    target.checkbox = null;
    target.itemBg = null;
  }
}
