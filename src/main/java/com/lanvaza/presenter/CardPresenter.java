/*
 * Presenter that takes the card being edited from an ICardView, writes it to the local card store,
 * and reports the outcome back to the view. Cards whose refer is "local_cal" go to the device
 * calendar through LocalCalDataHelper instead. Store work runs on the io scheduler and results
 * come back on the Android main thread, where the presenter notifies store observers and starts
 * SyncService. Pending changes are tracked in syncStatus: a new row is STATUS_CREATED and stays so
 * when edited, a synced row becomes STATUS_MODIFIED, and deleting either removes a created row or
 * flags it STATUS_DELETED. A recurring series is split by capping the stored rule with UNTIL at
 * the occurrence before the chosen instance, then inserting new cards for the edited instance or
 * the occurrences that follow.
 */
package com.lanvaza.presenter;

import android.content.Context;
import android.content.Intent;

import com.google.ical.util.TimeUtils;
import com.google.ical.values.RRule;
import com.lanvaza.client.model.Card;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.data.LocalCalDataHelper;
import com.lanvaza.today.BusProvider;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.service.ResetAlarmService;
import com.lanvaza.today.service.SyncService;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.RruleUtil;
import com.lanvaza.view.ICardView;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CardPresenter extends BasePresenter {

    /**
     * Log tag passed to LogUtil.e in the error handlers.
     */
    public static final String TAG = "CardPresenter";
    
    /**
     * Supplies the card under edit through getData and receives the progress, success, return and
     * error callbacks.
     */
    private ICardView<Card> cardView;
    private CardDataHelper dataHelper;
    /**
     * Used only for cards whose refer is "local_cal", which it addresses by the numeric event id
     * held in sourceStr.
     */
    private LocalCalDataHelper calDataHelper;
    /**
     * The caller's context is kept for starting SyncService, while both helpers are built from the
     * application context.
     */
    private Context context;

    public CardPresenter(ICardView<Card> view, Context context) {
        cardView = view;
        dataHelper = new CardDataHelper(context.getApplicationContext());
        calDataHelper = new LocalCalDataHelper(context.getApplicationContext());
        this.context = context;
    }

    /**
     * Rejects the card when both times are set and start is not strictly before end. For example,
     * start 10:00 and end 10:00 make compareTo return 0, which counts as an error. Otherwise the
     * card gets a new id, is inserted on the io thread, and then alarms are reset, the view is
     * told and a sync is started.
     */
    public void createCard(final String cid, String refer) {
        Card card = cardView.getData();
        card.updatedAt = new Date();
        card._cid = cid;

        // If either time is null, the range check is skipped and the card is saved.
        if (card.startAt != null && card.endAt != null
                && card.startAt.compareTo(card.endAt) >= 0) {
            cardView.onError(R.string.msg_end_before_start);
        } else {
            cardView.showProgress();

            card._id = getUUID();
            // tempId starts equal to _id. Later lookups fall back to queryByTempId when a query by
            // _id finds nothing.
            card.tempId = card._id;
            card.syncStatus = Card.STATUS_CREATED;
            card.refer = refer;

            insertToDb(card, savedCard -> {
                updateAlarms(card);
                dataHelper.notifyChange();
                cardView.onSuccess(card);

                context.startService(new Intent(context, SyncService.class));
            });
        }
    }

    /**
     * Removes one occurrence of a recurring card, or that occurrence and all after it when
     * deleteFuture is set. The view's card carries the stored series' _id but the chosen
     * instance's own startAt.
     */
    public void deleteInstance(final boolean deleteFuture) {
        cardView.showProgress();

        final Card card = cardView.getData();
        Observable.create(new Observable.OnSubscribe<Card>() {
            @Override
            public void call(final Subscriber<? super Card> subscriber) {
                try {
                    Card originCard = dataHelper.query(card._id);
                    // Reads the rule from the view's card, and assumes its recurrence list is not
                    // empty. An empty list throws, which the catch turns into the error callback.
                    String strRRule = card.recurrence.get(0);
                    // Duration taken from the instance and reapplied to any replacement. For
                    // example, 09:00 to 10:30 gives 5,400,000 ms.
                    long duration = card.endAt.getTime() - card.startAt.getTime();
                    if (originCard != null) {
                        // Compared at second precision through integer division. For example,
                        // 1,700,000,000,123 ms and 1,700,000,000,999 ms both become 1,700,000,000,
                        // so the removed instance is taken to be the series' first occurrence.
                        if (originCard.startAt.getTime() / 1000 == card.startAt.getTime() / 1000) {
                            // A row never synced is removed outright; any other row stays in the
                            // store flagged STATUS_DELETED, as deleteCard does too.
                            if (originCard.syncStatus == Card.STATUS_CREATED) {
                                dataHelper.delete(originCard);
                            } else {
                                originCard.syncStatus = Card.STATUS_DELETED;
                                dataHelper.update(originCard);
                            }
                        } else {
                            // A later instance is being removed, so the stored series is cut off.
                            // UNTIL is set to the occurrence just before the removed one, and the
                            // rule is written back as the only entry, for the next sync to send.
                            RRule rRule = new RRule(strRRule);
                            GregorianCalendar cal = new GregorianCalendar(TimeUtils.utcTimezone());
                            // Finds the occurrence just before the removed one, starting from the
                            // series' start and its rule.
                            Date previousDate = RruleUtil.getPreviousDate(originCard.startAt, strRRule, card.startAt);
                            cal.setTime(previousDate);
                            rRule.setUntil(RruleUtil.dateToDateValue(cal.getTime(), true));
                            originCard.recurrence.clear();
                            originCard.recurrence.add(rRule.toIcal());
                            if (originCard.syncStatus != Card.STATUS_CREATED) {
                                originCard.syncStatus = Card.STATUS_MODIFIED;
                            }
                            dataHelper.update(originCard);
                        }

                        // Runs after either branch. When the removed instance is the rule's last
                        // occurrence, nothing follows it, so no replacement series is made.
                        if (!RruleUtil.isLastDateInRecurrence(card.startAt, strRRule)) {
                            if (!deleteFuture) {
                                // Copied from the view's card, so it keeps the full rule text
                                // rather than the capped one. It becomes a new series starting at
                                // the next occurrence, which keeps the remaining dates alive after
                                // a single-instance delete.
                                Card newCard = new Card(card);
                                newCard.updatedAt = new Date();
                                newCard._id = getUUID();
                                newCard.tempId = newCard._id;
                                newCard.isDeleted = false;
                                newCard.isArchived = false;
                                newCard.syncStatus = Card.STATUS_CREATED;
                                newCard.startAt = RruleUtil.getNextDate(originCard.startAt, strRRule, card.startAt);
                                if (newCard.startAt != null) {
                                    newCard.endAt = new Date(newCard.startAt.getTime() + duration);
                                    dataHelper.insert(newCard);
                                } else {
                                    // A missing next date is reported as an error with the start
                                    // time and rule in the message.
                                    subscriber.onError(new AssertionError(
                                            "next date should not be null. card.startAt="
                                                    + card.startAt.getTime() + " rrule=" + strRRule));
                                }
                            }
                        }

                    }

                    // originCard may be null when nothing is stored under the id; in that case
                    // nothing is written and success is still reported.
                    subscriber.onNext(originCard);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card origin) {
                        // The view gets null here, since the affected rows may be several.
                        cardView.onSuccess(null);
                        dataHelper.notifyChange();

                        context.startService(new Intent(context, SyncService.class));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        LogUtil.e(TAG, "delete instance error", e);
                        cardView.onError(R.string.msg_error);
                    }
                });
    }

    /**
     * A "local_cal" card is deleted from the device calendar; Long.valueOf throws on a non-numeric
     * sourceStr, which the catch routes to the error callback. Any other card is deleted or
     * flagged through the store helpers, which start their own callbacks and sync.
     */
    public void deleteCard() {
        cardView.showProgress();
        final Card card = cardView.getData();

        if ("local_cal".equals(card.refer)) {
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    try {
                        calDataHelper.deleteEvent(Long.valueOf(card.sourceStr));
                        subscriber.onNext(null);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            cardView.onSuccess(card);
                            dataHelper.notifyChange();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            cardView.onError(R.string.msg_error);
                            // Store observers are notified on failure too, so views refresh either
                            // way.
                            dataHelper.notifyChange();
                        }
                    });
        } else {
            // Only a never-synced card is dropped. Others are flagged and updated, which also
            // triggers onReturn from updateCardToDb.
            if (card.syncStatus == Card.STATUS_CREATED) {
                deleteCardInDb(card);
            } else {
                card.syncStatus = Card.STATUS_DELETED;
                updateCardToDb(card);
            }
        
            // Posts the bus event and onSuccess on the main thread without waiting for the
            // database work started above on the io thread.
            Observable.just(null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                        BusProvider.getInstance().post(new HomeActivity.DeleteCardEvent(card));
                        cardView.onSuccess(card);
                    });
        }
    }

    /**
     * Flags the card STATUS_DELETED whatever its current status, even STATUS_CREATED, then posts
     * DeclineCardEvent and reports success.
     */
    public void declineEvent() {
        cardView.showProgress();
        final Card card = cardView.getData();

        card.syncStatus = Card.STATUS_DELETED;
        updateCardToDb(card);
        Observable.just(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    BusProvider.getInstance().post(new HomeActivity.DeclineCardEvent(card));
                    cardView.onSuccess(card);
                });
    }

    /**
     * Edits one occurrence, or it and all following occurrences when updateFuture is set. The
     * stored series is found by _id, or by tempId when _id finds nothing. The card returned by the
     * helper is handed to onReturn.
     */
    public void updateRecurrentEvent(final boolean updateFuture) {
        cardView.showProgress();
        final Card card = cardView.getData();
        card.alerted = false;
        card.updatedAt = new Date();

        Observable.create(new Observable.OnSubscribe<Card>() {
            @Override
            public void call(final Subscriber<? super Card> subscriber) {
                try {
                    Card originCard = dataHelper.query(card._id);
                    if (originCard == null && card.tempId != null) {
                        originCard = dataHelper.queryByTempId(card.tempId);
                    }
                    if (updateFuture) {
                        subscriber.onNext(updateFutureInstance(originCard, card));
                    } else {
                        subscriber.onNext(updateInstance(originCard, card));
                    }

                } catch (Exception e) {
                    subscriber.onError(e);
                }

            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card c) {
                        dataHelper.notifyChange();
                        cardView.onReturn(c);

                        context.startService(new Intent(context, SyncService.class));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        cardView.onError(R.string.msg_error);
                    }
                });
    }

    /**
     * Splits a series around a single edited instance. For a daily series from Monday with
     * Wednesday edited: the series gets UNTIL Tuesday, Wednesday becomes a standalone card, and a
     * new daily series starts Thursday. If the first occurrence is edited, that row itself becomes
     * standalone and a new series starts at the next occurrence.
     */
    private Card updateInstance(Card originCard, Card card) throws ParseException {
        String strRRule = originCard.recurrence.get(0);
        // Unlike deleteInstance, the duration here comes from the stored series, not the edited
        // instance.
        long duration = originCard.endAt.getTime() - originCard.startAt.getTime();

        if (originCard.startAt.getTime() / 1000 == card.startAt.getTime() / 1000) {
            if (card.syncStatus != Card.STATUS_CREATED) {
                card.syncStatus = Card.STATUS_MODIFIED;
            }
            // Clearing recurrence turns the stored row into a single event.
            card.recurrence = null;
            dataHelper.update(card);

            // Cloned from the stored series, not the edited card, so later occurrences keep the
            // series' own fields. If no next date exists, nothing is inserted.
            Card newCard = cloneCard(originCard);
            newCard.startAt = RruleUtil.getNextDate(originCard.startAt, strRRule, card.startAt);
            if (newCard.startAt != null) {
                newCard.endAt = new Date(newCard.startAt.getTime() + duration);
                dataHelper.insert(newCard);
            }
            
        } else {

            RRule rRule = new RRule(strRRule);
            GregorianCalendar cal = new GregorianCalendar(TimeUtils.utcTimezone());
            Date previousDate = RruleUtil.getPreviousDate(originCard.startAt, strRRule, card.startAt);
            cal.setTime(previousDate);
            rRule.setUntil(RruleUtil.dateToDateValue(cal.getTime(), true));
            originCard.recurrence.clear();
            originCard.recurrence.add(rRule.toIcal());
            if (originCard.syncStatus != Card.STATUS_CREATED) {
                originCard.syncStatus = Card.STATUS_MODIFIED;
            }
            dataHelper.update(originCard);

            // The edited instance is stored as a new standalone row with a fresh id.
            Card newCard = cloneCard(card);
            newCard.recurrence = null;
            dataHelper.insert(newCard);

            //Insert new recurrence
            Card newRecurrentCard = cloneCard(originCard);
            // originCard's list was replaced with the capped rule just above, so the copy's list
            // is reset to the full rule text.
            newRecurrentCard.recurrence.clear();
            newRecurrentCard.recurrence.add(strRRule);
            newRecurrentCard.startAt = RruleUtil.getNextDate(originCard.startAt, strRRule, card.startAt);
            if (newRecurrentCard.startAt != null) {
                newRecurrentCard.endAt = new Date(newRecurrentCard.startAt.getTime() + duration);
                dataHelper.insert(newRecurrentCard);
            }

            // The view receives the new standalone row rather than the card it sent.
            card = newCard;
        }
        return card;
    }

    /**
     * When the edited instance is the series' first occurrence, the stored row is updated in place
     * with the edit, including its recurrence. Otherwise the old series is capped before the
     * instance, and a clone of the edited card is inserted as the new series starting at that
     * instance.
     */
    private Card updateFutureInstance(Card originCard, Card card) throws ParseException {
        String strRRule = originCard.recurrence.get(0);
        long duration = originCard.endAt.getTime() - originCard.startAt.getTime();
        if (originCard.startAt.getTime() / 1000 == card.startAt.getTime() / 1000) {
            if (card.syncStatus != Card.STATUS_CREATED) {
                card.syncStatus = Card.STATUS_MODIFIED;
            }
            dataHelper.update(card);
        } else {
            RRule rRule = new RRule(strRRule);
            GregorianCalendar cal = new GregorianCalendar(TimeUtils.utcTimezone());
            Date previousDate = RruleUtil.getPreviousDate(originCard.startAt, strRRule, card.startAt);
            cal.setTime(previousDate);
            rRule.setUntil(RruleUtil.dateToDateValue(cal.getTime(), true));
            originCard.recurrence.clear();
            originCard.recurrence.add(rRule.toIcal());
            if (originCard.syncStatus != Card.STATUS_CREATED) {
                originCard.syncStatus = Card.STATUS_MODIFIED;
            }
            dataHelper.update(originCard);

            Card newCard = cloneCard(card);
            dataHelper.insert(newCard);
            card = newCard;
        }
        return card;
    }

    /**
     * Copies every field through the copy constructor, then gives the copy a fresh id equal to its
     * tempId, a current updatedAt, cleared deleted and archived flags, and STATUS_CREATED.
     */
    private Card cloneCard(Card origin) {
        Card newCard = new Card(origin);
        newCard.updatedAt = new Date();
        newCard._id = getUUID();
        newCard.tempId = newCard._id;
        newCard.isDeleted = false;
        newCard.isArchived = false;
        newCard.syncStatus = Card.STATUS_CREATED;
        return newCard;
    }

    public void updateCard() {
        updateCard(null);
    }

    /**
     * A passed card takes precedence over the view's. For a "local_cal" card only the device
     * calendar is updated and syncStatus is left as is; for any other card the change is marked
     * and written through updateCardToDb.
     */
    public void updateCard(Card c) {
        cardView.showProgress();
        final Card card;
        if (c == null) {
            card = cardView.getData();
        } else {
            card = c;
        }
        card.alerted = false;

        if ("local_cal".equals(card.refer)) {
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    try {
                        calDataHelper.updateEvent(card);
                        subscriber.onNext(null);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            dataHelper.notifyChange();
                            cardView.onReturn(card);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            cardView.onError(R.string.msg_error);
                        }
                    });
        } else {

            if (card.syncStatus != Card.STATUS_CREATED) {
                card.syncStatus = Card.STATUS_MODIFIED;
            }

            card.updatedAt = new Date();
            updateCardToDb(card);
        }
    }

    /**
     * Fetches the card from the remote API through the inherited todayApi. A null result means it
     * does not exist, and a thrown error is shown as a network error. No subscribeOn is applied
     * here, so the thread the request runs on is whatever todayApi chooses.
     */
    public void getCardById(String cid, String id) {
        todayApi.getEvent(cid, id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card res) {
                        if (res == null) {
                            cardView.onError(R.string.msg_reminder_not_exist);
                        } else {
                            cardView.onReturn(res);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtil.e(TAG, "get card error", throwable);
                        cardView.onError(R.string.msg_network_error);
                    }
                });
    }

    /**
     * The insert happens only inside the observable, so passing a null afterAction writes nothing
     * at all.
     */
    private void insertToDb(final Card card, final Action1<Card> afterAction) {
        if (afterAction != null) {
            Observable
                    .create(new Observable.OnSubscribe<Card>() {
                        @Override
                        public void call(final Subscriber<? super Card> subscriber) {
                            try {
                                dataHelper.insert(card);
                                subscriber.onNext(card);
                                subscriber.onCompleted();
                            } catch (Exception e) {
                                subscriber.onError(e);
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(afterAction);
        }
    }

    /**
     * cardId is tried first as _id, then as tempId. A card found by neither is passed to onReturn
     * as null, and a failure is only logged, with the view not told.
     */
    public void loadCardFromDb(final String cardId) {
        Observable
                .create(new Observable.OnSubscribe<Card>() {
                    @Override
                    public void call(final Subscriber<? super Card> subscriber) {
                        try {
                            Card result = dataHelper.query(cardId);
                            if (result == null) {
                                result = dataHelper.queryByTempId(cardId);
                            }
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card card) {
                        cardView.onReturn(card);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtil.e(TAG, "loadCardFromDb", throwable);
                    }
                });

    }

    /**
     * After the row is removed, alarms are reset, the view gets onDeleteSuccess, observers are
     * notified and a sync is started.
     */
    private void deleteCardInDb(final Card card) {
        Observable
                .create(new Observable.OnSubscribe<Card>() {
                    @Override
                    public void call(final Subscriber<? super Card> subscriber) {
                        try {
                            dataHelper.delete(card);
                            subscriber.onNext(card);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card deletedCard) {
                        updateAlarms(deletedCard);
                        cardView.onDeleteSuccess();
                        dataHelper.notifyChange();
                        
                        context.startService(new Intent(context, SyncService.class));
                    }
                });
    }

    /**
     * Writes the card, then notifies observers, resets alarms, returns the card to the view and
     * starts a sync, all on the main thread.
     */
    private void updateCardToDb(final Card card) {
        Observable
                .create(new Observable.OnSubscribe<Card>() {
                    @Override
                    public void call(final Subscriber<? super Card> subscriber) {
                        try {
                            dataHelper.update(card);
                            subscriber.onNext(card);
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Card>() {
                    @Override
                    public void call(Card updatedCard) {
                        dataHelper.notifyChange();
                        updateAlarms(updatedCard);
                        cardView.onReturn(updatedCard);

                        context.startService(new Intent(context, SyncService.class));
                    }
                });
    }

    private void updateAlarms(Card card) {
        Intent resetAlarmIntent = new Intent(MainApp.CONTEXT, ResetAlarmService.class);
        // A refer of "task" or "tbtask" gives type 2. Anything else, including a null refer, gives
        // type 1.
        int type = ("task".equals(card.refer) || "tbtask".equals(card.refer)) ? 2 : 1;
        resetAlarmIntent.putExtra("alarm_type", type);
        MainApp.CONTEXT.startService(resetAlarmIntent);
    }

    /**
     * Replaces the stored row keyed by the given id with the received card. The card's tempId is
     * set to that id and it is stored as STATUS_SYNCED. A null card leaves the store untouched.
     */
    private class CreateCardAction implements Action1<Card> {
        private String id;

        public CreateCardAction(String id) {
            this.id = id;
        }

        @Override
        public void call(Card card) {
            if (card != null) {
                // A bare Card with only _id set is enough for the delete.
                Card origin = new Card();
                origin._id = id;
                dataHelper.delete(origin);

                card.tempId = id;
                card.syncStatus = Card.STATUS_SYNCED;
                dataHelper.insert(card);
            }
        }
    }

    /**
     * Removes the hyphens from a random UUID, so the 36-character form becomes 32 hex characters.
     */
    public static String getUUID() {
        String originUUID = UUID.randomUUID().toString();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < originUUID.length(); ++i) {
            char c = originUUID.charAt(i);
            if (c != '-') {
                result.append(c);
            }
        }

        return result.toString();
    }
}
