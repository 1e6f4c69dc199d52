/*
 * Runs a service's authorization flow in an embedded web view and reports success to the caller.
 * The service id from the intent sets the toolbar title and builds the authorize URL on the API
 * server. The web view client watches for the app's connect success and failure URLs: success
 * finishes with the id as the result, and failure shows a toast and closes. A chrome client shows
 * and hides the progress bar as pages load.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.today.ApiConfig;
import com.lanvaza.today.R;

public class AuthWebviewActivity extends SwipeActionBarActivity {
    public static final String EXTRA_SERVICE_NAME = "extra_service_name";
    public static final String EXTRA_ID = "id";
    @InjectView(R.id.webView)
    WebView webView;
    @InjectView(R.id.progressbar)
    ProgressBar progressBar;


    boolean isProgressShown = true;
    String serviceId;
    String webviewUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_webview);
        ButterKnife.inject(this);
        setToolbar();
        // With swipe-to-close turned off, this screen is left by Back or by a success or failure
        // URL.
        setSwipeBackEnable(false);

        serviceId = getIntent().getStringExtra(EXTRA_ID);
        getSupportActionBar().setTitle(getAuthTitle(serviceId));


        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL returns true, so the client handles all navigation itself. The two
                // custom-scheme URLs end the activity, and any other URL is loaded into the same
                // web view.
                if (url.startsWith("tb-today://connect/success")) {
                    finishWithResult(serviceId);
                } else if (url.startsWith("tb-today://connect/failure")) {
                    Toast.makeText(AuthWebviewActivity.this, R.string.msg_error, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    webView.loadUrl(url);
                }
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The flag keeps the bar from being set on every progress tick. The bar is hidden
                // once when a load reaches 100, and shown again only when a later load reports
                // less than 100.
                if (newProgress == 100 && isProgressShown) {
                    isProgressShown = false;
                    progressBar.setVisibility(View.GONE);
                } else if (newProgress != 100 && !isProgressShown) {
                    progressBar.setVisibility(View.VISIBLE);
                    isProgressShown = true;
                }

            }


        });

        // For example, the service id "github" gives API_SERVER followed by
        // "/v3/services/github/authorize".
        webviewUrl = ApiConfig.API_SERVER + "/v3/services/" + serviceId + "/authorize";
        webView.loadUrl(webviewUrl);

    }

    private String getAuthTitle(String serviceId) {
        // Any id not listed below, including null, gets an empty title.
        String text = "";
        if ("pocket".equals(serviceId)) {
            text = getString(R.string.auth_pocket);
        } else if ("google_calendar".equals(serviceId)) {
            text = getString(R.string.auth_google);
        } else if ("evernote".equals(serviceId)) {
            text = getString(R.string.auth_evernote);
        } else if ("github".equals(serviceId)) {
            text = getString(R.string.auth_github);
        }
        return text;
    }

    private void finishWithResult(String serviceId) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_ID, serviceId);
        setResult(RESULT_OK, intent);
        finish();
    }
}
