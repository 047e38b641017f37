/*
 * Shows a list of recent recharges from the shared LastRechargeTask.rechargeList through a
 * TransactionReportAdapter, with the button row hidden. The "returnPage" intent extra decides
 * where Back leads.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.obsavel.adapter.TransactionReportAdapter;
import com.norvalia.tasks.LastRechargeTask;
import com.obsavel.util.CrashHandler;

public class LastRecharge extends BaseActivity {

    /**
     * Read from the "returnPage" extra. Only "home" and "report" lead to another screen.
     */
    String returnPage;

    ListView listLastRecharge;
    LinearLayout btnLayout;
    TransactionReportAdapter reportAdapter;

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent intent;
            if (returnPage.equals("home")) {
                intent = new Intent(this, HomePage.class);
            } else if (returnPage.equals("report")) {
                intent = new Intent(this, ReportList.class);
            } else {
                return;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lastrecharge_report);

        // CrashHandler is installed only if it is not already the default handler, so opening this
        // screen again does not replace an existing one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        android.support.v7.app.ActionBar mActionBar = getSupportActionBar();
        assert mActionBar != null;
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        mActionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.ministatement) + "</font>"));

        Intent i = getIntent();
        returnPage = i.getStringExtra("returnPage");

        listLastRecharge = (ListView) findViewById(R.id.listLastRecharge);
        btnLayout = (LinearLayout) findViewById(R.id.btnLayout);
        btnLayout.setVisibility(View.GONE);

        // Rows come from the static LastRechargeTask.rechargeList and not from the intent. This
        // screen does no loading of its own.
        reportAdapter = new TransactionReportAdapter(LastRecharge.this, R.layout.trnreport_custom_row, LastRechargeTask.rechargeList);
        listLastRecharge.setAdapter(reportAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppConfig.memberLevel >= AppConfig.retailerLevel)
            getMenuInflater().inflate(R.menu.menu_rt, menu);
        else
            getMenuInflater().inflate(R.menu.menu_signout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so unmatched items are not passed to the superclass.
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(LastRecharge.this);
                return true;
            case R.id.action_signout:
                logout(LastRecharge.this);
                return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeProgressDialog();
    }
}
