/*
 * Feeds an ExpandableListView of top-up requests from a list and a context held in static fields.
 * Only the two-argument constructor sets these fields, so it must run before any list call or
 * reload. Each request is a group whose one child is the same item: the group row shows firm and
 * amount, and the child row shows the rest. reload asks TopupRequestListTask for fresh data and
 * then has TopupRequestList rebind. A tap on a child passes amount, order id and transfer code to
 * TopupDialog.
 */
package com.obsavel.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.SessionStore;
import com.norvalia.model.TopupRequestItem;
import com.norvalia.tasks.TopupRequestListTask;
import com.obsavel.R;
import com.obsavel.TopupDialog;
import com.obsavel.TopupRequestList;

import java.util.List;

/**
 * The pending top-up requests: one group row a request (firm and amount), its details as the one
 * child row; tapping the child opens TopupDialog to accept or reject it. The context and list are
 * static, so an instance made with no arguments reloads the list of the screen shown last.
 */
public class TopupRequestAdapter extends BaseExpandableListAdapter {

    private static Context context;
    private static List<TopupRequestItem> requests;

    public TopupRequestAdapter() {
    }

    /**
     * Each call overwrites the statics for every instance, including instances made earlier.
     */
    public TopupRequestAdapter(Context context, List<TopupRequestItem> requests) {
        TopupRequestAdapter.context = context;
        TopupRequestAdapter.requests = requests;
    }

    /** Loads the requests again from the back end, then refreshes TopupRequestList. */
    public void reload() {
        // With no network, reload stops after showing the message and the list on screen stays as
        // it was.
        if (!BasePage.isNetworkAvailable(context)) {
            BasePage.showMessage(context, context.getResources().getString(R.string.checkinternet), R.drawable.error);
            return;
        }
        new TopupRequestListTask(context, new TopupResponseListener() {
            @Override
            public void onResponse(String result) {
                // Rebinding comes before the check, so it happens whether or not the load
                // succeeded; any result other than "0" then shows the session's response message
                // as an error.
                TopupRequestList.refreshAdapter();
                if (!result.equals("0")) {
                    BasePage.showMessage(context, SessionStore.getResponseMessage(), R.drawable.error);
                }
            }
        }).execute("GetTopupRequestList");
    }

    @Override
    public int getGroupCount() {
        return requests.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // There is one child per request, and getChild returns the group's own item, so the child
        // row details the same request.
        return 1;
    }

    @Override
    public TopupRequestItem getGroup(int groupPosition) {
        return requests.get(groupPosition);
    }

    @Override
    public TopupRequestItem getChild(int groupPosition, int childPosition) {
        return requests.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they shift when the list changes; hasStableIds says as much by
        // returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(context).inflate(R.layout.topuprequest_group_row, parent, false);
        TopupRequestItem item = getGroup(groupPosition);
        ((TextView) row.findViewById(R.id.req_firm)).setText(item.getFirmName() + " (" + item.getMemberCode() + ")");
        ((TextView) row.findViewById(R.id.req_amount)).setText("Rs " + item.getAmount() + "  " + item.getRequestDate());
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View row, ViewGroup parent) {
        if (row == null) row = LayoutInflater.from(context).inflate(R.layout.topuprequest_child_row, parent, false);
        final TopupRequestItem item = getChild(groupPosition, childPosition);
        ((TextView) row.findViewById(R.id.req_detail)).setText("Order: " + item.getOrderId() + "\nMobile: " + item.getMobileNumber()
                + "\nPayment: " + item.getPaymentMode() + " " + item.getBankName() + " " + item.getAccountNumber()
                + "\nWallet: " + item.getWallet() + "\nRemarks: " + item.getRemarks());
        // The listener is set on every bind, so a recycled row opens the dialog for the request it
        // now shows.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast needs the context given to the constructor to be an Activity.
                new TopupDialog(context, item.getAmount(), item.getOrderId(), item.getTransferCode())
                        .show(((Activity) context).getFragmentManager(), "topup_dialog");
            }
        });
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
