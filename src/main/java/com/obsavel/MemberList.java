/*
 * Lists the members returned by getMemberList in a ListView through MemberRowAdapter, loading them
 * once in onCreate. Back returns to the report list, the menu depends on member level, and leaving
 * the screen stops the session timer.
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
import com.norvalia.model.MemberModel;
import com.obsavel.adapter.MemberRowAdapter;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;

public class MemberList extends BaseActivity {
ListView memberList;

@Override
public void onBackPressed() {

    // Close the drawer if it is open, otherwise go back to the report list
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
        drawerLayout.closeDrawer(Gravity.START);
    else {

        // finish runs first; FLAG_ACTIVITY_CLEAR_TOP closes anything stacked above an existing
        // ReportList rather than adding another copy.
        finish();
        Intent intent = new Intent(this, ReportList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
	
@Override
protected void onCreate(Bundle savedInstanceState) 
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.memberlist);

    // The crash handler is installed only when the current default is not already a CrashHandler.
    if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    ActionBar ab = getSupportActionBar();
    assert ab != null;
    ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
    ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_memberlst) + "</font>"));
	 // Starts empty and is replaced by the result of getMemberList, the same call with an empty
	 // second argument that MemberLedger uses for its firm suggestions.
	 ArrayList<MemberModel> listmember=new ArrayList<MemberModel>();
		
	 memberList=(ListView)findViewById(R.id.listMemberlist);
	
	
	 //getting the complete result

		 try {
			 // Any exception while loading or binding is printed and passed to com.crash.reporting.CrashReporter.logException. The
			 // list then has no adapter and shows nothing.
			 listmember = getMemberList(this, "");
			 // The adapter is created and attached only if loading did not throw.
			 MemberRowAdapter adapter=new MemberRowAdapter(this, R.layout.memberlist_custom_row, listmember);
			 memberList.setAdapter(adapter);
		 }catch (Exception e)
		 {
			 e.printStackTrace();
             com.crash.reporting.CrashReporter.logException(e);
		 }

	 
    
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
            logout(MemberList.this);
            break;

        case R.id.action_recharge_status:
            showRechargeStatus(MemberList.this);

            break;

    }
    // Returns true for every item, matched or not.
    return true;
}

    @Override
	protected void onPause() {

		super.onPause();
	    // The session timer is stopped whenever this screen leaves the foreground.
	    stopSessionTimer();
	}
	
	}
