/*
 * A drop-down month calendar panel. animateShowMonthView slides the calendar frame down from above
 * the screen while a screenshot of the host's fragment_container is shrunk and blurred off the
 * main thread, then faded in as a tinted backdrop; animateHideMonthView fades the backdrop and
 * slides the frame back up. A tapped day that has an entry in the map given to setCardCount goes
 * to the DateClickListener; any other day shows a free-date strip that opens AddEventActivity for
 * that day. Tapping the backdrop notifies the PanelCloseListener. Hosts pass both listeners
 * through setCallbacks.
 */
package com.lanvaza.today.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v8.renderscript.RenderScript;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.andexert.calendarlistview.library.DatePickerController;
import com.andexert.calendarlistview.library.DayPickerView;
import com.andexert.calendarlistview.library.SimpleMonthAdapter;
import com.lanvaza.today.R;
import com.lanvaza.today.activity.AddEventActivity;
import com.lanvaza.util.BlurBuilder;
import com.lanvaza.util.DateUtil;
import com.lanvaza.util.DensityUtil;
import com.lanvaza.util.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DatePickFragment extends Fragment implements DatePickerController {
  @InjectView(R.id.day_picker_view) DayPickerView dayPickerView;
  @InjectView(R.id.weekday_label_container) LinearLayout weekdayLabelContainer;

  @InjectView(R.id.date_pick_frame) View datePickerFrame;
  @InjectView(R.id.bg) View background;
  @InjectView(R.id.date_free_container) View freeDateContainer;
  @InjectView(R.id.label_date_free) TextView tvLabelDate;

  /**
   * Stays null until setCallbacks runs; every use checks for null first.
   */
  private DateClickListener dateClickListener =  null;
  /**
   * Created once in onCreate and reused for every backdrop blur.
   */
  private RenderScript renderScript;

  /**
   * Lookup copy of the counts; containsKey relies on CalendarDay equality with the keys the caller
   * supplied.
   */
  private HashMap<SimpleMonthAdapter.CalendarDay, Integer> eventCountMap = new HashMap<>();
  /**
   * Null until the first day tap; onDayOfMonthSelected sets it before it makes the free-date strip
   * visible.
   */
  private Calendar selectedDay;
  private PanelCloseListener panelCloseListener = null;

  public static DatePickFragment newInstance() {
    return new DatePickFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    renderScript = RenderScript.create(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_date_pick, container, false);
    // Must run before setController and initWeekdayLabels, which both use injected views.
    ButterKnife.inject(this, v);
    dayPickerView.setController(this);

    initWeekdayLabels();
    return v;
  }

  @OnClick({R.id.bg, R.id.date_free_container})
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.bg:
        // click to cancel
        if (panelCloseListener != null) {
          panelCloseListener.onPanelClose();
        }
        break;

      case R.id.date_free_container:
        openAddDialog(selectedDay.getTime());
        break;
    }
  }

  @Override
  public int getMaxYear() {
    // The calendar's range ends with the year after the current one.
    return Calendar.getInstance().get(Calendar.YEAR) + 1;
  }

  @Override
  public void onDayOfMonthSelected(int year, int month, int day) {
    SimpleMonthAdapter.CalendarDay calendarDay = new SimpleMonthAdapter.CalendarDay(year, month, day);
    selectedDay = Calendar.getInstance();
    // Only year, month and day are set, so the time of day stays at the moment of the tap.
    selectedDay.set(year, month, day);

    // Days with counts are handed to the listener; days without them get the free-date strip.
    if  (eventCountMap.containsKey(calendarDay)) {
      freeDateContainer.setVisibility(View.GONE);
      if (dateClickListener != null) {
        dateClickListener.onDateClick(selectedDay);
      }
    } else {
      String strDateFree = DateUtil.formatDate(selectedDay.getTime(), getString(R.string.format_date_free));
      tvLabelDate.setText(strDateFree);
      freeDateContainer.setVisibility(View.VISIBLE);
      // The fade restarts from fully transparent on every free-day tap.
      ObjectAnimator animator = ObjectAnimator.ofFloat(freeDateContainer, "alpha", 0, 1);
      animator.setDuration(400);
      animator.start();
    }
  }

  @Override
  public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {

  }

  private void initWeekdayLabels() {
    Calendar dayLabelCalendar = Calendar.getInstance();

    for (int i = 0; i < 7; i++) {
      // Maps child index to a Calendar DAY_OF_WEEK value: child 0 gets 1 (Calendar.SUNDAY), child
      // 1 gets 2, and so on.
      int calendarDay = (i + 1) % 7;

      dayLabelCalendar.set(Calendar.DAY_OF_WEEK, calendarDay);

      // The container needs at least seven TextView children, or the cast or index fails.
      TextView label = (TextView) weekdayLabelContainer.getChildAt(i);
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEEEE");
      String dayLabelText = dateFormat.format(dayLabelCalendar.getTime());
      label.setText(dayLabelText);
    }
  }

  public void setCallbacks(DateClickListener dateClickListener, PanelCloseListener panelCloseListener) {
    this.dateClickListener = dateClickListener;
    this.panelCloseListener = panelCloseListener;
  }

  public void animateShowMonthView() {
    ObjectAnimator animator =
        ObjectAnimator.ofFloat(datePickerFrame, "y", -DensityUtil.screenHeightInPix(getActivity()), 0);
    animator.setDuration(300);
    animator.start();

    // open fade in
    final Bitmap bmpBackground = BlurBuilder.getScreenShot(getActivity().findViewById(R.id.fragment_container));
    // Scaling and blurring run on the computation scheduler; the result arrives on the main
    // thread, because views may only be changed there.
    Observable.create(new Observable.OnSubscribe<Bitmap>() {
      @Override
      public void call(Subscriber<? super Bitmap> subscriber) {
        try {
          // Scaled to 0.3 of its size, after which the full screenshot is recycled to free memory.
          Bitmap bkg = ImageUtil.compressImage(bmpBackground, 0.3f);
          bmpBackground.recycle();
          BlurBuilder.rsBlur(renderScript, bkg, 8);
          subscriber.onNext(bkg);
        } catch (Exception e) {
          subscriber.onError(e);
        }
      }
    })
    .subscribeOn(Schedulers.computation())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(new Action1<Bitmap>() {
      @Override
      public void call(Bitmap bm) {
        BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bm);
        // A dark overlay drawn over the blur with SRC_OVER, dimming the backdrop behind the
        // calendar.
        bgDrawable.setColorFilter(0x23000000, PorterDuff.Mode.SRC_OVER);
        background.setBackgroundDrawable(bgDrawable);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(background, "alpha", 0, 1);
        fadeIn.setDuration(250);
        fadeIn.start();
      }
    });

    // Runs at once, while the slide animation and blur are still in progress.
    dayPickerView.scrollToToday();
  }

  public void animateHideMonthView() {
    // The 250 ms fade finishes before the 300 ms slide; the backdrop drawable stays set for the
    // next opening.
    ObjectAnimator fadeOut = ObjectAnimator.ofFloat(background, "alpha", 1, 0);
    fadeOut.setDuration(250);
    fadeOut.start();

    ObjectAnimator animator =
        ObjectAnimator.ofFloat(datePickerFrame, "y", 0, -DensityUtil.screenHeightInPix(getActivity()));
    animator.setDuration(300);
    animator.start();

    // Clears the selection so the calendar opens with no day selected next time.
    dayPickerView.clearSelectedDays();
  }

  public void setCardCount(HashMap<SimpleMonthAdapter.CalendarDay, Integer> countMap) {
    eventCountMap.clear();
    eventCountMap.putAll(countMap);

    // The calendar view receives the caller's map itself, not the local copy.
    dayPickerView.setCountMap(countMap);
  }

  public interface DateClickListener {
    void onDateClick(Calendar date);
  }

  public interface PanelCloseListener {
    void onPanelClose();
  }

  private void openAddDialog(Date date) {
    Intent intent = new Intent(getActivity(), AddEventActivity.class);
    // The Date goes in as a Serializable extra under arg_start_date; the transition is overridden
    // right after startActivity so it applies to this launch.
    intent.putExtra("arg_start_date", date);
    startActivity(intent);
    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
  }
}
