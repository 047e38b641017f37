/*
 * Shows a list of OutstandingItem objects, one row each, in the caller's row layout. The first
 * line is the firm with its member code, then balance, refill, received and debit on one line,
 * then the outstanding figure by itself. Every figure is printed as the item returns it; nothing
 * here works out the outstanding from the others.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.OutstandingItem;
import com.obsavel.R;

import java.util.List;

/** One child member's outstanding a row: firm and code, balance, refill, received, debit, outstanding. */
public class OutstandingAdapter extends ArrayAdapter<OutstandingItem> {

    private final int rowLayout;

    public OutstandingAdapter(Context context, int rowLayout, List<OutstandingItem> rows) {
        super(context, rowLayout, rows);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // The row layout must hold the out_firm, out_amounts and out_outstanding text views, or
        // the lookups return null.
        OutstandingItem item = getItem(position);
        ((TextView) row.findViewById(R.id.out_firm)).setText(item.getFirmName() + "  " + item.getMemberCode());
        ((TextView) row.findViewById(R.id.out_amounts)).setText("Bal " + item.getBalance() + "  Refill " + item.getRefill()
                + "  Received " + item.getReceived() + "  Debit " + item.getDebit());
        ((TextView) row.findViewById(R.id.out_outstanding)).setText("Outstanding " + item.getOutstanding());
        return row;
    }
}
