/*
 * Runs SyncHelper's sync on the IntentService worker thread. Start requests are queued and handled
 * one at a time, so requests that overlap run in turn rather than together.
 */
package com.lanvaza.today.service;

import android.app.IntentService;
import android.content.Intent;

import com.lanvaza.today.SyncHelper;

/**
 * Started with no extras after every local change, so the changes reach the server. It runs
 * SyncHelper's sync off the main thread: the calendars' changes are pulled, then the offline
 * changes (sync status 1, 2, 3) are pushed. The sync events reach the bus on the main thread.
 */
public class SyncService extends IntentService {

    public static final String TAG = "SyncService";

    public SyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SyncHelper.getInstance(this).startSync();
    }
}
