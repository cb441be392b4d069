/*
 * Shows strings in plain list rows and highlights the row at selectedIndex in light blue;
 * setSelectedIndex redraws every row.
 */
package com.belroria.app.slawear;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Scene-mode rows of the side menu; the chosen row is marked.
 */
public class CustomAdapter extends ArrayAdapter<String> {
    /**
     * -1 marks no selection, because positions start at 0.
     */
    private int selectedIndex = -1;

    public CustomAdapter(Context context, ArrayList<String> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The background is set on every call, either way, because a recycled view may still carry
        // the highlight from another position.
        v.setBackgroundColor(position == selectedIndex ? Color.rgb(187, 222, 251) : Color.TRANSPARENT);
        return v;
    }
}
