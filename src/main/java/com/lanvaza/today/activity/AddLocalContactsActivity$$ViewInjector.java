/*
 * Binds the contact picker's progress spinner and contact list to its fields after the parent
 * class's views, and reset nulls them again after the parent's reset. Each lookup is required, so
 * a layout missing either id fails when inject runs, and the error names the quoted field.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class AddLocalContactsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final AddLocalContactsActivity target, Object source) {
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.progressbar, "field 'progressBar'");
    target.progressBar = view;
    view = finder.findRequiredView(source, R.id.contacts, "field 'lvContacts'");
    target.lvContacts = (ListView) view;
  }

  public static void reset(AddLocalContactsActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);

    target.progressBar = null;
    target.lvContacts = null;
  }
}
