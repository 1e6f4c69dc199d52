package com.lanvaza.today.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Contact;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.CurrentAttendeeAdapter;

import java.util.ArrayList;

/**
 * All invitees of an event, handed over as "extra_attendee": those going first, then those not
 * going. Started for a result by the event form, it also lets the user invite more people through
 * InviteActivity; the contacts added there go back under "extra_invitees", which the form adds to
 * the ones it has. Opened from the event detail, it only shows the list.
 */
public class CurrentAttendeeActivity extends SwipeActionBarActivity {

    public static final int REQUEST_INVITE_MORE = 0;

    private ListView lvAttendees;
    private CurrentAttendeeAdapter adapter;
    private ArrayList<Contact> attendees;
    /**
     * Only the contacts invited on this screen; the caller already has the others.
     */
    private ArrayList<Contact> addedInvitees = new ArrayList<>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_attendee);
        ButterKnife.inject(this);
        setToolbar();
        setTitle(R.string.event_attendee);

        attendees = (ArrayList<Contact>) getIntent().getSerializableExtra("extra_attendee");
        lvAttendees = (ListView) findViewById(R.id.attendees);
        adapter = new CurrentAttendeeAdapter(this, attendees);
        lvAttendees.setAdapter(adapter);

        View inviteMore = findViewById(R.id.invite_more);
        // Only a caller waiting for a result can take in new invitees.
        if (getCallingActivity() == null) {
            inviteMore.setVisibility(View.GONE);
        } else {
            inviteMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The invite screen marks the people already invited.
                    Intent intent = new Intent(CurrentAttendeeActivity.this, InviteActivity.class);
                    intent.putExtra("extra_attendee", attendees);
                    startActivityForResult(intent, REQUEST_INVITE_MORE);
                    overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INVITE_MORE && resultCode == RESULT_OK && data != null) {
            ArrayList<Contact> invitees = (ArrayList<Contact>) data.getSerializableExtra("extra_invitees");
            if (invitees != null && !invitees.isEmpty()) {
                attendees.addAll(invitees);
                addedInvitees.addAll(invitees);
                adapter.replaceAll(attendees);
                // The result is in place for whichever way the screen is left.
                Intent result = new Intent();
                result.putExtra("extra_invitees", addedInvitees);
                setResult(RESULT_OK, result);
            }
        }
    }
}
