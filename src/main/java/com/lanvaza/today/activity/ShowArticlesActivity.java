/*
 * Pages through the articles of one card. The card comes from the EXTRA_CARD extra, and its source
 * is cast to HeadLines. The adapter makes one ShowArticleFragment for each entry of
 * headLines.content. Each page change shows a "current/total" toast, and switchPage moves one page
 * at a time, with a toast at either end. A "read-articles" event is sent once the screen is
 * created.
 */
package com.lanvaza.today.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.HeadLines;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.fragment.ShowArticleFragment;

public class ShowArticlesActivity extends SwipeActionBarActivity {

    public static final String EXTRA_CARD = "extra_card";
    @InjectView(R.id.view_pager) ViewPager viewPager;
    private Card card;
    private HeadLines headLines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_articles);
        getSupportActionBar().setTitle(null);
        setSwipeBackEnable(false);
        ButterKnife.inject(this);
        card = (Card) getIntent().getSerializableExtra(EXTRA_CARD);
        if (card != null) {
            // The card's source is cast to HeadLines, and the adapter, the page listener and
            // switchPage all read their entries from it.
            headLines = (HeadLines)card.source;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        viewPager.setAdapter(new ArticleViewAdapter(fragmentManager));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Positions start at 0 while the toast counts from 1. For example, position 2 of 5
                // entries shows "3/5".
                String msg =  ((position + 1) + "/" + headLines.content.size());
                Toast.makeText(ShowArticlesActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        MainApp.sendMixpanelEvent("read-articles");
    }


    public class ArticleViewAdapter extends FragmentPagerAdapter {

        public ArticleViewAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment gets its page number counting from 1, its entry wrapped as
            // ArticleContent, and the card's id.
            return ShowArticleFragment.newInstance(position + 1, new ShowArticleFragment.ArticleContent(headLines.content.get(position)), card._id);
        }

        @Override
        public int getCount() {
            // There is one page for each headline entry.
            return headLines.content.size();
        }
    }

    /**
     * Moves one page forward or back with a smooth scroll. At either end it shows a message
     * instead of moving.
     */
    public void switchPage(boolean forward) {
        if (forward) {
            // The last index is size - 1. For example, with 5 entries, forward on index 4 only
            // shows the last-page message.
            if (viewPager.getCurrentItem() == headLines.content.size() - 1) {
                Toast.makeText(this, R.string.msg_last_page_already, Toast.LENGTH_SHORT).show();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,true);
            }

        } else {
            if (viewPager.getCurrentItem() == 0) {
                Toast.makeText(this, R.string.msg_first_page_already, Toast.LENGTH_SHORT).show();
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        }
    }
}
