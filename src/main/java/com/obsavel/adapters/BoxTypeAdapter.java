/*
 * Fills a spinner with a DTH operator's box types, showing only each BclItem's box name in the
 * desc text view of the caller's row layout.
 */
package com.obsavel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.models.BclItem;
import com.obsavel.R;

import java.util.ArrayList;

/** The box types of a DTH operator. */
public class BoxTypeAdapter extends ArrayAdapter<BclItem> {

    private final int rowLayout;

    public BoxTypeAdapter(Context context, int rowLayout, ArrayList<BclItem> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        BclItem item = getItem(position);
        ((TextView) row.findViewById(R.id.desc)).setText(item.getBoxName());
        return row;
    }

    /**
     * The drop-down list goes through getView, so its rows use the caller's layout and text rather
     * than ArrayAdapter's default drop-down resource, and they match the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return getView(position, row, parent);
    }
}
