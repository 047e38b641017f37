/*
 * Shows a list of OfflineReportItem objects, one row each, in the caller's row layout. The fields
 * are paired into three text views: id with date, service with customer mobile, and amount with
 * status text.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.data.OfflineReportItem;
import com.obsavel.R;

import java.util.List;

/** One offline bill a row: id and date, service and customer, amount and status. */
public class OfflineReportAdapter extends ArrayAdapter<OfflineReportItem> {

    private final int rowLayout;

    public OfflineReportAdapter(Context context, int rowLayout, List<OfflineReportItem> rows) {
        super(context, rowLayout, rows);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // An amount of 250 with status text Success shows as "Rs 250  Success"; the amount is
        // printed as the item gives it, with no formatting.
        OfflineReportItem item = getItem(position);
        ((TextView) row.findViewById(R.id.off_trnid)).setText(item.getTransactionId() + "  " + item.getTransactionDate());
        ((TextView) row.findViewById(R.id.off_service)).setText(item.getServiceName() + "  " + item.getCustomerMobile());
        ((TextView) row.findViewById(R.id.off_amount)).setText("Rs " + item.getAmount() + "  " + item.getStatusText());
        return row;
    }
}
