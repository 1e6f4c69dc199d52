/*
 * Runs the home screen: a TodayFragment list of cards, a DatePickFragment calendar panel that
 * slides over it, a header date label with a back-to-today button, and an info bar for
 * confirmations and undo. onCreate builds everything in a fixed order: inject views, create the
 * presenter, start sync, add the list fragment, set the label for now, register on the event bus,
 * add the calendar fragment, then watch the notification URI. Bus events and fragment callbacks
 * feed back into the same views and into the presenter. Date picks update the label right away and
 * scroll the list after a delay. onDestroy unregisters the bus and the observer.
 */
package com.lanvaza.today.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.squareup.otto.Subscribe;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.User;
import com.lanvaza.data.DataProvider;
import com.lanvaza.presenter.HomePresenter;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.SyncHelper;
import com.lanvaza.today.fragment.AddItemFragment;
import com.lanvaza.today.fragment.DatePickFragment;
import com.lanvaza.today.fragment.TodayFragment;
import com.lanvaza.today.fragment.VoiceAddFragment;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.TransactionUtil;
import com.lanvaza.view.IHomeView;
import com.lanvaza.widget.TbInfoBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

@SuppressWarnings({"unchecked", "UnusedParameters", "NullableProblems"})
public class HomeActivity extends ActionBarActivity implements View.OnClickListener,
        IHomeView, AddItemFragment.CardCreatedListener, TodayFragment.CardCountRefreshListener,
        VoiceAddFragment.VoiceResultListener {

    // When the launching intent carries this action, onCreate opens the add-event screen straight
    // away.
    public static final String ADD_ACTION = "com.lanvaza.today.activity.HomeActivity.ADD";
    private static final String TAG = "homeactivity";
    public static final String TAG_VOICE_FRAGMENT = "tag_voice_fragment";
    public static final String TAG_TODAY_FRAGMENT = "today_fragment";
    public static final String TAG_FROM_MAINACTIVITY = "tag_from_mainactivity";
    private static final int INIT_POSITION = 10000;

    @InjectView(R.id.home_menu_btn) View btnHomeMenu;
    @InjectView(R.id.add_item) View addButton;
    @InjectView(R.id.today_date) TextView todayDate;
    @InjectView(R.id.back_to_today) Button btnBackToToday;
    @InjectView(R.id.back_to_today_frame) View backToTodayFrame;
    @InjectView(R.id.infobar) TbInfoBar infoBar;
    @InjectView(R.id.bottom_bar) View bottomViews;
    @InjectView(R.id.date_pick_container) FrameLayout datePickLayout;
    @InjectView(R.id.date_pick_indicator) View datePickIndicator;
    @InjectView(R.id.badge) View badge;
    @InjectView(R.id.intro_new_feature) View layoutFeatureIntro;

    // Set by addDateFragment in onCreate; toggleDatePicker, closeDateFragment and onCountRefreshed
    // all assume it is non-null.
    private DatePickFragment datePickFragment;
    private HomePresenter presenter;
    private long currentPosTimeInMillis;
    private Handler handler;
    private TodayFragment todayFragment;

    private boolean isTodayCountVisible = true;
    // Filled from string resources in onCreate before the first onDateChanged call, because
    // getDateLabelString formats with them.
    private String FORMAT_YEAR_DATE_LABEL;
    private String FORMAT_MONTH_LABEL;

    // The subscription center is started with this code; a RESULT_OK reply makes onActivityResult
    // finish this screen and reopen MainActivity.
    public final static int REQUEST_CODE_DISCOVER = 4445;
    public boolean allowAdd = true;
    public boolean isPinned = false;

    private int minHeaderTranslation;
    // True while animateBackButton rotates the button back to zero; onDateChanged leaves the
    // back-to-today frame alone during that time, so scroll updates do not reshow it
    // mid-animation.
    private boolean isAnimating;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setContentView(R.layout.activity_home);
        // Must follow setContentView, or the ids would not resolve.
        ButterKnife.inject(this);

        FORMAT_YEAR_DATE_LABEL = getString(R.string.format_list_date_label);
        FORMAT_MONTH_LABEL = getString(R.string.format_date_only);
        // Negated dimension, e.g. a 48px margin gives -48.
        minHeaderTranslation =
                getResources().getDimensionPixelSize(R.dimen.homeTabbarMarginTop) * -1;

        presenter = new HomePresenter(this);

        // 显示最新天气
        presenter.getWeather();

        // 获取未读消息数量
        presenter.queryUnreadNotificationCount();

        MainApp.LAST_UPDATE_TIME = null;
        MainApp.SYNC_HELPER.startSync();

        // The list fragment is created before the bus registration below, so onLocalCalChangeEvent
        // never finds todayFragment null.
        initTodayFragment();

        // With the current time, dayOffset is 0, so the label reads today and the back-to-today
        // frame is hidden.
        onDateChanged(new GregorianCalendar());

        // 使用统计
        MainApp.sendMixpanelEvent("use");
        //友盟
        UmengUpdateAgent.update(this);

        // 发送 Spider 请求
        User currentUser = (User) MainApp.PREF_UTIL.getObject("user", User.class);
        // The spider request needs a stored user id; with no saved user it is skipped.
        if (currentUser != null) {
            presenter.sendSpiderRequest(currentUser._id);
        }

        BusProvider.getInstance().register(this);

        if (ADD_ACTION.equals(getIntent().getAction())) {
            addEvent();
        }

        addDateFragment();

        // With notifyForDescendants false, only changes reported on this exact URI trigger the
        // observer, which re-queries the unread count that drives the badge.
        getContentResolver().registerContentObserver(DataProvider.NOTIFICATION_URI, false,
                contentObserver);
        // The intro stays visible on each launch until one of the two intro click branches stores
        // the preference.
        if (!MainApp.PREF_UTIL.getBoolean("key_close_voice_intro"))
            layoutFeatureIntro.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onNotificationReceived(MessageReceivedEvent messageReceivedEvent) {
        // The badge appears at once without a count; a later count query reporting zero can hide
        // it again.
        badge.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onSyncStart(SyncHelper.SyncStartEvent syncStartEvent) {
    }

    @Subscribe
    public void onSyncComplete(SyncHelper.SyncCompleteEvent syncCompleteEvent) {
    }

    @Subscribe
    public void onSyncTimeOut(SyncHelper.SyncTimeOutEvent timeOutEvent) {
    }

    @Subscribe
    public void onDeleteCard(DeleteCardEvent deleteCardEvent) {
        // Delete and decline share the same undo flow and differ only in the message shown.
        onDeleteAction(deleteCardEvent.card, R.string.delete_success);
    }

    @Subscribe
    public void onDeclineEvent(DeclineCardEvent declineCardEvent) {
        onDeleteAction(declineCardEvent.card, R.string.decline_success);
    }

    @Subscribe
    public void onLocalCalChangeEvent(LocalChangeEvent localChangeEvent) {
        todayFragment.reloadData();
    }

    // Shows an undo bar for a card removed locally. Undo resets syncStatus to STATUS_SYNCED, so the
    // server delete in onDismiss runs only when the card is still STATUS_DELETED once the bar goes
    // away.
    private void onDeleteAction(final Card card, int resId) {
        infoBar.show(resId, R.string.undo, new TbInfoBar.ActionListener() {

            @Override
            public void onActionClickListener() {
                presenter.undoDelete(card);
                card.syncStatus = Card.STATUS_SYNCED;
            }

            @Override
            public void onDismiss() {
                if (Card.STATUS_DELETED == card.syncStatus) {
                    // 在这里去执行真正的在服务器删除
                    presenter.deleteCardOnServer(card);
                }
            }
        }, bottomViews);
    }

    @Subscribe
    public void onSyncFailNoNetwork(SyncHelper.NetworkDisconnectEvent event) {
        infoBar.show(R.string.pls_check_network_connnect, 0, null, bottomViews);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Pending analytics events are flushed before the bus and observer are released.
        MainApp.MIX_PANEL_API.flush();
        BusProvider.getInstance().unregister(this);

        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_DISCOVER && resultCode == RESULT_OK) {
            // This screen finishes and MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP; super
            // is still called for every result.
            finish();
            Intent intent = new Intent(MainApp.CONTEXT, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick({R.id.add_item, R.id.back_to_today, R.id.home_menu_btn, R.id.date_picker_btn,
            R.id.home_contacts, R.id.intro_new_feature, R.id.btn_close})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_item:
                addEvent();
                break;
            case R.id.back_to_today:
                // Starting the animation sets isAnimating, so the onDateChanged calls caused by
                // the scroll below do not bring the frame back.
                animateBackButton();

                todayFragment.scrollToToday();
                // The placeholder check is posted 200ms after the scroll request is made.
                btnBackToToday.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        todayFragment.addPlaceHolderIfNecessary();
                    }
                }, 200);
                break;
            case R.id.home_menu_btn:
                // Started for result so onActivityResult can react to REQUEST_CODE_DISCOVER.
                TransactionUtil.goToForResult(this, SubscriptionCenterActivity.class,
                        REQUEST_CODE_DISCOVER);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                break;
            case R.id.date_picker_btn:
                toggleDatePicker();
                break;
            case R.id.home_contacts:
                TransactionUtil.goTo(this, ContactListActivity.class);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                break;
            // This branch and btn_close both hide the intro and store the preference, but only
            // this one also opens the feature intro screen.
            case R.id.intro_new_feature:
                layoutFeatureIntro.setVisibility(View.GONE);
                MainApp.PREF_UTIL.putBoolean("key_close_voice_intro", true);
                startActivity(new Intent(this, FeatureIntroActivity.class));
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                break;

            case R.id.btn_close:
                layoutFeatureIntro.setVisibility(View.GONE);
                MainApp.PREF_UTIL.putBoolean("key_close_voice_intro", true);
                break;

        }
    }

    @OnLongClick(R.id.add_item)
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.add_item) {
            // The cast requires the animator resource to have a set as its root element.
            AnimatorSet animator =
                    (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.float_btn_hide);
            // Setting the duration on the set applies 250ms to each child animation.
            animator.setDuration(250);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    VoiceAddFragment voiceAddFragment = VoiceAddFragment.newInstance();
                    voiceAddFragment.setVoiceResultListener(HomeActivity.this);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.voice_add_container, voiceAddFragment, TAG_VOICE_FRAGMENT)
                            .addToBackStack(null).commit();
                    addButton.setScaleX(1);
                    addButton.setScaleY(1);
                }
            });
            animator.setTarget(addButton);
            animator.start();
        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open calendar, then dismisses a voice panel if one is shown, and
        // only otherwise falls through to the default behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (datePickLayout.getVisibility() == View.VISIBLE) {
                closeDateFragment();
                return true;
            } else if (getSupportFragmentManager().findFragmentByTag(TAG_VOICE_FRAGMENT) != null) {
                ((VoiceAddFragment) getSupportFragmentManager()
                        .findFragmentByTag(TAG_VOICE_FRAGMENT)).dismissSelf();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    private void toggleDatePicker() {
        // Visibility is the open or closed state: opening rotates the arrow from 0 to -180 and
        // shows the panel at once, while closeDateFragment makes the panel GONE only when its
        // rotation ends.
        if (datePickLayout.getVisibility() != View.VISIBLE) {
            // 旋转箭头
            ObjectAnimator anim =
                    ObjectAnimator.ofFloat(datePickIndicator, "rotation", 0f, -180f);
            anim.setDuration(300);
            anim.start();
            // 显示日历滚动列表
            datePickLayout.setVisibility(View.VISIBLE);
            datePickFragment.animateShowMonthView();
        } else {
            closeDateFragment();
        }
    }

    /**
     * 当日期变化的时候更新显示日期
     */
    public void onDateChanged(Calendar time) {
        // Times of 0 or less are ignored, leaving the label, the stored position and the button
        // unchanged.
        if (time.getTimeInMillis() >= 1) {
            currentPosTimeInMillis = time.getTimeInMillis();
            todayDate.setText(getDateLabelString(time));

            // 如果是今天就隐藏 回到今天 按钮
            Calendar calToday = Calendar.getInstance();
            // The offset is positive for past times, and the division truncates toward zero, so 36
            // hours back gives 1 while 20 hours back gives 0 and hides the frame.
            long offsetMillis = calToday.getTimeInMillis() - time.getTimeInMillis();
            int dayOffset = (int) (offsetMillis / DateUtils.DAY_IN_MILLIS);
            if (!isAnimating) {
                if (dayOffset == 0) {
                    backToTodayFrame.setVisibility(View.GONE);
                } else {
                    backToTodayFrame.setVisibility(View.VISIBLE);
                    // The tilt is 10 degrees per day up to 9 days and is clamped to 90 beyond
                    // that: 3 days back gives 30, 5 days ahead gives -50, and 12 days ahead gives
                    // -12 / 12 * 90 = -90.
                    btnBackToToday.setRotation(Math.abs(dayOffset) > 9 ?
                            (float) (Math.abs(dayOffset) / dayOffset * 90) : dayOffset * 10);
                }
            }
        }
    }

    // Yesterday, today and tomorrow are chosen from the day-of-year difference within the current
    // year, so 31 Dec against 1 Jan falls to the default branch. Dates in the current year use the
    // month format, and other years use the year format.
    private String getDateLabelString(Calendar calDate) {
        String strResult;
        Calendar calToday = Calendar.getInstance();
        // For example, with today on day 100 of the year, a date on day 99 gives -1 and the
        // yesterday label.
        switch (calDate.get(Calendar.YEAR) != calToday.get(Calendar.YEAR) ? Integer.MAX_VALUE
                : calDate.get(Calendar.DAY_OF_YEAR) - calToday.get(Calendar.DAY_OF_YEAR)) {
            case -1:
                strResult = getString(R.string.yesterday);
                break;
            case 0:
                strResult = getString(R.string.today);
                break;
            case 1:
                strResult = getString(R.string.tomorrow);
                break;
            default:
                if (calDate.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                    strResult = DateUtil.formatDate(calDate.getTime(), FORMAT_MONTH_LABEL);
                } else {
                    strResult = DateUtil.formatDate(calDate.getTime(), FORMAT_YEAR_DATE_LABEL);
                }
        }
        return strResult;
    }

    private void addEvent() {
        TransactionUtil.goTo(HomeActivity.this, AddEventActivity.class);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    // 动画隐藏返回按钮
    private void animateBackButton() {
        // Rotates from the current tilt back to 0 over 350ms; only at the end is the frame hidden
        // and isAnimating cleared.
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                backToTodayFrame.setVisibility(View.GONE);
                isAnimating = false;
            }
        };
        float fromValue = btnBackToToday.getRotation();
        ObjectAnimator anim =
                ObjectAnimator.ofFloat(btnBackToToday, "rotation", fromValue, 0);
        anim.addListener(listener);
        anim.setDuration(350);
        anim.start();
        isAnimating = true;
    }

    /**
     * 加载列表视图
     */
    private void initTodayFragment() {
        // The list is anchored at the current time. The listener is set on the instance right
        // after the commit is queued, and because commit runs asynchronously it is in place before
        // the fragment starts its lifecycle.
        todayFragment = TodayFragment.newInstance(System.currentTimeMillis());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, todayFragment, null).commit();
        todayFragment.setCountRefreshListener(this);
    }

    /**
     * 加载日历视图
     */
    private void addDateFragment() {
        datePickFragment = DatePickFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.date_pick_container, datePickFragment, null).commit();
        // The label changes at once and the panel starts closing now, but the list scroll is
        // posted 600ms later, after the 300ms close animation would have finished.
        datePickFragment.setCallbacks(new DatePickFragment.DateClickListener() {
                                          @Override
                                          public void onDateClick(final Calendar cal) {
                                              todayDate.setText(getDateLabelString(cal));
                                              handler.postDelayed(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      todayFragment.scrollToDate(cal);
                                                  }
                                              }, 600);
                                              closeDateFragment();
                                          }
                                      },
                new DatePickFragment.PanelCloseListener() {
                    @Override
                    public void onPanelClose() {
                        closeDateFragment();
                    }
                }
        );
    }

    /**
     * 关闭日历视图
     */
    private void closeDateFragment() {
        datePickLayout.setBackgroundDrawable(null);
        datePickFragment.animateHideMonthView();
        // * 箭头旋转
        ObjectAnimator anim = ObjectAnimator.ofFloat(datePickIndicator, "rotation", -180f, 0f);
        anim.setDuration(300);
        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The panel stays VISIBLE for the whole 300ms rotation and becomes GONE only here,
                // which is the state toggleDatePicker and onKeyDown read.
                datePickLayout.setVisibility(View.GONE);
            }

        });
        anim.start();
    }

    /**
     * 展示新消息提示
     */
    @Override
    public void showUnreadNotification(int count) {
        // A count of zero or less hides the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * UI展示工作事件创建好了
     */
    @Subscribe
    @Override
    public void onCardCreated(final Card card) {
        // The view action opens ShowEventActivity with the created card as an extra; dismissing
        // the bar does nothing.
        infoBar.show(R.string.add_success, R.string.view, new TbInfoBar.ActionListener() {
            @Override
            public void onActionClickListener() {
                Intent intent = new Intent(HomeActivity.this, ShowEventActivity.class);
                intent.putExtra("extra_event", card);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
            }

            @Override
            public void onDismiss() {

            }
        }, bottomViews);
    }

    /**
     * 事件数目刷新了
     */
    @Override
    public void onCountRefreshed(HashMap<SimpleMonthAdapter.CalendarDay, Integer> countMap) {
        // Hands the per-day card counts from the list over to the calendar.
        datePickFragment.setCardCount(countMap);
    }

    /**
     * 语音返回结果
     */
    @Override
    public void onGetVoiceResult(String content, Date startTime) {
        Intent intent = new Intent(this, AddEventActivity.class);
        intent.putExtra("arg_content", content);
        // startTime is optional; when it is null the add screen receives only the spoken content.
        if (startTime != null) {
            intent.putExtra("arg_start_time", startTime);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
    }

    // The Handler is built during field initialization, so change callbacks are delivered on the
    // looper of the thread that constructs the activity.
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            presenter.queryUnreadNotificationCount();
        }
    };

    // 有新消息 event
    public static class MessageReceivedEvent {
    }

    /**
     * 主动刷新事件
     */
    public static class LocalChangeEvent {

    }

    /**
     * 删除卡片 事件
     */
    public static class DeleteCardEvent {
        public Card card;

        public DeleteCardEvent(Card card) {
            this.card = card;
        }
    }

    /**
     * 拒绝参与 事件
     */
    public static class DeclineCardEvent {
        public Card card;

        public DeclineCardEvent(Card card) {
            this.card = card;
        }
    }
}
