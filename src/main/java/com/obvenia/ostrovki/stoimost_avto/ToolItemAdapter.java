/*
 * Feeds an adapter-backed list widget from a list of ToolItem. Each item carries a view built
 * elsewhere, so rows are shown as they are rather than bound from data.
 */
package com.obvenia.ostrovki.stoimost_avto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ToolItemAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<ToolItem> items;
    ToolItemAdapter(Context context, ArrayList<ToolItem> products)
    {
        ctx = context;
        // Keeps the caller's list by reference, so changes to it appear after
        // notifyDataSetChanged.
        items = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ToolItem p = getItems(position);
        if (view == null) {
            lInflater.inflate(R.layout.null_item, parent, false);
        }
        // The stored view is returned whatever convertView holds, so each row keeps its own
        // instance.
        return p.view;
    }
     ToolItem getItems(int position) {
        return ((ToolItem) getItem(position));
    }

}
