/*
 * Feeds a ListView from a list of two-string rows, putting the first string of each row in the
 * name view and the second in the count view of the names_item layout.
 */
package com.velvalix.callid.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvalix.callid.app.R;

import java.util.List;

/**
 * NamesFragment's rows, each {name, count}.
 */
public class NamesListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String[]> values;

    public NamesListAdapter(Context context, List<String[]> values) {
        this.context = context;
        // The list is kept as given, so the rows shown are whatever the caller's list holds when
        // the view is next drawn.
        this.values = values;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a row only while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; both texts are set on every call, so no earlier row's
        // text is left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.names_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(values.get(position)[0]);
        ((TextView) convertView.findViewById(R.id.count)).setText(values.get(position)[1]);
        return convertView;
    }
}
