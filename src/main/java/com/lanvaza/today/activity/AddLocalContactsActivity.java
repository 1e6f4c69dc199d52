/*
 * Lets the user pick device contacts and returns their ids to the caller. onCreate starts an Rx
 * load that queries local contacts on an IO thread and sorts them by pinyin. On the main thread it
 * then builds the list adapter and hides the spinner. The add menu item reads the selected ids
 * from that adapter, writes them as strings into the launching intent and finishes with RESULT_OK.
 * Until a load succeeds, adapter is null and the add item does nothing.
 */
package com.lanvaza.today.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.data.ContactDataHelper;
import com.lanvaza.data.model.LocalContact;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.LocalContactsAdapter;
import com.lanvaza.util.LogUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddLocalContactsActivity extends SwipeActionBarActivity {
    /**
     * This is the result extra key. Its value is an ArrayList of contact ids as decimal strings,
     * so id 42 is sent as "42".
     */
    public static final String EXTRA_SELECTED_IDS = "extra_selected_ids";

    public static final String TAG = AddLocalContactsActivity.class.getSimpleName();

    @InjectView(R.id.progressbar)
    View progressBar;
    @InjectView(R.id.contacts)
    ListView lvContacts;

    ContactDataHelper contactDataHelper;
    LocalContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_contacts);
        ButterKnife.inject(this);
        setToolbar();

        contactDataHelper = new ContactDataHelper(this);
        showLocalContacts(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_contact_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty selection still returns RESULT_OK, with an empty list.
        if (item.getItemId() == R.id.menu_add && adapter != null) {
            Intent intent = getIntent();
            ArrayList<String> selectedIdStrs = new ArrayList<String>();
            Set<Long> selectedIds = adapter.getSelectedContactIds();
            for (Long id : selectedIds) {
                selectedIdStrs.add(String.valueOf(id));
            }
            intent.putStringArrayListExtra(EXTRA_SELECTED_IDS, selectedIdStrs);
            // The intent that launched this activity is sent back as the result data, so its
            // original extras travel back alongside the selected ids.
            setResult(RESULT_OK, intent);

            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showLocalContacts(final Context context) {
        // The cast selects the OnSubscribe overload for the lambda. The whole sorted list is
        // emitted in one onNext call.
        Observable.create((Observable.OnSubscribe<List<LocalContact>>) subscriber -> {
            try {
                List<LocalContact> contacts = contactDataHelper.queryLocalContacts();
                Collections.sort(contacts, (lhs, rhs) -> {
                    Collator collator = Collator.getInstance(Locale.US);//按美国区域规则比较拼音

                    // Because of trim(), a pinyin of "  li" sorts as "li". A null pinyin throws
                    // inside the sort, and the catch passes that to onError.
                    String lname = lhs.pinyin.trim();
                    String rname = rhs.pinyin.trim();

                    return collator.compare(lname, rname);
                });
                subscriber.onNext(contacts);

            } catch (Exception e) {
                subscriber.onError(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contacts -> {
                    // This runs on the main thread because of observeOn, so the list view and
                    // spinner can be touched here.
                    adapter = new LocalContactsAdapter(context, contacts);
                    lvContacts.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                }, e -> {
                    // On failure no adapter is set, so the list stays empty once the spinner is
                    // hidden, and the add item does nothing.
                    progressBar.setVisibility(View.GONE);
                    LogUtil.e(TAG, "Get local contacts fail", e);
                });
    }

}
