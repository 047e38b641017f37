/*
 * Shows an array of ReportItem entries as menu rows, each one an image set from the entry's
 * drawable id plus its title text.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsavel.R;
import com.obsavel.model.ReportItem;

/** A menu list: icon and title a row; callers read the title back from txtTitle. */
public class OptionListAdapter extends ArrayAdapter<ReportItem> {

    private final int rowLayout;

    /**
     * ArrayAdapter wraps the array in a fixed-size list, so entries cannot be added or removed
     * through this adapter later.
     */
    public OptionListAdapter(Context context, int rowLayout, ReportItem[] items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        ReportItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
        ((TextView) row.findViewById(R.id.txtTitle)).setText(item.title);
        return row;
    }
}
