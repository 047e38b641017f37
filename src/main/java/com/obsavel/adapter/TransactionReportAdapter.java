/*
 * Shows a list of RechargeItem transactions, one row each, in the caller's row layout, pairing the
 * fields into the trn_no, trn_service and trn_amount text views: number with date, service with
 * customer number, and amount with status.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.RechargeItem;
import com.obsavel.R;

import java.util.List;

/** One transaction a row: number and date, service and customer, amount and status. */
public class TransactionReportAdapter extends ArrayAdapter<RechargeItem> {

    private final int rowLayout;

    public TransactionReportAdapter(Context context, int rowLayout, List<RechargeItem> rows) {
        super(context, rowLayout, rows);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // An amount of 199 with status Success shows as "Rs 199  Success"; values are printed as
        // the item returns them.
        RechargeItem item = getItem(position);
        ((TextView) row.findViewById(R.id.trn_no)).setText(item.getTransactionNo() + "  " + item.getTransactionDate());
        ((TextView) row.findViewById(R.id.trn_service)).setText(item.getServiceName() + "  " + item.getCustomerNo());
        ((TextView) row.findViewById(R.id.trn_amount)).setText("Rs " + item.getAmount() + "  " + item.getStatus());
        return row;
    }
}
