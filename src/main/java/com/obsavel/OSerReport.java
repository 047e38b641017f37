/*
 * Displays the offline utility service report as a list bound to the static
 * OfflineReportTask.offlineReports, as that list stands when the screen is created. It extends
 * AppCompatActivity directly rather than BaseActivity. For that reason it applies its own theme,
 * reaches recharge status through a new BasePage, and signs out by sending a local broadcast. Back
 * only finishes, returning to the screen that opened it.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.tasks.OfflineReportTask;
import com.obsavel.util.CrashHandler;

public class OSerReport extends android.support.v7.app.AppCompatActivity {

    com.obsavel.adapter.OfflineReportAdapter offlineReportAdapter;
    ListView transactionListView;

    @Override
    public void onBackPressed() {
        // finish() alone drops back to the previous activity in the stack; OSerRptInput opens this
        // screen with request code 50.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the chosen theme applies
        // to the views inflated afterwards.
        setTheme(BasePage.themeStyle(this));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transactionreport);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(OSerReport.this));
        }

        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.utility_service_report) + "</font>"));

        transactionListView = (ListView) findViewById(R.id.listTrnReport);

        // Rows use offline_report_row and come straight from the static report list, not from an
        // intent extra.
        offlineReportAdapter = new com.obsavel.adapter.OfflineReportAdapter(this, R.layout.offline_report_row, OfflineReportTask.offlineReports);

        transactionListView.setAdapter(offlineReportAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            MenuInflater inflater = getMenuInflater();

            // A NumberFormatException from this block is logged, and true is still returned so
            // menu creation does not fail on it.
            if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
                inflater.inflate(R.menu.menu_rt, menu);
            } else {
                inflater.inflate(R.menu.menu_signout, menu);
            }
        } catch (NumberFormatException ex) {
            com.crash.reporting.CrashReporter.logException(ex);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                // A new BasePage instance supplies showRechargeStatus, because this class does not
                // inherit it.
                new BasePage().showRechargeStatus(this);
                break;
            case R.id.action_signout:
                // Logout is handled by the drawer menu receiver
                Intent intent = new Intent("drawer_menu");
                // The extra carries the localized logout label. sendBroadcast reaches only
                // receivers registered in this process for the drawer_menu action, so with none
                // registered the tap has no effect.
                intent.putExtra("menu_name", getResources().getString(R.string.btn_logout));
                LocalBroadcastManager.getInstance(OSerReport.this).sendBroadcast(intent);
                break;
            default:
                break;
        }
        // Every item is reported as handled, and super is never consulted.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
