/*
 * Shows a member's outstanding amounts: a total in a text view and a list built from
 * OutstandingData's static fields, read as they stand when the screen is created. Back navigation
 * returns to ReportList, and the options menu and session timer follow the same pattern as the
 * other member screens.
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
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.tasks.OutstandingData;
import com.obsavel.adapter.OutstandingAdapter;
import com.obsavel.util.CrashHandler;

public class MemberOutstanding extends BaseActivity {
    ListView outstandingList;
    TextView totalOutstandingText;
    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it. Otherwise this screen finishes and ReportList
        // is brought forward, and FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above an
        // existing ReportList instead of adding another copy.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent ii = new Intent(this, ReportList.class);
            ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ii);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memberoutstanding);


        // The instanceof check installs CrashHandler only when it is not already the default
        // handler, so reopening screens does not replace one that is in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(MemberOutstanding.this));
        }


        final android.support.v7.app.ActionBar bar = getSupportActionBar();

        assert bar != null;
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.moutstanding) + "</font>"));

        totalOutstandingText = (TextView) findViewById(R.id.txt_ttloutstanding);
        totalOutstandingText.setText(OutstandingData.totalOutstanding);

        outstandingList = (ListView) findViewById(R.id.listMoutstanding);
        // If building the adapter throws, the error is printed and reported, and the list stays
        // without an adapter while the total above is still shown.
        try {
            OutstandingAdapter adapter = new OutstandingAdapter(this, R.layout.moutstanding_custom_layout, OutstandingData.outstandingList);
            outstandingList.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Members at or above the retailer level get menu_rt; everyone else gets only the sign-out
        // menu. Both paths return true so the menu is shown.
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

        // Only the recharge-status and sign-out items have actions; any other item is consumed
        // too, because true is returned for all of them.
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
        // Stops the inherited session timer whenever the screen leaves the foreground.
        stopSessionTimer();
    }
}
