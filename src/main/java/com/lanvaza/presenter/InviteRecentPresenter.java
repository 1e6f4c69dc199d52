/*
 * Fetches every contact through todayApi and gives the view two differently ordered copies: at
 * most RECENT_MAX contacts sorted by latest invite date, and the whole list sorted by pinyin name.
 * Each copy is sorted on an io thread and delivered on the main thread. Because the two copies are
 * handled independently, the two view callbacks may arrive in either order. A failed fetch calls
 * getRecentContactsFailed instead.
 */
package com.lanvaza.presenter;

import com.lanvaza.client.model.Contact;
import com.lanvaza.view.IInviteRecentView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteRecentPresenter extends BasePresenter {
    private final static int RECENT_MAX = 30;
    private IInviteRecentView view;
    public InviteRecentPresenter(IInviteRecentView view) {
        this.view = view;
    }

    public void getRecentContacts() {
        todayApi.getAllContacts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // Each branch sorts its own shallow clone of the fetched list. The two sorts
                    // run concurrently on io threads, and the recent result is a subList view, so
                    // sorting one shared list would reorder what the other branch sees.
                    final ArrayList<Contact> recentContacts = (ArrayList<Contact>) ((ArrayList<Contact>) res).clone();
                    Observable.create(new Observable.OnSubscribe<List<Contact>> (){
                        @Override
                        public void call(Subscriber<? super List<Contact>> subscriber) {
                            // most recently invited first
                            Collections.sort(recentContacts,
                                    (lhs, rhs) -> -lhs.lastInviteDate.compareTo(rhs.lastInviteDate));
                            // This is a view of at most RECENT_MAX items. For example, 45 contacts
                            // give the first 30, and 12 give all 12.
                            List<Contact> recent = recentContacts.subList(0, RECENT_MAX >= recentContacts.size()? recentContacts.size() : RECENT_MAX);
                            // The source emits one value and no onCompleted, so the subscriber
                            // receives only this single list.
                            subscriber.onNext(recent);
                        }
                    })
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(recent -> view.showRecentContacts(recent));

                    // This is a second, independent clone, so the pinyin sort leaves the
                    // invite-date order above untouched.
                    final ArrayList<Contact> allContacts = (ArrayList<Contact>) ((ArrayList<Contact>) res).clone();
                    Observable.create(new Observable.OnSubscribe<ArrayList<Contact>>() {
                        @Override
                        public void call(Subscriber<? super ArrayList<Contact>> subscriber) {
                            sortContacts(allContacts);
                            subscriber.onNext(allContacts);
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(sorted -> {
                                view.showAllContacts(sorted);
                            });
                }, e -> {
                    // The view is told of failure only when the contact fetch itself errors; the
                    // sorting stages have no error handler here.
                    view.getRecentContactsFailed();
                });
    }

    /**
     * Sorts in place by the trimmed pinyin string, using a US-locale Collator. Ordering therefore
     * follows collation rules rather than raw char codes, and leading or trailing spaces do not
     * affect position.
     */
    private void sortContacts(List<Contact> contacts) {
        Collections.sort(contacts, (lhs, rhs) -> {
                    Collator collator = Collator.getInstance(Locale.US);
                    String name = lhs.getPinYin().trim();
                    String name2 = rhs.getPinYin().trim();
                    return collator.compare(name, name2);
                }
        );
    }
}
