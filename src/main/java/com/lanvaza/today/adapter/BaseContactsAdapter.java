package com.lanvaza.today.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvaza.today.R;

import java.util.List;

/**
 * Contact rows with a letter header, a name and an avatar (R.layout.row_contact). A subclass
 * fills them in setListItem.
 */
public abstract class BaseContactsAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> contacts;
    /**
     * Background of the initial shown when a contact has no photo.
     */
    protected int defaultAvatarColor;

    /**
     * The given list is used as it is.
     */
    public BaseContactsAdapter(Context context, List<T> contacts) {
        this.context = context;
        this.contacts = contacts;
        defaultAvatarColor = context.getResources().getColor(R.color.default_avatar_color);
    }

    protected abstract void setListItem(ViewHolder holder, View itemView, int position);

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_contact, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        setListItem(holder, convertView, position);
        return convertView;
    }

    public static class ViewHolder {
        public TextView letter;
        public TextView name;
        public ImageView avatar;

        public ViewHolder(View itemView) {
            letter = (TextView) itemView.findViewById(R.id.letter);
            name = (TextView) itemView.findViewById(R.id.name);
            avatar = (ImageView) itemView.findViewById(R.id.avatar);
        }
    }
}
