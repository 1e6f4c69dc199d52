package com.lanvaza.today.activity;

/**
 * Debug tools screen. Only WelcomeActivity's debug button, which is always hidden, would open it,
 * and it has no tools yet.
 */
public class DebugToolsActivity extends SwipeActionBarActivity {
}
