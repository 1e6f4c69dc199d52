/*
 * Binds the views of LoginActivity and clears them again. inject first binds the
 * SwipeActionBarActivity fields, then looks up the web view, the try-again text, the progress bar
 * and the info bar, and fails if any is absent. reset clears the superclass fields and then all
 * four of these fields.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;
import com.lanvaza.widget.TbInfoBar;

public class LoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final LoginActivity target, Object source) {
    // Fields declared in the superclass are bound first, so they are ready alongside this class's
    // fields.
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = (WebView) view;
    view = finder.findRequiredView(source, R.id.try_again, "field 'tvTryAgain' and method 'onClick'");
    target.tvTryAgain = (TextView) view;
    // Taps on try_again are sent to LoginActivity.onClick with the tapped view.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.info_bar, "field 'infoBar'");
    target.infoBar = (TbInfoBar) view;
  }

  public static void reset(LoginActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);
    target.webView = null;
    target.tvTryAgain = null;
    target.progressBar = null;
    target.infoBar = null;
  }
}
