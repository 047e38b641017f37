/*
 * Shows OperatorModel entries in a spinner, one row per operator, putting the service name into
 * the desc TextView of the row layout passed in. The closed spinner and its drop-down list go
 * through the same code, so both show the same layout.
 */
package com.norvalia.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.R;
import com.norvalia.model.OperatorModel;

import java.util.List;

/** A spinner of operators: the service name in the row layout's desc view. */
public class OperatorAdapter extends ArrayAdapter<OperatorModel> {

    private final int rowLayout;

    public OperatorAdapter(Context context, int rowLayout, List<OperatorModel> operators) {
        super(context, rowLayout, operators);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Inflates a new row only when the list offers none to reuse; a recycled row keeps its
        // view and only gets its text replaced.
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        ((TextView) row.findViewById(R.id.desc)).setText(getItem(position).getServiceName());
        return row;
    }

    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        // Hands the drop-down straight to getView, so the drop-down rows use the row layout given
        // to the constructor.
        return getView(position, row, parent);
    }
}
