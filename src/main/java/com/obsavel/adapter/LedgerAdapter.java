/*
 * Shows a list of LedgerItem objects, one row each, in a row layout the caller supplies. The date
 * and particulars each get their own text view, and credit, debit and balance share a third. A row
 * handed back for recycling is filled again in place, so every text is overwritten on each call.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.LedgerItem;
import com.obsavel.R;

import java.util.List;

/** One ledger row a line: date, particulars, credit, debit and the balance after it. */
public class LedgerAdapter extends ArrayAdapter<LedgerItem> {

    private final int rowLayout;

    public LedgerAdapter(Context context, int rowLayout, List<LedgerItem> rows) {
        super(context, rowLayout, rows);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // A credit of 100, a debit of 0 and a balance of 5100 read as "Cr 100  Dr 0  Bal 5100",
        // printed exactly as the item returns them.
        LedgerItem item = getItem(position);
        ((TextView) row.findViewById(R.id.ledger_date)).setText(item.getTransactionDate());
        ((TextView) row.findViewById(R.id.ledger_particulars)).setText(item.getParticulars());
        ((TextView) row.findViewById(R.id.ledger_amount)).setText("Cr " + item.getCreditAmount() + "  Dr " + item.getDebitAmount()
                + "  Bal " + item.getBalance());
        return row;
    }
}
