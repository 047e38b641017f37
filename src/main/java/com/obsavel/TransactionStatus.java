/*
 * Looks up transaction status by either a transaction number or a customer mobile number, but not
 * both. The button checks that exactly one field is filled, then runs TransactionStatusTask. When
 * SessionStore reports status code "0", it opens TransactionStatusReport; otherwise it shows a
 * not-found message. The options menu refreshes the member and retailer levels in AppConfig from
 * SessionStore, which TransactionStatusReport and TransactionReportInput then read without
 * parsing.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.tasks.TransactionStatusTask;
import com.norvalia.model.RechargeItem;
import com.norvalia.model.SessionStore;
import com.norvalia.callbacks.TransactionStatusCallback;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;

public class TransactionStatus extends BaseActivity {
	EditText transactionNoField;
	EditText customerMobileField;
	Button statusButton;
	@Override
	public void onBackPressed() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {

			drawerLayout.closeDrawer(Gravity.START);
		} else {

			// Back, when the drawer is closed, returns to HomePage with CLEAR_TOP, so screens
			// above an existing HomePage are closed.
			Intent i = new Intent(TransactionStatus.this, HomePage.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transactionstatus);
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		assert ab != null;
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

		// Action bar text in white
		ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.trnstatus) + "</font>"));

		transactionNoField = (EditText)findViewById(R.id.trnno);
		customerMobileField = (EditText)findViewById(R.id.trn_custMob);
		statusButton = (Button)findViewById(R.id.btn_trnstatus);

		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String trnno = transactionNoField.getText().toString();
				String customermob = customerMobileField.getText().toString();
				// Exactly one field must hold text: both filled shows plsenterone, neither filled
				// shows plsenteranyone, and only a single filled field reaches the task.
				if(trnno.length()>0 && customermob.length()>0){
					BasePage.showMessage(TransactionStatus.this, getResources().getString(R.string.plsenterone), R.drawable.error);
				}else if(trnno.length()==0 && customermob.length()==0){
					BasePage.showMessage(TransactionStatus.this, getResources().getString(R.string.plsenteranyone), R.drawable.error);
				}else{
					try {
						if(BasePage.isNetworkAvailable(TransactionStatus.this)){
							// Both field texts are passed, so the unused one arrives at the task
							// as an empty string.
							new  TransactionStatusTask(TransactionStatus.this,new TransactionStatusCallback() {
								@Override
								public void onResult(ArrayList<RechargeItem> transactionList) {

									// TransactionStatusReport reads the static
									// TransactionStatusTask.transactionList, so it is opened only
									// on status code "0".
									if(SessionStore.getStatusCode().equals("0")){

										Intent i = new Intent(TransactionStatus.this, TransactionStatusReport.class);
										startActivity(i);
										overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
										finish();
									}else{
										BasePage.showMessage(TransactionStatus.this, getResources().getString(R.string.trnnotfound), R.drawable.error);
									}
								}
							},transactionNoField.getText().toString(),customerMobileField.getText().toString(),"TRNNO","TRNDATE","CUSTOMERMOBILE","AMOUNT","STATUSTEXT","SERVICENAME","SERVICEID","SERVICETYPE","OPRID")
							.callService("GetTransactionStatus");
						}else{
							BasePage.showMessage(TransactionStatus.this, getResources().getString(R.string.checkinternet), R.drawable.error);
						}
					} catch (Exception er) {
						er.printStackTrace();
						com.crash.reporting.CrashReporter.logException(er);
					}
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {

			// If either session value is not a number, the NumberFormatException is logged and no
			// menu is inflated; a bad retailer level still leaves memberLevel already updated.
			AppConfig.memberLevel = Integer.parseInt(SessionStore.getMemberLevel());
			AppConfig.retailerLevel = Integer.parseInt(SessionStore.getRetailerLevel());
			MenuInflater menuInflater = getMenuInflater();
			if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
				menuInflater.inflate(R.menu.menu_rt, menu);
			} else {
				menuInflater.inflate(R.menu.menu_signout, menu);
			}

		} catch (NumberFormatException nfe) {
			com.crash.reporting.CrashReporter.logException(nfe);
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
		// The session timer is stopped on every pause, as on the other transaction screens.
		stopSessionTimer();
	}
}
