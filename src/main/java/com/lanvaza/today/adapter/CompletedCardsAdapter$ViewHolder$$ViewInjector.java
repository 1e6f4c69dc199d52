/*
 * Binds a completed-card row's content and time text views into CompletedCardsAdapter's ViewHolder
 * by id, and reset nulls both; inject fails if the row layout lacks either id.
 */
package com.lanvaza.today.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class CompletedCardsAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CompletedCardsAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = (TextView) view;
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = (TextView) view;
  }

  public static void reset(CompletedCardsAdapter.ViewHolder target) {
    target.content = null;
    target.time = null;
  }
}
