/*
 * Shows the voucher summary list and returns to the report input screen on back. The list adapter
 * is bound to VoucherReportTask.voucherReports, a static list. The screen shows whatever that list
 * holds at creation. The activity_name extra is received on open and sent back unchanged, so the
 * input screen keeps knowing which screen started the flow.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.VersionInfo;
import com.norvalia.tasks.VoucherReportTask;
import com.obsavel.adapter.VoucherAdapter;
import com.obsavel.util.CrashHandler;

public class VoucherReports extends BaseActivity {

    String activityName = null;
    ListView voucherList;
    VoucherAdapter voucherAdapter;

    @Override
    public void onBackPressed() {

        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {

            drawerLayout.closeDrawer(Gravity.START);

        } else {

            // CLEAR_TOP returns to an existing VoucherReportsInput in the task. The activity_name
            // extra is passed back, or null if none was received.
            Intent backIntent = new Intent(VoucherReports.this, VoucherReportsInput.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backIntent.putExtra("activity_name", activityName);
            startActivity(backIntent);
            finish();

        }

    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucherreports);

        // Installs CrashHandler only when the default handler is not already one, so repeated
        // visits do not replace it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {

            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(VoucherReports.this));

        }

        android.support.v7.app.ActionBar abar = getSupportActionBar();

        assert abar != null;
        abar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        (abar).setTitle(Html.fromHtml("<font color='#FFFFFF'>" +
                getResources().getString(R.string.txt_vouchersummary) + "</font>"));

        // May be null when the extra is absent. It is only stored and passed on in onBackPressed.
        activityName = getIntent().getStringExtra("activity_name");

        voucherList = (ListView) findViewById(R.id.listVoucher);
        // The adapter takes the static list from VoucherReportTask, so the rows come from the last
        // report fetch that filled it.
        voucherAdapter = new VoucherAdapter(this, R.layout.voucher_custom_row, VoucherReportTask.voucherReports);
        voucherList.setAdapter(voucherAdapter);

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // API check as on the entry screen: menu_rt at or above validAPI, otherwise the sign-out
        // menu only.
        if (VersionInfo.currentAPIVersion >= VersionInfo.validAPI) {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_rt, menu);

        } else {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_signout, menu);

        }

        return true;

    }

    /**
     * Handles recharge status and sign-out. Every item, handled or not, returns true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(VoucherReports.this);
                break;

            case R.id.action_signout:
                logout(VoucherReports.this);
                break;

            default:
                break;
        }
        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the session timer each time this screen is paused.
        stopSessionTimer();
    }

}
