package com.lanvaza.today.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.lanvaza.client.model.Card;
import com.lanvaza.client.model.Dribbble;
import com.lanvaza.today.MainApp;
import com.lanvaza.today.R;
import com.lanvaza.today.adapter.SimpleBaseAdapter;
import com.lanvaza.util.StringUtil;

import java.util.List;

/**
 * Shows the pictures of an image feed card, passed as a Card in the EXTRA_DRIBBBLE extra, one
 * under the other. Tapping a picture opens its page in the browser.
 */
public class ShowPictureActivity extends SwipeActionBarActivity {

    public static final String EXTRA_DRIBBBLE = "dribbble";

    private ListView listView;
    private PictureAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_picture);
        ButterKnife.inject(this);
        setToolbar();

        Card card = (Card) getIntent().getSerializableExtra(EXTRA_DRIBBBLE);
        List<Dribbble.Picture> pictures = null;
        if (card != null) {
            getSupportActionBar().setTitle(card.content);
            // Image feed cards carry a Dribbble as source; anything else shows an empty list.
            if (card.source instanceof Dribbble) {
                pictures = ((Dribbble) card.source).pictures;
            }
        }

        listView = (ListView) findViewById(R.id.picture_list);
        adapter = new PictureAdapter(pictures);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openPage(adapter.getItem(position)));
    }

    /**
     * Nothing opens for a picture without a page link.
     */
    private void openPage(Dribbble.Picture picture) {
        if (StringUtil.isBlank(picture.page_link)) {
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(picture.page_link)));
    }

    private class PictureAdapter extends SimpleBaseAdapter<Dribbble.Picture> {

        public PictureAdapter(List<Dribbble.Picture> pictures) {
            super(ShowPictureActivity.this, pictures);
        }

        @Override
        public int getItemResource(int position) {
            return R.layout.row_picture;
        }

        @Override
        public View getItemView(int position, View convertView, ViewHolder holder) {
            Dribbble.Picture picture = getItem(position);
            ImageView image = (ImageView) holder.getView(R.id.picture);

            // With a known size the row gets the picture's height at the list's width before the
            // image arrives, so the list does not jump while loading.
            int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
            ViewGroup.LayoutParams params = image.getLayoutParams();
            if (picture.width > 0 && picture.height > 0 && width > 0) {
                params.height = width * picture.height / picture.width;
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            image.setLayoutParams(params);

            // The full image, or the small teaser when the full one is missing.
            String url = StringUtil.isNotBlank(picture.image_link) ? picture.image_link : picture.teaser_link;
            MainApp.IMAGE_LOADER.displayImage(url, image, MainApp.DEFAULT_OPTION);
            return convertView;
        }
    }
}
