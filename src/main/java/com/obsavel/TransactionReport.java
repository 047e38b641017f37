/*
 * Shows a list of transactions taken from the static list TransactionReportTask.transactions,
 * using TransactionReportAdapter with one custom row layout for each entry. It starts no fetch of
 * its own, so the list shows whatever that static list holds when the activity is created. Back
 * closes an open drawer first and otherwise returns to TransactionReportInput. The menu, sign-out
 * and session-timer handling follow the same pattern as the other activities.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.norvalia.tasks.TransactionReportTask;
import com.crash.reporting.CrashReporter;
import com.obsavel.adapter.TransactionReportAdapter;
import com.obsavel.util.CrashHandler;

public class TransactionReport extends BaseActivity {

    ListView reportList;
    TransactionReportAdapter reportAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transactionreport);

        // A CrashHandler is installed only when the current default handler is not one already, so
        // recreating the activity does not replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

        // The title is wrapped in a font tag so that Html.fromHtml renders it in white.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.trnreport) + "</font>"));
        reportList = (ListView) findViewById(R.id.listTrnReport);

        // The adapter reads the shared static list directly, and nothing here reloads it or calls
        // notifyDataSetChanged.
        reportAdapter = new TransactionReportAdapter(TransactionReport.this, R.layout.trnreport_custom_row, TransactionReportTask.transactions);
        reportList.setAdapter(reportAdapter);

    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Back leads to TransactionReportInput rather than HomePage. CLEAR_TOP closes the
            // activities above it if it is already in the task.
            Intent intent = new Intent(this, TransactionReportInput.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            MenuInflater inflater = getMenuInflater();
            // Members at or above the retailer level get menu_rt, and all others get menu_signout.
            if (AppConfig.memberLevel >= AppConfig.retailerLevel)
                inflater.inflate(R.menu.menu_rt, menu);
            else
                inflater.inflate(R.menu.menu_signout, menu);

        } catch (NumberFormatException e) {
            CrashReporter.logException(e);
        }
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

    @Override
    protected void onPause() {
        super.onPause();
        // stopSessionTimer runs after super.onPause.
        stopSessionTimer();
    }

}
