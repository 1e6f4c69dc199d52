/*
 * A fragment that shows a list of cards grouped by date under sticky date headers, covering a
 * fixed window of days around the moment it was built. When the view is created it asks the
 * presenter to load that window. The presenter answers through showCards and showCardCountInfo,
 * and a content observer repeats the same load whenever the observed data changes. The first
 * showCards scrolls to today and may then append a footer so that today's row can reach the top.
 * Quick-action buttons on each card open a delete dialog, the edit screen or a share chooser, and
 * scrolling reports the first visible row's date to the hosting HomeActivity.
 */
package com.lanvaza.today.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.User;
import com.lanvaza.presenter.TodayListPresenter;
import com.lanvaza.today.ApiConfig;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.AddEventActivity;
import com.lanvaza.today.activity.HomeActivity;
import com.lanvaza.today.adapter.TodayCardListAdapter;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.DensityUtil;
import com.lanvaza.view.IScopeView;
import com.lanvaza.widget.QuickActionView;
import com.lanvaza.widget.TbLinearLayoutManager;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TodayFragment extends BaseScopeFragment implements IScopeView {
  /**
   * There are 28 * 12 = 336 days on each side of now, so the loaded window spans 672 days.
   */
  public static final int  DAYS_LOAD = 28 * 12;
  public static final String ARG_TIME = "arg_time";
  /**
   * Creates the fragment with the given time, in milliseconds, stored in its arguments under
   * ARG_TIME.
   */
  public static TodayFragment newInstance(long millis){
    TodayFragment f = new TodayFragment();
    //parameter
    Bundle b = new Bundle();
    b.putLong(ARG_TIME, millis);
    f.setArguments(b);
    return f;
  }

  /**
   * Read from preferences in onCreate. Delete, edit and share all treat null as no signed-in user.
   */
  private User user;




  private int index;
  private int top;

  Activity activity;

  /**
   * Both bounds are set once in the constructor and never moved, so every reload and the observer
   * ask for the same interval.
   */
  private Calendar calStartDate = Calendar.getInstance();

  private Calendar calEndDate = Calendar.getInstance();

  private TodayCardListAdapter todayCardAdapter;

  private View footerPlaceHolder;
  private CardCountRefreshListener countRefreshListener;

  /**
   * Becomes true on the first showCards, so the automatic scroll to today and the footer check run
   * only once per fragment instance.
   */
  private boolean init = false;

  /**
   * Receives the per-day card counts that the presenter delivers through showCardCountInfo.
   */
  public interface CardCountRefreshListener {
    void onCountRefreshed(HashMap<SimpleMonthAdapter.CalendarDay, Integer> map);
  }

  public TodayFragment() {
    // The start moves 336 days back and the end moves 336 days forward from the construction time.
    calStartDate.add(Calendar.DAY_OF_YEAR, - DAYS_LOAD);
    calEndDate.add(Calendar.DAY_OF_YEAR, DAYS_LOAD);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is retained across configuration changes, so the presenter, user and date
    // window survive. onCreateView still runs again on a new view and loads the data again.
    setRetainInstance(true);

    // The presenter takes this fragment as its view and returns results through showCards and
    // showCardCountInfo.
    presenter = new TodayListPresenter(this, getActivity());
    // get user
    user = (User) MainApp.PREF_UTIL.getObject("user", User.class);
  }


  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_today, container, false);
    // Binds emptyView, cardList and progressbar, which the lines below use. It must run before any
    // of them is touched.
    ButterKnife.inject(this, view);
    // empty stuff
    emptyView.setVisibility(View.GONE);
    // card list stuff

    todayCardAdapter = new TodayCardListAdapter(getActivity());
    cardList.setAdapter(todayCardAdapter);
    TbLinearLayoutManager layoutManager = new TbLinearLayoutManager(getActivity(), TbLinearLayoutManager.VERTICAL,false);
    cardList.setLayoutManager(layoutManager);
    cardList.addItemDecoration(new StickyRecyclerHeadersDecoration(todayCardAdapter));
    progressbar.setVisibility(View.VISIBLE);
    // The progress bar shown just above stays visible until showCards hides it.
    presenter.loadCardInterval(calStartDate, calEndDate);
    // After this, any change reported to contentObserver detaches the scroll listener and reloads
    // the same interval.
    registerObserver(contentObserver);
    todayCardAdapter.setOnQuickActionClickListener(new TodayCardListAdapter.OnQuickActionClickListener() {
      @Override
      public void onQuickActionClick(View button, final Card card) {

        // Closes any open quick-action panel before the chosen action runs.
        QuickActionView.closeCurrentView();
        switch (button.getId()) {
          case R.id.delete:
            // Only the signed-in user who created the card may delete it. Everyone else gets a
            // toast.
            if (user == null || !card.isCreatedBy(user._id)) {
              Toast.makeText(getActivity(), R.string.no_permission, Toast.LENGTH_LONG).show();
            } else {
              // Recurrent cards get a dialog with a choice of delete options, while single cards
              // get a plain confirmation.
              if (card.isRecurrent()) {
                showDeleteRecurrentDialog(card);
              } else {


                showDeleteDialog(card);
              }
            }
            break;
          case R.id.edit:
            if (user == null || !card.isCreatedBy(user._id)) {
              Toast.makeText(getActivity(), R.string.no_permission, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(getActivity(), AddEventActivity.class);
              // The card to edit is passed under arg_origin. The same activity receives
              // arg_start_date when it is opened from an empty slot.
              intent.putExtra("arg_origin", card);
              startActivity(intent);
              getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            }

            break;

          case R.id.share:
            // Share plain text
            String shareContent = card.content;
            // The formatted time range is appended directly after the content, with no separator.
            shareContent += generateDuration(card.startAt, card.endAt);
            // With no user, nothing is shared at all.
            if (user != null) {
              shareContent += "\n";
              // Cards whose refer equals REFER_GCAL get only the newline and no share link.
              if (!Card.REFER_GCAL.equals(card.refer)) {
                shareContent += ApiConfig.shareUrl(user._id, card.refer, card._id);
              }

              Intent shareIntent = new Intent();
              shareIntent.setAction(Intent.ACTION_SEND);
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
              shareIntent.setType("text/plain");
              CharSequence title = getResources().getText(R.string.send_to);
              Intent chooser = Intent.createChooser(shareIntent, title);
              startActivity(chooser);

            }
            break;
        }

      }

      @Override
      public void onOpenAddDialog(Date availableDate) {
        Intent intent = new Intent(getActivity(), AddEventActivity.class);
        intent.putExtra("arg_start_date", availableDate);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
      }

    });
    return view;
  }



  @Override
  public void onResume() {
    super.onResume();
    // Rebinds the visible rows on return to this screen, for example after the edit screen closes.
    todayCardAdapter.notifyDataSetChanged();
  }

  @Override
  public void showCards(List<TodayCardListAdapter.TodayCardViewModel> models) {
    // A null or empty list shows the empty view, but the adapter still receives the list.
    if (models != null && !models.isEmpty()) {
      emptyView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.VISIBLE);
    }

    todayCardAdapter.updateData(models);
    // Reloads detach the scroll listener before loading. It is attached again here, only once the
    // new rows are in the adapter.
    cardList.setOnScrollListener(onScrollListener);
    if (!init) {
      init = true;
      // On the first load only, the fragment waits 200 ms for layout, scrolls to today, and waits
      // another 200 ms for the smooth scroll before checking whether a footer is needed.
      cardList.postDelayed(new Runnable() {
        @Override
        public void run() {
          scrollToToday();
          cardList.postDelayed(new Runnable() {
            @Override
            public void run() {
              addPlaceHolderIfNecessary();
            }
          },200);
        }
      },200);
    }
    progressbar.setVisibility(View.GONE);
  }

  @Override
  public void showCardCountInfo(HashMap<SimpleMonthAdapter.CalendarDay, Integer> countMap) {
    if (countRefreshListener != null) {
      countRefreshListener.onCountRefreshed(countMap);
    }
  }

  /**
   * The Handler is bound to the thread that builds the fragment, so onChange runs there and can
   * touch the views.
   */
  private ContentObserver contentObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      cardList.setOnScrollListener(null);
      presenter.loadCardInterval(calStartDate, calEndDate);
    }
  };

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
  }

  /**
   * Returns the start of the loaded window, 336 days before construction, not the visible date.
   */
  public Calendar getCalTime() {
    return calStartDate;
  }


  public void scrollToToday() {
    Calendar calToday = Calendar.getInstance();
    scrollToDate(calToday);
  }

  public void scrollToDate(Calendar date) {

    try {
      cardList.stopScroll();
    } catch (NullPointerException e) {

    }
    // The adapter maps the calendar date to its row position, and the smooth scroll goes to that
    // position.
    int dateIndex = todayCardAdapter.getDateIndex(date);
    TbLinearLayoutManager layoutManager = (TbLinearLayoutManager) cardList.getLayoutManager();
    layoutManager.smoothScrollToPosition(cardList, null, dateIndex);

  }

  public void reloadData() {
    cardList.setOnScrollListener(null);
    presenter.loadCardInterval(calStartDate, calEndDate);
  }


  public void addPlaceHolderIfNecessary() {
    TbLinearLayoutManager layoutManager = (TbLinearLayoutManager) cardList.getLayoutManager();

    int todayIndex = todayCardAdapter.getDateIndex(Calendar.getInstance());
    // If today could not reach the top, too few rows follow it; a footer of the missing height is
    // appended and the scroll repeated. A row not laid out yet is still on its way there.
    if (todayIndex != layoutManager.findFirstVisibleItemPosition() && layoutManager.findViewByPosition(todayIndex) != null) {

      todayCardAdapter.getItem(todayCardAdapter.getItemCount() - 1);
      TodayCardListAdapter.TodayCardViewModel footerModel = new TodayCardListAdapter.TodayCardViewModel(null, -1);
      // The gap is today's top minus the list top minus 40dp. Example: row top 600px, list top
      // 100px, 40dp at density 2 (80px) gives a 420px footer. Today's row is laid out here.
      footerModel.height = layoutManager.findViewByPosition(todayIndex).getTop() - cardList.getTop() - DensityUtil.dip2px(getActivity(),  40);
      // The footer goes at the end of the list, and the scroll to today is retried 200 ms later.
      todayCardAdapter.addItem(footerModel);
      cardList.postDelayed(new Runnable() {
        @Override
        public void run() {
          scrollToToday();

        }
      }, 200);
    }
  }

  /**
   * On the same day the result reads as a full date and time, then " - ", then only the end time.
   * Across days, both ends use the full date-time format.
   */
  private String generateDuration(Date startDate , Date endDate) {
    StringBuilder result = new StringBuilder();
    result.append(DateUtil.formatDate(startDate, getString(R.string.format_datetime_full_with_ampm)));
    result.append(" - ");
    if (DateUtil.isSameDay(startDate, endDate)) {
      result.append(DateUtil.formatDate(endDate, getString(R.string.format_time_with_ampm)));
    } else {
      result.append(DateUtil.formatDate(endDate, getString(R.string.format_datetime_full_with_ampm)));
    }
    return result.toString();
  }

  @Override
  protected void onScrollToDate(int firstVisibleItem) {
    super.onScrollToDate(firstVisibleItem);
    // Rows below index 1 are not reported. Otherwise the row's dateInMilli becomes a Calendar that
    // is passed to the host activity.
    if (firstVisibleItem >= 1 && firstVisibleItem <= todayCardAdapter.getItemCount()) {
      TodayCardListAdapter.TodayCardViewModel model = todayCardAdapter.getItem(firstVisibleItem);
      Calendar calCurrentPos = Calendar.getInstance();
      calCurrentPos.setTimeInMillis(model.dateInMilli);
      // The guard skips the report when the fragment is detached. The cast requires the host to be
      // a HomeActivity.
      if (getActivity() != null) {
        ((HomeActivity) getActivity()).onDateChanged(calCurrentPos);
      }
    }
  }

  private void showDeleteDialog(final Card card) {
    int materialBlue = getResources().getColor(R.color.global_brand_blue);
    int titleColor = Color.parseColor("#4D4D4D");
    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .title(R.string.delete_event)
        .positiveText(R.string.confirm)
        .positiveColor(materialBlue)
        .negativeText(R.string.cancel)
        .negativeColor(materialBlue)
        .titleColor(titleColor)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {

            // update view & remote first
            todayCardAdapter.remove(card);
            presenter.removeCard(card);

          }
        })
        .build();
    dialog.show();
  }

  private void showDeleteRecurrentDialog(final Card card) {
    int materialBlue = getResources().getColor(R.color.global_brand_blue);
    int titleColor = Color.parseColor("#4D4D4D");
    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .title(R.string.delete_event)
        .positiveText(R.string.confirm)
        .positiveColor(materialBlue)
        .negativeText(R.string.cancel)
        .negativeColor(materialBlue)
        .titleColor(titleColor)
        .items(R.array.delete_options)
        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            switch (which) {
              case 0:
                presenter.deleteInstance(card, false);
                break;
              case 1:
                presenter.deleteInstance(card, true);
                break;
              case 2:
                presenter.removeCard(card);
                break;
            }
          }
        })
        .build();
    dialog.show();
  }

  private void setFooterHeight(int height) {
    AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height);
    footerPlaceHolder.setLayoutParams(lParams);
  }

  /**
   * If no listener is set, showCardCountInfo drops the counts.
   */
  public void setCountRefreshListener(CardCountRefreshListener countRefreshListener) {
    this.countRefreshListener = countRefreshListener;
  }
}
