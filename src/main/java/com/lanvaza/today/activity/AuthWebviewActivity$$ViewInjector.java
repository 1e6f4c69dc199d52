/*
 * Binds the authorization screen's web view and progress bar after the parent class's views, and
 * clears both after the parent's reset. Each lookup is required, so a layout missing either id
 * fails when inject runs, and the error names the field.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class AuthWebviewActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AuthWebviewActivity target, Object source) {
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = (WebView) view;
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
  }

  public static void reset(AuthWebviewActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);

    target.webView = null;
    target.progressBar = null;
  }
}
