/*
 * Binds the to-do list screen's views to its fields after the parent screen's binding, and sends
 * clicks on the add button to the screen's onClick. reset runs the parent reset and nulls the
 * three bound fields.
 */
package com.lanvaza.today.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.today.R;

public class TodoListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TodoListActivity target, Object source) {
    SwipeActionBarActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.todo_lst, "field 'todoList'");
    target.todoList = (ListView) view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.place_holder, "field 'placeHolder'");
    target.placeHolder = view;
    // The add button is looked up only to attach its click listener; it has no field, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.add_item, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(View clicked) {
          target.onClick(clicked);
        }
      }
    );
  }

  public static void reset(TodoListActivity target) {
    SwipeActionBarActivity$$ViewInjector.reset(target);
    target.todoList = null;
    target.toolbar = null;
    target.placeHolder = null;
  }
}
