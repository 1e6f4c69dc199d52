package com.lanvaza.presenter;

import android.content.Context;

import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.today.R;
import com.lanvaza.view.ITodoListView;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TodoListPresenter extends BasePresenter{
    private ITodoListView todoListView;
    private CardDataHelper cardDataHelper;
    private Context context;

    public TodoListPresenter(ITodoListView todoListView, Context context) {
        this.todoListView = todoListView;
        this.context = context;
        this.cardDataHelper = new CardDataHelper(this.context);
    }

    public void loadTodosFromDb() {
        Observable.create(new Observable.OnSubscribe<List<Card>>(){
            @Override
            public void call(Subscriber<? super List<Card>> subscriber) {
                try {
                    List<Card> todos = cardDataHelper.queryTodoTask();

                    // cards with a due date come first, ordered by due date
                    Collections.sort(todos, ((lhs, rhs) -> {
                        // Cards with a due date sort before those without. Two undated cards
                        // compare equal, and Collections.sort is stable, so they keep their query
                        // order. Example: due dates 5th, none, 3rd become 3rd, 5th, none.
                        if (lhs.endAt != null && rhs.endAt == null) {
                            return -1;
                        } else if (lhs.endAt == null && rhs.endAt != null) {
                            return 1;
                        } else if (lhs.endAt == null && rhs.endAt == null) {
                            return 0;
                        }

                        return lhs.endAt.compareTo(rhs.endAt);
                    }));

                    List<Card> complete = cardDataHelper.queryCompletedTask();
                    if (!complete.isEmpty()) {
                        // The label card sets only content and refer. Its text is the format
                        // string filled with the completed count, so 4 completed cards fill it
                        // with 4.
                        Card completeLabelCard = new Card();
                        completeLabelCard.content = context.getString(R.string.fmt_complete_cards, complete.size());
                        completeLabelCard.refer = "complete_todo_title";
                        todos.add(completeLabelCard);
                        // The completed cards are appended in query order after the label, with no
                        // sorting.
                        todos.addAll(complete);
                    }

                    // If a query or the sort throws, the catch below ends the call without
                    // emitting anything, so the view is not called.
                    subscriber.onNext(todos);
                }
                catch (Exception e){
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            todoListView.onListLoadFinish(result);
        });
    }
}
