/*
 * Shows suggested locations from a list that starts empty, using the row_location layout at every
 * position through SimpleBaseAdapter. Each row's name and detail labels are filled from the
 * Location at that position.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvaza.data.model.Location;
import com.lanvaza.today.R;

import java.util.ArrayList;

public class SuggestedLocationListAdapter extends SimpleBaseAdapter<Location> {
    public SuggestedLocationListAdapter(Context context) {
        super(context, new ArrayList<>());
    }

    @Override
    public int getItemResource(int position) {
        return R.layout.row_location;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        TextView name = (TextView) holder.getView(R.id.location_name);
        TextView detail = (TextView) holder.getView(R.id.location_position);
        // The index comes straight from the position, so it must lie within the base class's data
        // list.
        Location location = data.get(position);
        name.setText(location.name);
        detail.setText(location.detail);
        return convertView;
    }
}
