package com.lanvaza.today.activity;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Pocket;
import com.lanvaza.today.R;
import com.lanvaza.today.fragment.ShowArticleFragment;

/**
 * Shows the article saved in Pocket that a card, passed in the EXTRA_POCKET extra, stands for:
 * its title, its site and the page itself, loaded from its URL. The article has no number, so
 * it comes without counter, share menu or previous/next bar.
 */
public class ShowPocketActivity extends SwipeActionBarActivity {

    public static final String EXTRA_POCKET = "bundle_pocket";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_pocket);
        ButterKnife.inject(this);
        setToolbar();
        // The title is shown in the page.
        getSupportActionBar().setTitle(null);

        Card card = (Card) getIntent().getSerializableExtra(EXTRA_POCKET);
        // A re-created activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null && card != null && card.source instanceof Pocket) {
            ShowArticleFragment fragment = ShowArticleFragment.newInstance(0,
                    new ShowArticleFragment.ArticleContent((Pocket) card.source), card._id);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pocket_container, fragment)
                    .commit();
        }
    }
}
