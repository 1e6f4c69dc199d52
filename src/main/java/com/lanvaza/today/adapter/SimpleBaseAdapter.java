/*
 * Shows a list of items in a list view, inflating a row only when no recycled row is passed in and
 * otherwise reusing the ViewHolder kept in the row's tag. getView makes or fetches the holder,
 * then hands the row to the subclass's getItemView. replaceAll and addAll change the held list and
 * then notify the list view so it redraws.
 */
package com.lanvaza.today.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over data. A subclass names the row layout for a position and fills the row,
 * finding its views through the ViewHolder kept in the row's tag.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
    protected Context context;
    /**
     * replaceAll and addAll change this list in place, so it must support clear and addAll.
     */
    protected List<T> data;

    /**
     * The given list is used as it is. A null list starts the adapter empty.
     */
    public SimpleBaseAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    /**
     * The layout of the row at position.
     */
    public abstract int getItemResource(int position);

    /**
     * Fills convertView, inflated from getItemResource(position), for the item at position.
     */
    public abstract View getItemView(int position, View convertView, ViewHolder holder);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when items before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false keeps the layout params of the row's root
            // without adding the row to the parent yet.
            convertView = LayoutInflater.from(context).inflate(getItemResource(position), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // The cast holds only for rows made by this method, which always set the holder as the
            // tag.
            holder = (ViewHolder) convertView.getTag();
        }
        return getItemView(position, convertView, holder);
    }

    /**
     * elem is copied into the held list, so elem must not be the adapter's own list: clearing it
     * first would leave nothing to copy.
     */
    public void replaceAll(List<T> elem) {
        data.clear();
        data.addAll(elem);
        notifyDataSetChanged();
    }

    public void addAll(List<T> elem) {
        data.addAll(elem);
        notifyDataSetChanged();
    }

    /**
     * Finds the views of one row, each only once.
     */
    public static class ViewHolder {
        private SparseArray<View> views = new SparseArray<View>();
        private View convertView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        public View getView(int resId) {
            View view = views.get(resId);
            // findViewById gives null for an id not in the row, and a stored null reads back as
            // missing, so such an id is looked up again on every call.
            if (view == null) {
                view = convertView.findViewById(resId);
                views.put(resId, view);
            }
            return view;
        }
    }
}
