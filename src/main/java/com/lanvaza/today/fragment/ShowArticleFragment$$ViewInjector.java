/*
 * Looks up each view the article fragment needs by resource id through a ButterKnife finder, casts
 * it to the field's declared type and stores it on the fragment. It also points the previous and
 * next buttons at the fragment's single onClick handler. inject must run once the layout exists in
 * source. reset clears the same fields so the fragment no longer holds the views once they are
 * gone.
 */
package com.lanvaza.today.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.etiennelawlor.quickreturn.library.views.NotifyingScrollView;
import com.lanvaza.today.R;

public class ShowArticleFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.lanvaza.today.fragment.ShowArticleFragment target, Object source) {
    View view;
    // The description string names the field (and method, for the buttons), so a missing id
    // produces a failure message that says which binding broke.
    view = finder.findRequiredView(source, R.id.content, "field 'webContent'");
    target.webContent = (WebView) view;
    view = finder.findRequiredView(source, R.id.number, "field 'txtNumber'");
    target.txtNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.url, "field 'txtUrl'");
    target.txtUrl = (TextView) view;
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = (NotifyingScrollView) view;
    view = finder.findRequiredView(source, R.id.bottom_bar, "field 'bottomBar'");
    // bottomBar and placeHolder are declared as plain View, so they are stored without a cast.
    target.bottomBar = view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.previous, "field 'btnPrevious' and method 'onClick'");
    target.btnPrevious = (Button) view;
    // Both buttons forward to the same target.onClick, which tells them apart by view id.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.next, "field 'btnNext' and method 'onClick'");
    target.btnNext = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.place_holder, "field 'placeHolder'");
    target.placeHolder = view;
  }
  /**
   * Nulls exactly the nine fields inject assigns; the click listeners stay attached to the views
   * themselves.
   */
  public static void reset(com.lanvaza.today.fragment.ShowArticleFragment target) {
    target.webContent = null;
    target.txtNumber = null;
    target.txtUrl = null;
    target.container = null;
    target.bottomBar = null;
    target.title = null;
    target.btnPrevious = null;
    target.btnNext = null;
    target.placeHolder = null;
  }
}
