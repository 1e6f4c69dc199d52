package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Notification;
import com.lanvaza.data.DataProvider;
import com.lanvaza.presenter.NotificationPresenter;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.NotificationAdapter;
import com.lanvaza.view.INotificationView;

import java.util.List;

/**
 * All messages, read and unread, as the contact list header shows the unread ones: swipe a row
 * left to delete it, tap it to mark it read and open its event. The menu marks all read or clears
 * them all.
 */
public class NotificationListActivity extends SwipeActionBarActivity implements INotificationView {

    private static final int MENU_READ_ALL = Menu.FIRST;
    private static final int MENU_CLEAR_ALL = Menu.FIRST + 1;

    ListView lvNotifications;
    private NotificationAdapter notificationAdapter;
    private NotificationPresenter notificationPresenter;
    private ProgressDialog progressDialog;

    /**
     * Re-queries after every change to the stored messages. Made on the main thread, so onChange
     * runs there, after onCreate has set the presenter.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            notificationPresenter.queryFromDb();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        ButterKnife.inject(this);
        setToolbar();
        setTitle(R.string.title_all_notifications);

        getContentResolver().registerContentObserver(DataProvider.NOTIFICATION_URI, false, contentObserver);
        notificationPresenter = new NotificationPresenter(this);
        initWidgets();
        notificationPresenter.queryFromDb();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    private void initWidgets() {
        lvNotifications = (ListView) findViewById(R.id.notifications);
        lvNotifications.setEmptyView(findViewById(R.id.empty));
        notificationAdapter = new NotificationAdapter(this);
        notificationAdapter.setDeleteListener(new NotificationAdapter.DeleteNotificationListener() {
            @Override
            public void onDeleteNotification(Notification notification) {
                notificationPresenter.deleteNotification(notification);
            }
        });
        notificationAdapter.setItemClickListener(new NotificationAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Notification notification = notificationAdapter.getItem(position);
                notificationPresenter.readNotification(notification);
                // A message about a deleted event is marked read but opens nothing.
                if (!"delete".equals(notification.eventName)) {
                    Intent intent = new Intent(NotificationListActivity.this, ShowEventActivity.class);
                    intent.putExtra("extra_event", notification.eventObj);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                }
            }
        });
        lvNotifications.setAdapter(notificationAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_READ_ALL, Menu.NONE, R.string.read_all_notifications);
        menu.add(Menu.NONE, MENU_CLEAR_ALL, Menu.NONE, R.string.clear_all_notifications);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_READ_ALL:
                notificationPresenter.readAllNotifications();
                return true;
            case MENU_CLEAR_ALL:
                notificationPresenter.clearAllNotifications();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showNotification(List<Notification> notifications) {
        notificationAdapter.replaceAll(notifications);
    }

    @Override
    public void showProgressDialog(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            progressDialog.setMessage(getString(R.string.msg_please_wait));
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showMessage(int msgId) {
        showProgressDialog(false);
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }
}
