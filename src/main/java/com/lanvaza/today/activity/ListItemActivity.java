/*
 * Shows a single-choice list of strings passed in by Intent and returns the tapped index to the
 * caller. The caller supplies BUNDLE_ITEMS (required), BUNDLE_POS (the row to mark, default 0) and
 * BUNDLE_TITLE. ItemListAdapter draws each row through a recycled ViewHolder and shows the hook
 * image only on the selected row. The shared hook field tracks the currently checked image so a
 * tap can uncheck it before checking the new one. The tap then finishes with RESULT_OK and
 * BUNDLE_POS.
 */
package com.lanvaza.today.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanvaza.today.R;

public class ListItemActivity extends SwipeActionBarActivity {
    public static final String BUNDLE_ITEMS = "items";
    public static final String BUNDLE_POS = "pos";
    public static final String BUNDLE_TITLE = "title";
    private String items[];
    private int selectedPos;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_items);
        getSupportActionBar().setTitle(getIntent().getStringExtra(BUNDLE_TITLE));
        items = getIntent().getStringArrayExtra(BUNDLE_ITEMS);
        // Without BUNDLE_POS the first row, index 0, is shown as selected.
        selectedPos = getIntent().getIntExtra(BUNDLE_POS, 0);
        // The adapter indexes items directly, so a missing array is rejected here rather than
        // failing later in getCount.
        if (items == null) {
            throw new IllegalStateException("a string array should be passed to ListItemActivity by Bundle");
        }
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ItemListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the selected row may never have been rendered
                if (hook != null) {
                    hook.setVisibility(View.INVISIBLE);
                }
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.hook.setVisibility(View.VISIBLE);
                hook = viewHolder.hook;
                Intent intent = new Intent();
                // The caller reads the chosen index back from BUNDLE_POS, e.g. tapping the third
                // row returns 2.
                intent.putExtra(BUNDLE_POS, position);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    public class ItemListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and bound only when there is no recycled view; otherwise the
            // holder stored in the view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.row_option_items, null);
                ButterKnife.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(items[position]);
            // Every row sets the hook visibility explicitly, because a recycled view may still
            // show the check from the row it held before.
            if (selectedPos == position) {
                holder.hook.setVisibility(View.VISIBLE);
                hook = holder.hook;
            } else {
                holder.hook.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }

    /**
     * The hook image currently shown as checked; getView sets it when the selected row is drawn
     * and onItemClick replaces it on each tap.
     */
    private View hook;

    public class ViewHolder {
        @InjectView(R.id.text)
        TextView text;
        @InjectView(R.id.hook)
        ImageView hook;
    }
}
