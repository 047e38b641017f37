/*
 * Lists top-up requests in an expandable list and responds when a request is updated. onCreate
 * styles the action bar, builds a TopupRequestAdapter over the shared static list
 * TopupRequestListTask.topupRequests, keeps it in a static field and reloads it. refreshAdapter
 * lets other code redraw that list through the same field. onRequestUpdated reads the status code
 * and message that SessionStore holds: status "0" opens a dialog whose OK reloads data, and any
 * other status shows an error message.
 */
package com.obsavel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.interfaces.RequestUpdateListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TopupRequestListTask;
import com.crash.reporting.CrashReporter;
import com.obsavel.adapter.TopupRequestAdapter;

public class TopupRequestList extends BaseActivity implements RequestUpdateListener {

    /**
     * Static so that the static refreshAdapter can reach it without an instance. It holds the
     * adapter of the TopupRequestList created most recently and stays null until the first
     * onCreate runs.
     */
    private static TopupRequestAdapter requestAdapter;// Adapter set for listview

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topuprequestlist);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

        // The title is wrapped in a font tag so that Html.fromHtml renders it in white on the
        // status-bar colored background.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.topuprequestlist) + "</font>"));
        ExpandableListView exp_list = (ExpandableListView) findViewById(R.id.exp_list);

        // The adapter reads the static list directly, so data placed in
        // TopupRequestListTask.topupRequests shows up here once the adapter is notified.
        requestAdapter = new TopupRequestAdapter(this, TopupRequestListTask.topupRequests);

        // Set the Adapter to the ExpandableListView
        exp_list.setAdapter(requestAdapter);
        requestAdapter.reload();
    }

    /**
     * Throws NullPointerException if it is called before any TopupRequestList has run onCreate,
     * because requestAdapter is still null then.
     */
    public static void refreshAdapter() {
        // Refresh the Adapter
        requestAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open start drawer. The null check lets back work
        // when no drawer is set.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            Intent intent = new Intent(this, HomePage.class);
            // With CLEAR_TOP, if HomePage is already in the task, the activities above it are
            // closed instead of another copy being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestUpdated() {
        // equals is called on the status code itself, so SessionStore must hold a non-null code
        // when this callback runs.
        if (SessionStore.getStatusCode().equals("0")) {
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(TopupRequestList.this);
            alertBuilder.setTitle(R.string.app_name);
            alertBuilder.setMessage(SessionStore.getResponseMessage());
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                    new TopupRequestAdapter().reload();
                }
            });
            alertBuilder.show();
        } else {
            BasePage.showMessage(this, SessionStore.getResponseMessage(), R.drawable.error);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            MenuInflater inflater = getMenuInflater();
            // Members at or above the retailer level get menu_rt, and all others get menu_signout.
            // Both sets of item ids are handled in onOptionsItemSelected.
            if (AppConfig.memberLevel >= AppConfig.retailerLevel)
                inflater.inflate(R.menu.menu_rt, menu);
            else
                inflater.inflate(R.menu.menu_signout, menu);

        } catch (NumberFormatException e) {
            CrashReporter.logException(e);
        }
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;

            case R.id.action_signout:
                logout(this);
                break;
        }
        // Returns true for every item, including ids this switch does not match.
        return true;
    }
}
