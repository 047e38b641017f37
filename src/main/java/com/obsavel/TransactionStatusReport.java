/*
 * Shows the results of a transaction status lookup as a list. onCreate binds
 * TransactionReportAdapter to the static TransactionStatusTask.transactionList, so the rows are
 * whatever that list holds when the screen opens. TransactionStatus starts this screen only after
 * its task reports status code "0". Back returns to TransactionStatus, and the menu depends on the
 * member and retailer levels already held in AppConfig.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.norvalia.tasks.TransactionStatusTask;
import com.obsavel.adapter.TransactionReportAdapter;
import com.obsavel.util.CrashHandler;

public class TransactionStatusReport extends BaseActivity {
	TransactionReportAdapter reportAdapter;
	ListView reportList;
	@Override
	public void onBackPressed() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {

			drawerLayout.closeDrawer(Gravity.START);
		} else {

			// CLEAR_TOP reuses an existing TransactionStatus in the task and closes this screen
			// and any others above it.
			Intent i = new Intent(TransactionStatusReport.this, TransactionStatus.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transactionreport);
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		assert ab != null;
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

		// Action bar text in white
		ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.trnstatus) + "</font>"));

		reportList = (ListView)findViewById(R.id.listTrnReport);
		// The list is bound once at creation with the trnreport_custom_row layout for each row.
		reportAdapter = new TransactionReportAdapter(TransactionStatusReport.this, R.layout.trnreport_custom_row, TransactionStatusTask.transactionList);
		reportList.setAdapter(reportAdapter);
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Members whose level is at or above the retailer level get menu_rt, which holds the
		// recharge-status action; others get only sign-out.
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
			logout(this);
			break;
		case R.id.action_recharge_status:
			showRechargeStatus(this);

			break;
		default:
			break;
		}
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		stopSessionTimer();
	}
}
