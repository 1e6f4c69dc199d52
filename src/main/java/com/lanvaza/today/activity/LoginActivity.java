/*
 * Runs the sign-in or sign-up web page in a WebView, reads an access token from the service
 * domain's cookie as pages start, then downloads the user's profile and calendar cards before
 * moving on. initWebView sets the page callbacks. onPageStarted hands the token to initData, which
 * fetches user info, then the cards of every calendar, stores them and, on completion, saves the
 * token and opens PickLocalCalActivity. The token, tokenUsed and syncSubscription fields connect
 * these steps with the try-again button and onStop. A page load error offers Wi-Fi settings, and
 * onActivityResult reloads the page afterwards.
 */
package com.lanvaza.today.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.Service;
import com.lanvaza.client.model.TodayCalendar;
import com.lanvaza.client.service.TodayApi;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.ApiConfig;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.SyncHelper;
import com.lanvaza.today.reciever.BootReceiver;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.NotificationUtil;
import com.lanvaza.util.StringUtil;
import com.lanvaza.util.TransactionUtil;
import com.lanvaza.widget.TbInfoBar;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends SwipeActionBarActivity{

    /**
     * Request code for the Wi-Fi settings screen; onActivityResult matches on it to reload the
     * page.
     */
    public static final int REQUEST_SET_WIFI = 3010;

    private String url;

    @InjectView(R.id.webView)
    WebView webView;
    @InjectView(R.id.try_again)
    TextView tvTryAgain;
    @InjectView(R.id.progressbar)
    View progressBar;
    @InjectView(R.id.info_bar)
    TbInfoBar infoBar;

    /**
     * Lets onPageFinished hide the progress bar only once per load sequence; onActivityResult
     * resets it when the page is reloaded.
     */
    private boolean firstPageFinished = false;
    /**
     * Set by initData once a non-blank token starts a download, so later page starts don't read
     * the cookie again.
     */
    private boolean tokenUsed = false;

    private String token;

    private Subscription syncSubscription;

    public static final String EXTRA_IS_LOGIN = "extra_is_login";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSwipeBackEnable(false);
        ButterKnife.inject(this);
        hideToolbar();
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing the cookies first keeps a cookie from an earlier session from being read as the
        // token in onPageStarted.
        cookieManager.removeAllCookie();
        // When the extra is missing it defaults to true, so the auth page loads unless the caller
        // asks for sign-up.
        url = getIntent().getBooleanExtra(EXTRA_IS_LOGIN, true)? ApiConfig.ACCOUNT_AUTH_URL : ApiConfig.ACCOUNT_SIGNUP_URL;
        initWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the card download when the activity stops. onCompleted then never runs, so the
        // token is not saved, and the try-again view is there on return.
        if(syncSubscription != null && !syncSubscription.isUnsubscribed()){
            LogUtil.d("init", "init unsubscribe");
            syncSubscription.unsubscribe();
            progressBar.setVisibility(View.GONE);
            tvTryAgain.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.try_again)
    public void onClick(View view){
        // Retries with the last token read; if that token is blank or null, initData just shows
        // try-again again.
        if(view.getId() == R.id.try_again){
            initData(token);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_WIFI) {
            // This runs for any result from the Wi-Fi screen: the WebView hidden by
            // onReceivedError is shown again, the page reloads, and firstPageFinished is reset so
            // the bar is hidden once that load ends.
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
            progressBar.setVisibility(View.VISIBLE);
            firstPageFinished = false;
        }
    }

    private void initWebView(){
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Every link is loaded in this same WebView rather than being handed to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only URLs on the service domain are checked for the cookie, and only before
                // tokenUsed is set, so one login starts one download.
                if(url.startsWith(ApiConfig.SCHEME + ApiConfig.DOMAIN_NAME)){
                    CookieManager cookieManager = CookieManager.getInstance();
                    String cookie = cookieManager.getCookie(ApiConfig.DOMAIN_NAME);
                    if(StringUtil.isNotBlank(cookie) && !tokenUsed){
                        // strip the cookie name prefix to get the token
                        token = cookie.substring(6);
                        LogUtil.d("access_token", "access token received");
                        TodayRestClient.getInstance().setAccessToken(token);
                        CookieSyncManager.getInstance().stopSync();
                        initData(token);
                    }
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Later page loads or redirects leave the progress bar alone, since initData may
                // have shown it for the download.
                if(!firstPageFinished){
                    progressBar.setVisibility(View.GONE);
                    firstPageFinished = true;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The page is hidden and the info bar's Settings action opens Wi-Fi settings with
                // REQUEST_SET_WIFI.
                webView.setVisibility(View.INVISIBLE);
                infoBar.show(R.string.pls_check_network_connnect, R.string.settings, new TbInfoBar.ActionListener() {
                    @Override
                    public void onActionClickListener() {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivityForResult(intent, REQUEST_SET_WIFI);
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
            }
        });

        webView.loadUrl(url);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initData(final String token){
        // With no token there is nothing to download, so only the try-again view is shown.
        if(StringUtil.isBlank(token)){
            progressBar.setVisibility(View.GONE);
            tvTryAgain.setVisibility(View.VISIBLE);
        } else {
            tokenUsed = true;
            SyncHelper.getInstance(LoginActivity.this).setInit(true);
            final CardDataHelper cardDataHelper = new CardDataHelper(this);
            Toast.makeText(this, R.string.init_user_data, Toast.LENGTH_SHORT).show();
            webView.setVisibility(View.GONE);
            tvTryAgain.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Stored cards are deleted before the download, so the later insert adds to an emptied
            // table.
            cardDataHelper.deleteAll();
            final TodayApi todayApi = TodayRestClient.getInstance().provideTodayApi();
            todayApi.getUserInfo()
                .subscribe(userResponse -> {
                    MainApp.PREF_UTIL.putObject("user", userResponse.user);
                    List<TodayCalendar> calendars = new ArrayList<>();
                    // Calendars from all services are pooled; for example, services with 2 and 3
                    // calendars give 5 initCalendar calls.
                    for (Service service : userResponse.services) {
                        calendars.addAll(service.calendars);
                    }
                    // toList gathers the cards of every calendar into one list, so onNext runs
                    // once and a single bulkInsert stores them all.
                    syncSubscription = Observable.from(calendars)
                            .map(calendar -> todayApi.initCalendar(calendar._id))
                            .flatMap(cards -> Observable.from(cards))
                            .toList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(cards -> {
                                // The bulk insert is moved onto an io scheduler, so the database
                                // write is kept off the main thread where this callback runs.
                                Observable.just(cards).subscribeOn(Schedulers.io()).subscribe(toInsert -> cardDataHelper.bulkInsert(toInsert));
                            }, e -> {
                                progressBar.setVisibility(View.GONE);
                                tvTryAgain.setVisibility(View.VISIBLE);
                                LogUtil.e("init", "init fail", e);
                            }, () -> {
                                // The token is stored in preferences only here, after all the
                                // calendar downloads have completed.
                                MainApp.PREF_UTIL.putString("access_token_v2", token);
                                TransactionUtil.goToFinish(this, PickLocalCalActivity.class);
                                WelcomeActivity.killSelf();
                                NotificationUtil.startWork(this);
                                BootReceiver.setUpdateAlarm(this);
                            });
                }, throwable -> runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    tvTryAgain.setVisibility(View.VISIBLE);
                }));
        }
    }

}
