/*
 * Shows ledger rows in a list by binding LedgerAdapter to the static LedgerRequest.ledgerList; it
 * makes no request of its own. Both ledger input screens start it after a status code of "0", and
 * back always returns to MemberLedger. The menu offers sign-out or recharge status depending on
 * member level, and leaving the screen stops the session timer.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.norvalia.tasks.LedgerRequest;
import com.obsavel.adapter.LedgerAdapter;
import com.obsavel.util.CrashHandler;

public class MemberLedgerReport extends BaseActivity {
ListView reportList;

@Override
public void onBackPressed() {
    // Close the drawer if it is open, otherwise go back to the ledger input screen
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
        drawerLayout.closeDrawer(Gravity.START);
    else {
        // Back goes to MemberLedger even when this report was opened from the discount ledger
        // screen; CLEAR_TOP closes anything stacked above an existing MemberLedger.
        Intent intent = new Intent(this, MemberLedger.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
	
@Override
public void onCreate(Bundle savedInstanceState) 
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.memberledger_report);

    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    ActionBar ab = getSupportActionBar();
    assert ab != null;
    ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
    ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_memberledger) + "</font>"));
		
	 reportList=(ListView)findViewById(R.id.listmLedger);

     // The adapter gets the static list as it stands when this screen is created, so the rows show
     // whatever that shared list holds at this point.
     LedgerAdapter adapter=new LedgerAdapter(this, R.layout.ledger_custom_row, LedgerRequest.ledgerList);
     reportList.setAdapter(adapter);


}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Retailer-level and higher members get the retailer menu; others only sign-out.
    if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
        getMenuInflater().inflate(R.menu.menu_rt, menu);
    } else {
        getMenuInflater().inflate(R.menu.menu_signout, menu);
    }
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.action_signout:
            logout(MemberLedgerReport.this);
            break;

        case R.id.action_recharge_status:
            showRechargeStatus(MemberLedgerReport.this);

            break;

    }
    // Returns true for every item, including ids not handled above.
    return true;
}


@Override
protected void onPause() {

		super.onPause();
	    // Leaving the foreground stops the session timer.
	    stopSessionTimer();
	}

}
