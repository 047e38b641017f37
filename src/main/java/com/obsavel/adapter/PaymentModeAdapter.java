package com.obsavel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** A spinner of plain texts shown in the row layout's text view. */
public class PaymentModeAdapter extends ArrayAdapter<String> {

    public PaymentModeAdapter(Context context, int rowLayout, int textViewId, List<String> items) {
        super(context, rowLayout, textViewId, items);
    }
}
