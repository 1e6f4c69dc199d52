/*
 * Binds and clears the fields of ListItemActivity.ViewHolder: inject looks up R.id.text and
 * R.id.hook in the given source, fails when either is absent, and casts them into the holder;
 * reset sets both fields back to null.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class ListItemActivity$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ListItemActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = (TextView) view;
    view = finder.findRequiredView(source, R.id.hook, "field 'hook'");
    target.hook = (ImageView) view;
  }

  public static void reset(ListItemActivity.ViewHolder target) {
    target.text = null;
    target.hook = null;
  }
}
