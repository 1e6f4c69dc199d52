package com.lanvaza.today;

import android.app.Application;
import android.content.Context;

import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.User;
import com.lanvaza.util.PrefUtil;
import com.lanvaza.util.StringUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Date;

/**
 * The application. onCreate sets up the app-wide objects below before any screen, service or
 * receiver runs.
 */
public class MainApp extends Application {

    private static final String PREF_NAME = "pref_today";

    public static Context CONTEXT;
    /**
     * The app's main preferences; logout clears them all.
     */
    public static PrefUtil PREF_UTIL;
    public static ImageLoader IMAGE_LOADER;
    /**
     * Cached in memory and on disk; also the loader's default for calls that pass no options.
     */
    public static DisplayImageOptions DEFAULT_OPTION;
    public static SyncHelper SYNC_HELPER;
    public static Date LAST_UPDATE_TIME;
    public static MixpanelAPI MIX_PANEL_API;

    @Override
    public void onCreate() {
        super.onCreate();
        CONTEXT = getApplicationContext();
        PREF_UTIL = PrefUtil.make(CONTEXT, PREF_NAME);

        // After a restart the REST client learns the stored token again; LoginActivity only sets
        // it at sign-in.
        String token = PREF_UTIL.getString("access_token_v2");
        if (StringUtil.isNotBlank(token)) {
            TodayRestClient.getInstance().setAccessToken(token);
        }

        DEFAULT_OPTION = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        IMAGE_LOADER = ImageLoader.getInstance();
        IMAGE_LOADER.init(new ImageLoaderConfiguration.Builder(CONTEXT)
                .defaultDisplayImageOptions(DEFAULT_OPTION)
                .build());

        SYNC_HELPER = SyncHelper.getInstance(CONTEXT);
        MIX_PANEL_API = MixpanelAPI.getInstance(CONTEXT, getString(R.string.mixpanel_token));
    }

    /**
     * Ties later events to the signed-in user's id; without a stored user, Mixpanel's own
     * anonymous id stays.
     */
    public static void setMixPanelId() {
        User user = (User) PREF_UTIL.getObject("user", User.class);
        if (user != null && StringUtil.isNotBlank(user._id)) {
            MIX_PANEL_API.identify(user._id);
        }
    }

    public static void sendMixpanelEvent(String event) {
        MIX_PANEL_API.track(event, null);
    }
}
