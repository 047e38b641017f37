/*
 * Fills a spinner or list with OperatorModel operators, showing each one's service name in the
 * txt_operator view of the caller's row layout, with the drop-down list using the same row.
 */
package com.obsavel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.OperatorModel;
import com.obsavel.R;

import java.util.ArrayList;

/**
 * The operators of one service mode (the list is loaded for it; mode "d": DTH activation);
 * getOperator gives the one at a position.
 */
public class OperatorListAdapter extends ArrayAdapter<OperatorModel> {

    private final int rowLayout;

    public OperatorListAdapter(Context context, int rowLayout, ArrayList<OperatorModel> operators, String mode) {
        super(context, rowLayout, operators);
        this.rowLayout = rowLayout;
    }

    /**
     * A typed alias of getItem, used to read back the operator at a chosen spinner position;
     * getView also reads the shown name through it.
     */
    public OperatorModel getOperator(int position) {
        return getItem(position);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        ((TextView) row.findViewById(R.id.txt_operator)).setText(getOperator(position).getServiceName());
        return row;
    }

    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return getView(position, row, parent);
    }
}
