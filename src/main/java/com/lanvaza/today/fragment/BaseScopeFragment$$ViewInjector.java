/*
 * Binds the four views a BaseScopeFragment needs by id, casting the card list and progress bar to
 * their types, and reset clears the same fields.
 */
package com.lanvaza.today.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class BaseScopeFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.BaseScopeFragment target, Object source) {
    View view;
    // findRequiredView fails with the given field description if the id is missing from the
    // source.
    view = finder.findRequiredView(source, R.id.list_bg_white, "field 'listBg'");
    target.listBg = view;
    view = finder.findRequiredView(source, R.id.card_list, "field 'cardList'");
    target.cardList = (RecyclerView) view;
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = view;
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressbar'");
    target.progressbar = (CircularProgressBar) view;
  }

  /**
   * Dropping these references lets the fragment stop holding views it no longer shows.
   */
  public static void reset(com.lanvaza.today.fragment.BaseScopeFragment target) {
    target.listBg = null;
    target.cardList = null;
    target.emptyView = null;
    target.progressbar = null;
  }
}
