/*
 * Shows the invitee picker: it reads the attendee list from the "extra_attendee" extra, passes it
 * to AddInviteeFragment.newInstance and adds that fragment to R.id.container, with the toolbar
 * hidden and the shadow view gone.
 */
package com.lanvaza.today.activity;

import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Contact;
import com.lanvaza.today.R;
import com.lanvaza.today.fragment.AddInviteeFragment;

import java.util.ArrayList;

public class InviteActivity extends SwipeActionBarActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        ButterKnife.inject(this);
        hideToolbar();
        shadow.setVisibility(View.GONE);
        // The cast expects the extra to have been put as an ArrayList of Contact; if the extra is
        // absent this is null and is handed to the fragment as is.
        ArrayList<Contact> invitees = (ArrayList<Contact>) getIntent().getSerializableExtra("extra_attendee");
        AddInviteeFragment contactsFragment = AddInviteeFragment.newInstance(invitees);
        getSupportFragmentManager().beginTransaction().add(R.id.container, contactsFragment).commit();
    }

}
