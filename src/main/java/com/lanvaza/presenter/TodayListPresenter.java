package com.lanvaza.presenter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.andexert.calendarlistview.library.SimpleMonthAdapter.CalendarDay;
import com.google.ical.util.TimeUtils;
import com.google.ical.values.RRule;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Weather;
import com.lanvaza.data.CardDataHelper;
import com.lanvaza.data.LocalCalDataHelper;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.adapter.TodayCardListAdapter.TodayCardViewModel;
import com.lanvaza.today.service.ResetAlarmService;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.RruleUtil;
import com.lanvaza.view.IScopeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TodayListPresenter extends BasePresenter {
    private CardDataHelper cardDataHelper;
    private LocalCalDataHelper calDataHelper;
    /**
     * Receives the card list and the per-day counts; every call to it is made after
     * observeOn(mainThread).
     */
    private IScopeView scopeView;

    public TodayListPresenter(IScopeView scopeView, Context context) {
        super();
        this.scopeView = scopeView;
        cardDataHelper = new CardDataHelper(context);
        calDataHelper = new LocalCalDataHelper(context);
    }

    /**
     * Any exception inside the create block is only printed, so the subscriber gets neither a
     * value nor an error and the view keeps what it showed before; onCompleted is never sent.
     */
    public void loadCardInterval(final Calendar calBegin, final Calendar calEnd) {
        rx.Observable.create((Observable.OnSubscribe<List<TodayCardViewModel>>) subscriber -> {
                    try {
                        List<Card> cards = queryAllIntervalCards(calBegin, calEnd);
                        Card todo = generateTodoLabelCard();
                        // Weather comes from the preference cache, not from a network call, so
                        // this card reflects whatever was last stored under weather_data.
                        Weather weatherData = (Weather) MainApp.PREF_UTIL.getObject("weather_data", Weather.class);
                        Card weatherCard = null;
                        // The weather card is left out both when nothing is cached and when the
                        // cached temperature is exactly 0.
                        if (weatherData != null && 0 != weatherData.temp) {
                            weatherCard = new Card();
                            weatherCard.viewType = Card.WEATHER_VIEW;
                            weatherCard.source = weatherData;
                        }
                        List<TodayCardViewModel> models = generateViewModels(cards, todo, weatherCard);
                        subscriber.onNext(models);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(viewModels -> {
                    scopeView.showCards(viewModels);
                    calculateCardCounts(viewModels);
                });
    }

    /**
     * Tallies models per CalendarDay built from each model's dateInMilli; for example three models
     * on one day and one on the next give {day1: 3, day2: 1}. Errors are ignored and the view is
     * not called.
     */
    private void calculateCardCounts(final List<TodayCardViewModel> models) {
        rx.Observable.create((Observable.OnSubscribe<HashMap<CalendarDay, Integer>>) subscriber -> {
                    final HashMap<CalendarDay, Integer> cardCountMap = new HashMap<>();
                    for (TodayCardViewModel model : models) {
                        CalendarDay day = new CalendarDay(model.dateInMilli);
                        if (cardCountMap.containsKey(day)) {
                            cardCountMap.put(day, cardCountMap.get(day) + 1);
                        } else {
                            cardCountMap.put(day, 1);
                        }
                    }
                    subscriber.onNext(cardCountMap);
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(scopeView::showCardCountInfo, throwable -> {
                });
    }

    /**
     * Local calendar events are recognised by refer "local_cal", and their sourceStr holds the
     * event id; a non-numeric id throws inside the block, reaches onError and is ignored. A card
     * that was never synced (STATUS_CREATED) is removed outright, and any other card is kept with
     * STATUS_DELETED.
     */
    public void removeCard(final Card card) {
        if ("local_cal".equals(card.refer)) {
            rx.Observable.create(subscriber -> {
                        try {
                            calDataHelper.deleteEvent(Long.valueOf(card.sourceStr));
                            subscriber.onNext(null);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(o -> {
                    }, throwable -> {
                    });
        } else if (card.syncStatus == Card.STATUS_CREATED) {
            deleteCardInDb(card);
        } else {
            card.syncStatus = Card.STATUS_DELETED;
            updateCardToDb(card);
        }
    }

    /**
     * The card passed in is one shown instance whose startAt is that instance's start, while
     * originCard is the stored series row with the same _id. If the instance is the series' first,
     * the whole stored row is removed or marked deleted; otherwise the series' rule gets an UNTIL
     * at the instance before this one. Unless this was the last instance or deleteFuture is set, a
     * new card then continues the series from the next instance. Example: for a daily series
     * starting Monday, deleting Wednesday alone sets UNTIL to Tuesday and inserts a card starting
     * Thursday.
     */
    public void deleteInstance(Card card, boolean deleteFuture) {
        rx.Observable.create((Observable.OnSubscribe<Card>) subscriber -> {
                    try {
                        Card originCard = cardDataHelper.query(card._id);
                        // Only the first recurrence string is used; an empty list throws and
                        // reaches onError.
                        String strRRule = card.recurrence.get(0);
                        // The instance's length is kept so the continuing card gets the same
                        // duration.
                        long duration = card.endAt.getTime() - card.startAt.getTime();

                        if (originCard != null) {
                            // Start times are compared in whole seconds, so millisecond
                            // differences still count as the first instance.
                            if (originCard.startAt.getTime() / 1000 == card.startAt.getTime() / 1000) {
                                if (originCard.syncStatus == Card.STATUS_CREATED) {
                                    cardDataHelper.delete(originCard);
                                } else {
                                    originCard.syncStatus = Card.STATUS_DELETED;
                                    cardDataHelper.update(originCard);
                                }
                            } else {

                                RRule rRule = new RRule(strRRule);
                                // The UNTIL value is computed on a UTC calendar.
                                GregorianCalendar cal = new GregorianCalendar(TimeUtils.utcTimezone());
                                Date previousDate = RruleUtil.getPreviousDate(originCard.startAt, strRRule, card.startAt);
                                cal.setTime(previousDate);
                                rRule.setUntil(RruleUtil.dateToDateValue(cal.getTime(), true));
                                originCard.recurrence.clear();
                                originCard.recurrence.add(rRule.toIcal());
                                // The shortened series is an edit the next sync sends to the
                                // server; an unsynced card (2) is still created there as it is.
                                if (originCard.syncStatus != Card.STATUS_CREATED) {
                                    originCard.syncStatus = Card.STATUS_MODIFIED;
                                }
                                // This update runs as its own Rx chain, which also notifies
                                // listeners and resets alarms, separate from this subscriber.
                                updateCardToDb(originCard);
                            }

                            // When the instance is the series' first and deleteFuture is false,
                            // the original row was deleted above and the new card below takes over
                            // the remaining instances.
                            if (RruleUtil.isLastDateInRecurrence(card.startAt, strRRule) || deleteFuture) {
                                //do nothing when the following instances are deleted too or this card is the last of the rrule
                            } else {
                                //continue the recurrence with a new card starting at the next instance
                                Card newCard = new Card(card);

                                newCard.updatedAt = new Date();
                                // A fresh id separates the new card from the shortened original,
                                // and tempId mirrors it.
                                newCard._id = CardPresenter.getUUID();
                                newCard.tempId = newCard._id;
                                newCard.isDeleted = false;
                                newCard.isArchived = false;
                                newCard.syncStatus = Card.STATUS_CREATED;


                                // The next date is computed from the original series start and
                                // rule, counted past the deleted instance's start.
                                newCard.startAt = RruleUtil.getNextDate(originCard.startAt, strRRule, card.startAt);
                                if (newCard.startAt != null) {
                                    newCard.endAt = new Date(newCard.startAt.getTime() + duration);
                                    cardDataHelper.insert(newCard);
                                } else {
                                    subscriber.onError(new AssertionError("next date should not be null. card.startAt=" + card.startAt.getTime() + " rrule=" + strRRule));
                                }
                            }
                        }
                        // Emitted even when originCard is null, so a missing row does nothing here
                        // but still triggers the change notification.
                        subscriber.onNext(originCard);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(origin -> {
                            cardDataHelper.notifyChange();
                        }, throwable -> {
                        }
                );
    }

    /**
     * query from db & calendar content provider to get cards between calStart and calEnd
     */
    private List<Card> queryAllIntervalCards(Calendar calStart, Calendar calEnd) {
        // Stored cards for the range come first; the other sources are appended to this list.
        List<Card> cards = cardDataHelper.queryForInterval(calStart, calEnd);

        Set<String> calAccounts = MainApp.PREF_UTIL.getStringSet("select_cal_account");
        // Calendar-provider events are queried only when at least one account was selected, over a
        // range widened to the start of the first day and the end of the last.
        if (!calAccounts.isEmpty()) {
            long begin = DateUtil.getDateStart(calStart.getTime()).getTime();
            long end = DateUtil.getDateEnd(calEnd.getTime()).getTime();
            String[] accountArray = calAccounts.toArray(new String[calAccounts.size()]);


            cards.addAll(calDataHelper.queryInstanceForRange(accountArray, begin, end));
        }

        List<Card> recurrentCard = new ArrayList<>();
        // A failing recurrent-event query is swallowed, and the method returns only the other
        // cards.
        try {
            recurrentCard = cardDataHelper.queryRecurrentEventForInterval(calStart, calEnd);
        } catch (Exception e) {
        }
        cards.addAll(recurrentCard);

        return cards;
    }

    /**
     * Removes the row on an io thread, then resets alarms for the card's type on the main thread.
     */
    private void deleteCardInDb(final Card card) {
        rx.Observable.create((Observable.OnSubscribe<Card>) subscriber -> {
                    try {
                        cardDataHelper.delete(card);
                        subscriber.onNext(card);
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateAlarms);
    }

    /**
     * On success, listeners are notified first and alarms reset second, both on the main thread.
     */
    private void updateCardToDb(final Card card) {
        rx.Observable.create((Observable.OnSubscribe<Card>) subscriber -> {
                    try {
                        cardDataHelper.update(card);
                        subscriber.onNext(card);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(updatedCard -> {
                    cardDataHelper.notifyChange();
                    updateAlarms(updatedCard);
                });
    }

    private void updateAlarms(Card card) {
        Intent resetAlarmIntent = new Intent(MainApp.CONTEXT, ResetAlarmService.class);
        // Cards whose refer is "task" or "tbtask" send alarm_type 2, and all other cards send 1.
        int type = "task".equals(card.refer) || "tbtask".equals(card.refer) ? 2 : 1;
        resetAlarmIntent.putExtra("alarm_type", type);
        MainApp.CONTEXT.startService(resetAlarmIntent);
    }

    private List<TodayCardViewModel> generateViewModels(List<Card> cards, Card todoCard, Card weatherCard) {
        Map<Long, List<TodayCardViewModel>> dayModelMap = new HashMap<>();
        Calendar calToday = Calendar.getInstance();
        long todayDateInMilli = DateUtil.getDateStart(calToday.getTime()).getTime();
        List<TodayCardViewModel> specialModels = new ArrayList<>();

        if (null != weatherCard) {
            specialModels.add(new TodayCardViewModel(weatherCard, todayDateInMilli));
        }
        specialModels.add(new TodayCardViewModel(todoCard, todayDateInMilli));

        for (Card card : cards) {
            List<Long> days = card.getDayRange();
            for (int i = 0; i < days.size(); i++) {
                long day = days.get(i);
                TodayCardViewModel model = new TodayCardViewModel(card, day);
                // Multi-day cards are labelled by position: three days give starts, middle, ends;
                // two give starts, ends; a single day gets no label.
                if (days.size() > 1) {
                    if (0 == i) {
                        model.extra = "starts";
                    } else if (i == days.size() - 1) {
                        model.extra = "ends";
                    } else {
                        model.extra = "middle";
                    }
                }
                if (dayModelMap.containsKey(day)) {
                    dayModelMap.get(day).add(model);
                } else {
                    dayModelMap.put(day, new ArrayList<>());
                    dayModelMap.get(day).add(model);
                }
            }
        }

        if (dayModelMap.containsKey(todayDateInMilli)) {
            dayModelMap.get(todayDateInMilli).addAll(0, specialModels);
        } else {
            dayModelMap.put(todayDateInMilli, new ArrayList<>());
            dayModelMap.get(todayDateInMilli).addAll(specialModels);
        }

        List<Map.Entry<Long, List<TodayCardViewModel>>> entryList = new ArrayList<>(dayModelMap.entrySet());

        // Map keys are unique, so this comparator only orders different day starts, ascending.
        Collections.sort(entryList, (lhs, rhs) -> (lhs.getKey() == rhs.getKey()) ? 0 : (lhs.getKey() > rhs.getKey()) ? 1 : -1);

        List<TodayCardViewModel> viewModels = new ArrayList<>();
        for (Map.Entry<Long, List<TodayCardViewModel>> entry : entryList) {
            Collections.sort(entry.getValue(), (lhs, rhs) -> {
                Card c1 = lhs.card;
                Card c2 = rhs.card;
                // Models without a start time compare as equal, so they do not move relative to
                // the model they are compared with.
                if (null == c1.startAt || null == c2.startAt) {
                    return 0;
                }
                return c1.startAt.compareTo(c2.startAt);
            });
            viewModels.addAll(entry.getValue());
        }
        return viewModels;
    }

    private Card generateTodoLabelCard() {
        List<Card> todos = cardDataHelper.queryTodoTask();
        Card todoCard = new Card();
        todoCard._id = "todos";
        todoCard.refer = "todos";
        todoCard.viewType = Card.TODO_VIEW;
        int overdueCount = 0;
        for (int i = 0; i < todos.size(); i++) {
            Card todo = todos.get(i);
            if (todo.endAt != null && todo.endAt.before(new Date())) {
                todoCard.note = "red";
                overdueCount++;
            }
        }
        if (overdueCount > 0) {
            todoCard.sourceStr = String.valueOf(overdueCount);
        } else {
            todoCard.sourceStr = String.valueOf(todos.size());
        }

        return todoCard;
    }

    /**
     * Walks length days from dateStart on a clone, so the caller's calendar is not moved. Each day
     * that has matching cards adds a date_label card followed by those cards, and days with none
     * are skipped. Finally a label for today is appended when today is exactly length days after
     * dateStart, i.e. the day just past the window.
     */
    private List<Card> generateDailyCards(List<Card> cards, Calendar dateStart, int length) {
        List<Card> newList = new ArrayList<>();

        Calendar cal = (Calendar) dateStart.clone();
        for (int i = 0; i < length; i++) {

            Card dateCard = new Card();
            dateCard.refer = "date_label";
            dateCard.startAt = cal.getTime();
            List<Card> daySection = new ArrayList<>();

            for (int j = 0; j < cards.size(); j++) {
                Card card = cards.get(j);
                if (card.happenAt(cal)) {
                    daySection.add(card);
                }
            }

            if (!daySection.isEmpty()) {
                newList.add(dateCard);
                newList.addAll(daySection);
            }

            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        Calendar calToday = Calendar.getInstance();
        int offset = daysBetween(dateStart, calToday);

        // Example: dateStart Monday, length 7, today the next Monday gives offset 7, so today's
        // label is added even though no cards were listed for it.
        if (offset == length) {
            Card todayCard = new Card();
            todayCard.refer = "date_label";
            todayCard.startAt = calToday.getTime();
            newList.add(todayCard);
        }

        return newList;
    }

    /**
     * Counts whole 24-hour periods between the two instants, truncated toward zero: 36 hours gives
     * 1, and cal2 earlier than cal1 gives a negative value. Calendar dates are not compared, so
     * two times on different dates less than a day apart give 0.
     */
    public static int daysBetween(Calendar cal1, Calendar cal2) {
        long time1 = cal1.getTimeInMillis();
        long time2 = cal2.getTimeInMillis();
        long betweenDays = (time2 - time1) / DateUtils.DAY_IN_MILLIS;

        // Values outside the int range make parseInt throw NumberFormatException.
        return Integer.parseInt(String.valueOf(betweenDays));
    }
}
