/*
 * Fills the bank spinner with BankAccount entries, each shown in the desc text view of the
 * caller's row layout; the drop-down list reuses the same row through getView.
 */
package com.obsavel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.beans.BankAccount;
import com.obsavel.R;

import java.util.ArrayList;

/** The bank spinner of a top-up request: bank name and account number. */
public class BankListAdapter extends ArrayAdapter<BankAccount> {

    private final int rowLayout;

    public BankListAdapter(Context context, int rowLayout, ArrayList<BankAccount> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        // With an empty account number only the bank name shows; otherwise the two are joined by "
        // - ", so bank X with account 1234 reads "X - 1234".
        BankAccount item = getItem(position);
        ((TextView) row.findViewById(R.id.desc)).setText(item.getAccountNumber().isEmpty() ? item.getBankName() : item.getBankName() + " - " + item.getAccountNumber());
        return row;
    }

    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return getView(position, row, parent);
    }
}
