/*
 * Shows the signed-in user's profile, a daily-reminder switch with its time, and entries for
 * editing the profile, the about screen, the store listing and logout. onCreate binds the views
 * and then calls initWidgets, which fills them from the "user", "daily_reminder" and
 * "daily_reminder_time" preferences and builds the time picker. initWidgets runs again when the
 * profile screen returns RESULT_OK. Flipping the switch or picking a time writes the preference
 * and then calls BootReceiver.setDailyReminder. logout clears notifications, asks the server to
 * drop the push registration, wipes local data off the main thread, and finishes with RESULT_OK.
 */
package com.lanvaza.today.activity;

import android.animation.LayoutTransition;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.lanvaza.client.TodayRestClient;
import com.lanvaza.client.model.PushDevice;
import com.lanvaza.client.model.User;
import com.lanvaza.data.CalendarDataHelper;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.data.ContactDataHelper;
import com.lanvaza.data.NotificationDataHelper;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.reciever.BootReceiver;
import com.lanvaza.today.service.ResetAlarmService;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.NotificationUtil;
import com.lanvaza.util.PrefUtil;
import com.lanvaza.util.TransactionUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SettingsActivity extends SwipeActionBarActivity implements TimePickerDialog.OnTimeSetListener{

    /**
     * Passed to the profile screen and matched in onActivityResult, so that only that screen's OK
     * result reloads the widgets.
     */
    public static final int REQUEST_CODE_PROFILE = 224;

    /**
     * Avatar images are cached in memory and on disk, so reloading the same URL in initWidgets can
     * reuse the cached copy.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @InjectView(R.id.avatar) RoundedImageView avatar;
    @InjectView(R.id.name) TextView name;
    @InjectView(R.id.email) TextView email;
    @InjectView(R.id.switch_daily_reminder) SwitchCompat switchDailyReminder;
    @InjectView(R.id.layout_daily_reminder_time) View layoutDailyReminderTime;
    @InjectView(R.id.daily_reminder_time) TextView tvDailyReminder;
    @InjectView(R.id.base_view) ViewGroup baseView;
    /**
     * Built in initWidgets from the time that is shown, and built again each time initWidgets
     * runs.
     */
    TimePickerDialog timePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must come after setContentView because the views are looked up in that layout.
        // initWidgets then relies on every bound field being set.
        ButterKnife.inject(this);
        setToolbar();
        initWidgets();
    }

    private void initWidgets() {
        LayoutTransition transition = new LayoutTransition();
        baseView.setLayoutTransition(transition);

        // The user object is read back from preferences under the key "user", so a profile change
        // appears only once initWidgets runs again.
        User user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        name.setText(user.name);
        email.setText(user.email);

        MainApp.IMAGE_LOADER.displayImage(user.avatarUrl, avatar, options);

        // The reminder counts as on when the preference has never been written.
        boolean dailyReminder = MainApp.PREF_UTIL.getBoolean("daily_reminder", true);
        layoutDailyReminderTime.setVisibility(dailyReminder ? View.VISIBLE : View.GONE);
        // init
        String reminderTimePref = MainApp.PREF_UTIL.getString("daily_reminder_time", "");

        // Starts at the current moment. Only its hour and minute are used later, either set to the
        // default or taken from the stored value.
        Calendar calReminderTime = new GregorianCalendar();
        // An empty string means no time has been chosen yet, so 8:00 is used. For example, the
        // date stays today's, the hour becomes 8 and the minute 0, and the text shows that time in
        // the device's time format.
        if (reminderTimePref.equals("")) {
            // 默认 8:00
            calReminderTime.set(Calendar.HOUR_OF_DAY, 8);
            calReminderTime.set(Calendar.MINUTE, 0);
            String strReminderTime = DateUtil.getFormattedTime(calReminderTime.getTime(), this);
            tvDailyReminder.setText(strReminderTime);
        } else {
            // The stored value is a millisecond timestamp written as a string by onTimeSet. A
            // value that is not a number makes parseLong throw.
            calReminderTime.setTimeInMillis(Long.parseLong(reminderTimePref));
            String strReminderTime = DateUtil.getFormattedTime(calReminderTime.getTime(), this);
            tvDailyReminder.setText(strReminderTime);
        }

        // The picker opens at the hour and minute just shown, and uses 24-hour mode when the
        // system setting asks for it.
        timePickerDialog = TimePickerDialog.newInstance(this, calReminderTime.get(Calendar.HOUR_OF_DAY), calReminderTime.get(Calendar.MINUTE), DateFormat.is24HourFormat(this), true);

        // On the first run no listener is attached yet, so setting the stored state here neither
        // writes the preference nor reschedules the reminder.
        switchDailyReminder.setChecked(dailyReminder);

        switchDailyReminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is updated before setDailyReminder is called, and the time row
                // is shown only while the switch is on.
                MainApp.PREF_UTIL.putBoolean("daily_reminder", isChecked);
                BootReceiver.setDailyReminder(SettingsActivity.this);
                layoutDailyReminderTime.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

    }

    @OnClick({R.id.layout_settings, R.id.logout, R.id.about_today, R.id.like_today, R.id.title_daily_reminder})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_settings:
                // Started for a result so that onActivityResult can refresh the name, email and
                // avatar after an edit.
                TransactionUtil.goToForResult(this, ProfileActivity.class, REQUEST_CODE_PROFILE);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                break;
            case R.id.logout:
                logout();
                break;
            case R.id.about_today:
                TransactionUtil.goTo(this, AboutActivity.class);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                break;
            case R.id.like_today:
                // Builds a store link for this app's own package name.
                Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Checks that some activity can handle the link before starting it, because
                // startActivity throws when no app can handle the intent. Otherwise a short
                // message is shown.
                if (getPackageManager().queryIntentActivities(intent , 0).size() > 0) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_market, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.title_daily_reminder:
                // Opens the picker built in initWidgets, added without a tag.
                timePickerDialog.show(getSupportFragmentManager(), null);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the profile screen reloads the widgets. Every result is still
        // passed on to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PROFILE:
                    initWidgets();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs the user out locally whether or not the server call succeeds, since both push callbacks
     * only write a log line.
     */
    private void logout() {
        NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted.
        notificationMgr.cancelAll();

        PushDevice pushDevice =  NotificationUtil.getPushDeviceInfo();
        // The unregister request is subscribed here and runs alongside the local wipe below. The
        // wipe does not wait for it.
        TodayRestClient.getInstance().provideTodayApi().pushUnRegister(pushDevice.devicetoken,
                pushDevice.source).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                LogUtil.d("Logout", "unregister push success");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                LogUtil.d("Logout", "unregister push fail");
            }
        });

        // The database deletes and preference clearing run on an io thread, and the result is
        // delivered on the main thread, where the activity can be finished or a toast shown.
        Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    CardDataHelper cardDataHelper = new CardDataHelper(SettingsActivity.this);
                    cardDataHelper.deleteAll();
                    ContactDataHelper contactDataHelper = new ContactDataHelper(SettingsActivity.this);
                    contactDataHelper.deleteAll();
                    NotificationDataHelper notificationDataHelper = new NotificationDataHelper(SettingsActivity.this);
                    notificationDataHelper.deleteAll();
                    CalendarDataHelper calendarDataHelper = new CalendarDataHelper(SettingsActivity.this);
                    calendarDataHelper.deleteAll();

                    // Clears the main preferences, including "user" and the reminder settings, and
                    // then the separate "pref_updated_time" store together with the in-memory
                    // update time.
                    MainApp.PREF_UTIL.clear();
                    MainApp.LAST_UPDATE_TIME = null;
                    PrefUtil.make(SettingsActivity.this, "pref_updated_time").clear();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    NotificationUtil.stopWork(SettingsActivity.this);
                    subscriber.onNext(new Object());

                } catch (Exception e) {
                    // Any exception from the steps above goes to the error callback, which shows
                    // "try again" and leaves the activity open.
                    subscriber.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Object>() {
                       @Override
                       public void call(Object o) {
                           // RESULT_OK tells the calling screen that logout finished. The alarm
                           // reset service is started after finish is requested.
                           setResult(RESULT_OK);
                           finish();
                           startService(new Intent(SettingsActivity.this, ResetAlarmService.class));
                       }
                   }, new Action1<Throwable>() {
                       @Override
                       public void call(Throwable throwable) {
                           Toast.makeText(SettingsActivity.this, "try again", Toast.LENGTH_SHORT).show();
                       }
                   });
    }

    /**
     * Builds today's date at the chosen hour and minute, and keeps the seconds from the current
     * time. For example, picking 21:30 stores today's 21:30 as milliseconds, and later only 21 and
     * 30 are read back. The picker itself is not rebuilt here.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        Calendar calReminder = new GregorianCalendar();
        calReminder.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calReminder.set(Calendar.MINUTE, minute);
        String strReminderTime = DateUtil.getFormattedTime(calReminder.getTime(), this);
        tvDailyReminder.setText(strReminderTime);
        MainApp.PREF_UTIL.putString("daily_reminder_time", String.valueOf(calReminder.getTimeInMillis()));
        // The new time is stored before setDailyReminder is called.
        BootReceiver.setDailyReminder(this);
    }
}
