package com.lanvaza.today.activity;

import android.os.Bundle;

/**
 * Only delegates onCreate and sets no content view.
 */
public class ShowAttendeeActivity extends SwipeActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
