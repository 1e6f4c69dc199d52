/*
 * Binds ContactListActivity's views from a ButterKnife finder. inject first runs the
 * SwipeActionBarActivity binding, then finds the required contact list, progress bar and add
 * button, and routes the button's clicks to target.onClick. reset undoes the parent binding and
 * nulls the two view fields.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class ContactListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ContactListActivity target, Object source) {
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.contacts, "field 'lvContacts'");
    target.lvContacts = (ListView) view;
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressbar'");
    target.progressbar = view;
    view = finder.findRequiredView(source, R.id.add_btn, "method 'onClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View clicked
        ) {
          target.onClick(clicked);
        }
      });
  }

  public static void reset(ContactListActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);
    target.lvContacts = null;
    target.progressbar = null;
  }
}
