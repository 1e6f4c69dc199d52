package com.lanvaza.today.activity;

import android.app.ProgressDialog;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanvaza.client.model.Card;
import com.lanvaza.data.DataProvider;
import com.lanvaza.presenter.CardPresenter;
import com.lanvaza.presenter.TodoListPresenter;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.TodoListAdapter;
import com.lanvaza.util.TransactionUtil;
import com.lanvaza.view.ICardView;
import com.lanvaza.view.ITodoListView;

import java.util.List;

public class TodoListActivity extends SwipeActionBarActivity implements ITodoListView, ICardView<Card> {

    @InjectView(R.id.todo_lst)
    ListView todoList;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.place_holder)
    View placeHolder;

    private CardPresenter cardPresenter;
    private TodoListPresenter todoPresenter;
    private TodoListAdapter todoListAdapter;
    ProgressDialog progressDialog;

    /**
     * The Handler ties onChange to the thread that built the activity. The observer is registered
     * in onCreate and removed in onDestroy.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            todoPresenter.loadTodosFromDb();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_list);
        ButterKnife.inject(this);
        hideToolbar();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered before the first load so any later change to card data triggers
        // loadTodosFromDb again; false means only this exact URI is watched, not its descendants.
        getContentResolver().registerContentObserver(DataProvider.CARD_CONTENT_URI, false, contentObserver);
        cardPresenter = new CardPresenter(this, this);
        todoPresenter = new TodoListPresenter(this, this);
        todoPresenter.loadTodosFromDb();
        View footer = getLayoutInflater().inflate(R.layout.layout_todo_list_footer, todoList, false);
        // The footer is added as not selectable, so it cannot be picked as a row, and it goes in
        // before setAdapter, which older ListView versions require.
        todoList.addFooterView(footer, null, false);
        todoListAdapter = new TodoListAdapter(this, null);

        // Every state change is saved; only a card that ends up archived sends the done-task
        // event.
        todoListAdapter.setCardStateChangedListener(card -> {
            cardPresenter.updateCard(card);
            if (card.isArchived) {
                MainApp.sendMixpanelEvent("done-task");
            }
        });

        todoList.setAdapter(todoListAdapter);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    @OnClick(R.id.add_item)
    public void onClick(View v) {
        TransactionUtil.goTo(this, AddTodoActivity.class);
        overridePendingTransition(R.anim.slide_right_in, R.anim.fade_out);
    }


    @Override
    public Card getData() {
        // Always returns null; this screen hands cards to the presenter directly through
        // updateCard(card).
        return null;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void onSuccess(Card card) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onError(int errorStringRes) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // errorStringRes is a string resource id, shown as a short toast.
        Toast.makeText(this, errorStringRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReturn(Card card) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Redraws the rows from the adapter's current data.
        todoListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteSuccess() {

    }

    @Override
    public void onListLoadFinish(List<Card> todos) {
        // An empty result shows the placeholder and leaves the adapter's old rows in place; a
        // non-empty result replaces every row.
        if (todos.isEmpty()) {
            placeHolder.setVisibility(View.VISIBLE);
            todoList.setVisibility(View.GONE);
        } else {
            todoList.setVisibility(View.VISIBLE);
            placeHolder.setVisibility(View.GONE);
            todoListAdapter.replaceAll(todos);
        }
    }
}
