/*
 * Filters an in-memory member list by prefix for an autocomplete field and shows each match as
 * "firm (code) mobile". The filter builds a new match list from the typed text, and publishResults
 * swaps it into suggestions. suggestions backs every count, item and row lookup, while members
 * itself is never changed.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norvalia.model.MemberModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggests the members whose firm name, member code or mobile number starts with the typed text;
 * picking one fills in the firm name.
 */
public class FirmAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final int rowLayout;
    private final ArrayList<MemberModel> members;
    /**
     * This starts empty, so nothing is suggested until the first filter pass publishes.
     */
    private ArrayList<MemberModel> suggestions = new ArrayList<>();

    public FirmAutoCompleteAdapter(Context context, int rowLayout, ArrayList<MemberModel> members) {
        this.context = context;
        this.rowLayout = rowLayout;
        this.members = members;
    }

    public MemberModel getMember(int position) {
        return suggestions.get(position);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returning the firm name makes convertResultToString put just the firm name into the
        // field when a suggestion is picked.
        return getMember(position).getFirmName();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A row passed in is reused. The root of the row layout must be a TextView for the cast
        // below.
        if (row == null) row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        MemberModel member = getMember(position);
        ((TextView) row).setText(member.getFirmName() + " (" + member.getMemberCode() + ") " + member.getMobileNumber());
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence typed) {
                ArrayList<MemberModel> found = new ArrayList<>();
                // A null query becomes the empty prefix, which every member matches.
                String prefix = typed == null ? "" : typed.toString().toLowerCase(Locale.ROOT);
                for (MemberModel member : members) {
                    // Firm names and codes match case-insensitively under Locale.ROOT, while the
                    // mobile number is compared as typed. Typing "ab" matches the firm "ABC
                    // Traders" and the code "AB12" alike.
                    if (member.getFirmName().toLowerCase(Locale.ROOT).startsWith(prefix)
                            || member.getMemberCode().toLowerCase(Locale.ROOT).startsWith(prefix)
                            || member.getMobileNumber().startsWith(prefix)) {
                        found.add(member);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence typed, FilterResults results) {
                // The new match list replaces suggestions whole, and the change is then announced
                // to the field.
                suggestions = (ArrayList<MemberModel>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object result) {
                return (CharSequence) result;
            }
        };
    }
}
