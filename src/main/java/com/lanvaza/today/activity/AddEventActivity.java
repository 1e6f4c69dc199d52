/*
 * Hosts the add-item form for an event in a single fragment, choosing the fragment's starting data
 * from whichever intent extra is present. onCreate builds the fragment, passes its created-item
 * callback to the shared bus and adds it under a tag. finish() later finds the fragment by that
 * tag to hide the keyboard before closing. onKeyDown lets Back close a voice-input fragment, found
 * by its own tag, before the normal key handling runs.
 */
package com.lanvaza.today.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Contact;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.R;
import com.lanvaza.today.fragment.AddItemFragment;
import com.lanvaza.today.fragment.VoiceAddFragment;

import java.util.Date;

public class AddEventActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_item);
        ButterKnife.inject(this);
        setToolbar();

        AddItemFragment fragment;
        Card card = null;
        // The extras are checked in a fixed priority: an origin card, then a start date, then a
        // default invitee, then a start time with optional content, then content alone. Only the
        // first match is used, even when several are present.
        if (getIntent().hasExtra("arg_origin")) {
            card = (Card) getIntent().getSerializableExtra("arg_origin");
            fragment = AddItemFragment.newInstance(card);
        } else if (getIntent().hasExtra("arg_start_date")) {
            Date date = (Date) getIntent().getSerializableExtra("arg_start_date");
            fragment = AddItemFragment.newInstance(date);
        } else if (getIntent().hasExtra("arg_default_INVITEE")) {
            Contact contact = (Contact) getIntent().getSerializableExtra("arg_default_INVITEE");
            fragment = AddItemFragment.newInstance(contact);
        } else if(getIntent().hasExtra("arg_start_time")){
            Date date = (Date) getIntent().getSerializableExtra("arg_start_time");
            String content = getIntent().getStringExtra("arg_content");

            // If no content extra was sent alongside the start time, content is null here.
            fragment = AddItemFragment.newInstance(content, date);
        }else if(getIntent().hasExtra("arg_content")){
            String content = getIntent().getStringExtra("arg_content");
            fragment = AddItemFragment.newInstance(content);
        }else {
            // With none of the extras present, card is still null, so the fragment is created from
            // a null card.
            fragment = AddItemFragment.newInstance(card);
        }

        // A new item goes out on the bus, where the home screen below offers to view it.
        fragment.setCardCreatedListener(BusProvider.getInstance()::post);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // finish() looks the fragment up by this same tag. After a rotation the retained fragment
        // is back in its container and is not added again.
        if (savedInstanceState == null) {
            ft.add(R.id.fragment_container, fragment, AddItemFragment.TAG);
        }
        // The commit also runs on a restore, when nothing was added to the transaction.
        ft.commit();
    }

    @Override
    public void finish() {
        AddItemFragment addItemFragment = (AddItemFragment)getSupportFragmentManager().findFragmentByTag(AddItemFragment.TAG);
        addItemFragment.hideKeyboard();

        super.finish();
        // This is called after super.finish() so that the closing uses the fade-in and slide-down
        // animations instead of the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_down_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open voice-input fragment and consumes the key, so the activity
        // stays open. Any other key, or Back with no voice fragment showing, goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().findFragmentByTag(VoiceAddFragment.TAG) != null) {
            ((VoiceAddFragment)getSupportFragmentManager().findFragmentByTag(VoiceAddFragment.TAG)).dismissSelf();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
