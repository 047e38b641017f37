/*
 * Lists the ledger rows that MyLedger stored in LedgerItem's static list, using LedgerAdapter with
 * the ledger_custom_row layout. It is started for a result and returns RESULT_OK when the member
 * backs out. The options menu and session-timer handling match the other member screens.
 */
package com.obsavel;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.norvalia.model.LedgerItem;
import com.obsavel.adapter.LedgerAdapter;
import com.obsavel.util.CrashHandler;

public class MyLedgerReport extends BaseActivity {

    ListView reportList;

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // Unlike the other screens, back here reports RESULT_OK to the caller and uses the
            // default back handling, which finishes this activity and returns to MyLedger.
            setResult(RESULT_OK);
            super.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myledger_report);


        // Installs CrashHandler only if it is not already the default handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(MyLedgerReport.this));
        }


        final android.support.v7.app.ActionBar bar = getSupportActionBar();

        assert bar != null;
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_myledger) + "</font>"));


        reportList = (ListView) findViewById(R.id.listLedger);
        // The list is read once in onCreate, so it shows whatever the last ledger load stored.
        LedgerAdapter adapter = new LedgerAdapter(this, R.layout.ledger_custom_row, LedgerItem.getLedgerList());
        reportList.setAdapter(adapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Members at or above the retailer level get menu_rt; others get the sign-out menu.
        if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_rt, menu);
            return true;
        } else {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_signout, menu);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled items are still reported as consumed.
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;
            case R.id.action_signout:
                logout(this);
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the inherited session timer when the screen leaves the foreground.
        stopSessionTimer();
    }


}
