/*
 * Fills a spinner with OfferItem packs, showing each one's offer name in the desc text view of the
 * caller's row layout.
 */
package com.obsavel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.models.OfferItem;
import com.obsavel.R;

import java.util.ArrayList;

/** The offer packs of a DTH operator for a box and connection type. */
public class OfferPackAdapter extends ArrayAdapter<OfferItem> {

    private final int rowLayout;

    public OfferPackAdapter(Context context, int rowLayout, ArrayList<OfferItem> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        OfferItem item = getItem(position);
        ((TextView) row.findViewById(R.id.desc)).setText(item.getOfferName());
        return row;
    }

    /**
     * The drop-down list goes through getView, so the open list and the closed spinner show the
     * same row and text, not ArrayAdapter's default drop-down resource.
     */
    @Override
    public View getDropDownView(int position, View row, ViewGroup parent) {
        return getView(position, row, parent);
    }
}
