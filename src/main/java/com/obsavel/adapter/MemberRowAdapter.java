/*
 * Shows a list of MemberModel objects, one row each, in the caller's row layout, which must hold
 * the member_firm, member_detail and member_balance text views. The firm name stands alone, code,
 * name and mobile share one line, and the two balances share another.
 */
package com.obsavel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvalia.model.MemberModel;
import com.obsavel.R;

import java.util.List;

/** One child member a row: firm, code, name and mobile, balances. */
public class MemberRowAdapter extends ArrayAdapter<MemberModel> {

    private final int rowLayout;

    public MemberRowAdapter(Context context, int rowLayout, List<MemberModel> rows) {
        super(context, rowLayout, rows);
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused and only its texts are overwritten; a new row is inflated only
        // when none is passed in.
        if (row == null) row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        MemberModel item = getItem(position);
        ((TextView) row.findViewById(R.id.member_firm)).setText(item.getFirmName());
        ((TextView) row.findViewById(R.id.member_detail)).setText(item.getMemberCode() + "  " + item.getMemberName() + "  " + item.getMobileNumber());
        ((TextView) row.findViewById(R.id.member_balance)).setText("Bal " + item.getBalance() + "  DMR " + item.getDmrBalance());
        return row;
    }
}
