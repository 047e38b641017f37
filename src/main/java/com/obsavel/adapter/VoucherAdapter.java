/*
 * Shows a list of VoucherReportModel vouchers, one row each, in the caller's row layout. The row
 * holds the voucher number with its date, the firm with its member code in brackets, then amount,
 * reference and remarks on one line.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.VoucherReportModel;
import com.obsavel.R;

import java.util.List;

/** One voucher a row: number and date, member, amount with reference and remarks. */
public class VoucherAdapter extends ArrayAdapter<VoucherReportModel> {

    private final int rowLayout;

    public VoucherAdapter(Context context, int rowLayout, List<VoucherReportModel> rows) {
        super(context, rowLayout, rows);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // A firm Ravi Mobile Point with code RT3001 reads "Ravi Mobile Point (RT3001)"; an empty
        // reference or remarks still leaves its two spaces in the amount line.
        VoucherReportModel item = getItem(position);
        ((TextView) row.findViewById(R.id.vch_no)).setText(item.getVoucherNo() + "  " + item.getVoucherDate());
        ((TextView) row.findViewById(R.id.vch_member)).setText(item.getFirmName() + " (" + item.getMemberCode() + ")");
        ((TextView) row.findViewById(R.id.vch_amount)).setText("Rs " + item.getAmount() + "  " + item.getRefNo() + "  " + item.getRemarks());
        return row;
    }
}
