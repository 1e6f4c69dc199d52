/*
 * Base for fragments that show cards in a RecyclerView. On each scroll it finds the first visible
 * position, passes it to onScrollToDate and closes any open quick action bar. Subclasses override
 * the empty hooks, share the loading and header fields, and can call registerObserver to react to
 * card data changes.
 */
package com.lanvaza.today.fragment;

import android.database.ContentObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.InjectView;

import com.lanvaza.data.DataProvider;
import com.lanvaza.presenter.TodayListPresenter;
import com.lanvaza.today.R;
import com.lanvaza.util.DensityUtil;
import com.lanvaza.widget.QuickActionView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class BaseScopeFragment extends Fragment {

    @InjectView(R.id.list_bg_white)
    View listBg;
    @InjectView(R.id.card_list)
    RecyclerView cardList;
    @InjectView(R.id.empty_view)
    View emptyView;
    @InjectView(R.id.progressbar)
    CircularProgressBar progressbar;
    /**
     * Protected state kept for subclasses; this class only sets minHeaderTranslation.
     */
    protected int watchItemIndex = 0;
    protected boolean scrollPicture = true;
    protected int minHeaderTranslation;
    View headerProgress;
    protected TodayListPresenter presenter;
    protected boolean isLoadingTop;
    protected boolean isLoadingBottom;
    protected RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) cardList.getLayoutManager();
            // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no item is
            // shown, and that value is passed on unchanged.
            int position = layoutManager.findFirstVisibleItemPosition();

            onScrollToDate(position);
            //关闭quickbar
            QuickActionView.closeCurrentView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Negative header height minus 1dp in pixels; e.g. a 150px header and a 2px result from
        // dip2px give -152.
        minHeaderTranslation = -getResources().getDimensionPixelSize(R.dimen.homeHeaderHeight) - DensityUtil.dip2px(getActivity(), 1.0F);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void registerObserver(ContentObserver contentObserver) {
        // With notifyForDescendants false, only changes reported for CARD_CONTENT_URI itself reach
        // the observer.
        getActivity().getContentResolver().registerContentObserver(DataProvider.CARD_CONTENT_URI, false, contentObserver);
    }

    /**
     * Empty by default; subclasses override these scroll hooks as needed.
     */
    protected void onScrollToTop() {

    }

    protected void onScrollToBottom() {

    }

    protected void onScrollToDate(int firstVisibleItem) {

    }
}
