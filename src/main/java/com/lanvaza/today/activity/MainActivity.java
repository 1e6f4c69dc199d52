/*
 * Entry screen that records an open event, creates the card data helper and routes at once.
 * Logged-in users get background work and the update alarm and go to HomeActivity; everyone else
 * goes to WelcomeActivity.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.ContextUtil;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.reciever.BootReceiver;
import com.lanvaza.util.NotificationUtil;

public class MainActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        MainApp.setMixPanelId();
        MainApp.sendMixpanelEvent("open");
        // created only for its side effects
        new CardDataHelper(this);
        if(ContextUtil.isLogin()){
            // For a logged-in user, both startWork here and resumeWork in checkIsLogin run.
            NotificationUtil.startWork(this);
        }
        checkIsLogin();
    }

    private void checkIsLogin(){
        if (ContextUtil.isLogin()) {
            NotificationUtil.resumeWork(this);
            BootReceiver.setUpdateAlarm(this);
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("tag_from_mainactivity", true);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, WelcomeActivity.class));
        }
        // Finishing in both branches keeps this screen off the back stack.
        finish();
    }
}
