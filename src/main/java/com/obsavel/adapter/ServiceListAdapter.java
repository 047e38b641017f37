/*
 * Fills a spinner or list with OperatorModel services, showing only each one's service name in the
 * desc text view of the caller's row layout. The closed spinner and its drop-down list both use
 * that same row.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.OperatorModel;
import com.obsavel.R;

import java.util.ArrayList;

/** The services of one offline bill group; getService gives the one at a position. */
public class ServiceListAdapter extends ArrayAdapter<OperatorModel> {

    private final int rowLayout;

    public ServiceListAdapter(Context context, int rowLayout, ArrayList<OperatorModel> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    /**
     * Same as getItem, typed to OperatorModel; callers use it to read back the service at the
     * chosen spinner position.
     */
    public OperatorModel getService(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        OperatorModel item = getItem(position);
        ((TextView) row.findViewById(R.id.desc)).setText(item.getServiceName());
        return row;
    }

    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return getView(position, row, parent);
    }
}
