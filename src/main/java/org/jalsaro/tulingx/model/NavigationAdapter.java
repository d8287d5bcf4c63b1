/*
 * Adapter for the drawer's ListView. The list decides the rows. Each row is inflated once from
 * item_navigation and then reused, and its icon and title are set from the NavigationItem at that
 * position. The adapter keeps the list it was given, not a copy, so changes to that list show
 * after notifyDataSetChanged.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.jalsaro.tulingx.R;

/**
 * Rows of the drawer menu, each an icon and a title.
 */
public class NavigationAdapter extends BaseAdapter {
    private final Context context;
    private final List<NavigationItem> items;

    public NavigationAdapter(Context context, List<NavigationItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passes parent for its layout params but false for attaching, because the ListView
            // attaches the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_navigation, parent, false);
        }
        NavigationItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.nav_icon)).setImageResource(item.getIconId());
        ((TextView) convertView.findViewById(R.id.nav_title)).setText(item.getTitle());
        return convertView;
    }
}
