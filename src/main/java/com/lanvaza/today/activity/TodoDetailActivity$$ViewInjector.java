/*
 * Binds the to-do detail screen's views to its fields and hooks up its clicks, and clears those
 * fields again on reset. inject first runs the parent screen's binding, then looks up each
 * required view by id and casts it to the field's type. reset mirrors this: it runs the parent
 * reset, then nulls each field this class set.
 */
package com.lanvaza.today.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class TodoDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TodoDetailActivity target, Object source) {
    // Fields declared on the parent screen class are bound before this screen's own.
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // Each lookup is required, so a layout without that id fails here with the quoted field named,
    // rather than leaving a null field; the cast assumes the layout uses that widget type.
    view = finder.findRequiredView(source, R.id.check_todo_done, "field 'checkTodoDone'");
    target.checkTodoDone = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.title, "field 'tvTitle'");
    target.tvTitle = (EditText) view;
    view = finder.findRequiredView(source, R.id.et_duetime, "field 'tvDuetime' and method 'onClick'");
    target.tvDuetime = (TextView) view;
    // The due-time and reminder fields both route to onClick, which tells them apart by view id.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View clicked) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.et_reminder, "field 'tvReminderTime' and method 'onClick'");
    target.tvReminderTime = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View clicked) {
          target.onClick(clicked);
        }
      }
    );
    view = finder.findRequiredView(source, R.id.et_note, "field 'tvNote'");
    target.tvNote = (EditText) view;
    // layoutShowInTb stays a plain View, so any widget type at this id fits.
    view = finder.findRequiredView(source, R.id.show_in_tb, "field 'layoutShowInTb'");
    target.layoutShowInTb = view;
  }

  public static void reset(TodoDetailActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);
    // Nulling every bound field means the screen no longer holds its views after reset.
    target.checkTodoDone = null;
    target.tvTitle = null;
    target.tvDuetime = null;
    target.tvReminderTime = null;
    target.tvNote = null;
    target.layoutShowInTb = null;
  }
}
