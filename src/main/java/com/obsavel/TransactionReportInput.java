/*
 * Collects a date range, a transaction status and an operator for a transaction report, then
 * requests that report from the server. onCreate builds a status label-to-id map and an operator
 * list to fill the two spinners, and sets both dates to today. It also wires date pickers that
 * write the static day, month and year fields. The report button checks the inputs and passes
 * those static ints to validateDateRange. Only then does it run TransactionReportTask with the
 * chosen ids and the date texts; status code "0" opens TransactionReport, and any other code shows
 * a not-found message.
 */
package com.obsavel;

import android.app.DatePickerDialog;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.adapters.OperatorAdapter;
import com.norvalia.callbacks.TransactionReportCallback;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TransactionReportTask;
import com.obsavel.adapter.PaymentModeAdapter;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class TransactionReportInput extends BaseActivity {
	private DatePickerDialog fromDatePicker;
	private DatePickerDialog toDatePicker;
	Calendar calendar;
	/**
	 * The dates below are static, so the picked dates are shared by every instance of this
	 * screen. onCreate resets them to today.
	 */
	TextView fromDateView;
	TextView toDateView;
	static int fromYear;
	/**
	 * Months are kept 1-based here (1 to 12), while Calendar and DatePickerDialog use 0 to 11, so
	 * every hand-off adds or subtracts one.
	 */
	static int fromMonth;
	static int fromDay;
	static int toYear;
	static int toMonth;
	static int toDay;
	Button reportButton;
	String currentDate;
	Spinner statusSpinner,operatorSpinner;
	HashMap<String,String> statusIdMap;
	/**
	 * These are set only when the report button's checks pass, just before the task is built.
	 */
	String statusId,operatorId,fromDate,toDate;
	ArrayList<OperatorModel> operators;
	@Override
	public void onBackPressed() {
		// With the drawer open, Back only closes the drawer and stays on this screen.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {

			drawerLayout.closeDrawer(Gravity.START);
		} else {

			// Otherwise this screen ends and ReportList is started with CLEAR_TOP, so an existing
			// ReportList in the task is reused and the screens above it are closed.
			finish();
			Intent i = new Intent(TransactionReportInput.this, ReportList.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transactionreportinput);
		// The handler is installed only if the current default is not already a CrashHandler, so
		// reopening screens does not replace it again.
		if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		assert ab != null;
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

		// Action bar text in white
		ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.trnreport) + "</font>"));

		reportButton = (Button)findViewById(R.id.btn_trnreport);
		statusIdMap = new HashMap<>();
		fromDateView = (TextView)findViewById(R.id.setTrnFromdate);
		toDateView = (TextView)findViewById(R.id.setTrnTodate);
		statusSpinner = (Spinner)findViewById(R.id.trn_status);
		operatorSpinner = (Spinner)findViewById(R.id.trn_operator);
		// The two arrays are paired by index, so they must be in the same order, and statusid must
		// be at least as long as status or the loop throws ArrayIndexOutOfBoundsException.
		String[] status = getResources().getStringArray(R.array.statusOption);
		String[] statusid = getResources().getStringArray(R.array.statusID);
		ArrayList<String> statusList = new ArrayList<>(Arrays.asList(status));
		for(int i=0;i<status.length;i++){
			statusIdMap.put(status[i],statusid[i]);
		}

		PaymentModeAdapter statusAdapter = new PaymentModeAdapter(TransactionReportInput.this, R.layout.listview_raw, R.id.desc, statusList);
		statusSpinner.setAdapter(statusAdapter);

		operators = new ArrayList<>();
		// The empty list created above is replaced at once; the adapter's positions must match
		// this list's indices because the report button looks up the operator by spinner position.
		operators = getOperatorList(TransactionReportInput.this);
		OperatorAdapter operatorAdapter = new OperatorAdapter(TransactionReportInput.this,R.layout.listview_raw,operators);
		operatorSpinner.setAdapter(operatorAdapter);

		calendar = Calendar.getInstance();
		fromYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so the third month reads as 2 and is stored as 3.
		fromMonth = calendar.get(Calendar.MONTH)+1;
		fromDay = calendar.get(Calendar.DAY_OF_MONTH);

		toYear = fromYear;
		toMonth = fromMonth;
		toDay = fromDay;
		// Day, month and year are joined without zero padding, so day 5 of the third month shows
		// as 5/3/ followed by the year.
		currentDate = fromDay + "/" + fromMonth + "/" + fromYear;
		fromDateView.setText(currentDate);
		toDateView.setText(currentDate);

		fromDateView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Each tap builds a new picker that opens on the last picked date, or on today's
				// date, converting the stored month back to 0-based.
				fromDatePicker = new DatePickerDialog(TransactionReportInput.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(android.widget.DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								fromDay = dayOfMonth;
								fromMonth = monthOfYear + 1;
								fromYear = year;
								// After a pick, the shown text ends with a space, and that text is
								// what the report button later sends as fromDate.
								fromDateView.setText(fromDay + "/" + fromMonth + "/" + fromYear + " ");
							}
						}, fromYear, fromMonth -1, fromDay);
				fromDatePicker.show();
			}
		});

		toDateView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				toDatePicker = new DatePickerDialog(TransactionReportInput.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(android.widget.DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								toDay = dayOfMonth;
								toMonth = monthOfYear + 1;
								toYear = year;
								toDateView.setText(toDay + "/" + toMonth+ "/" + toYear + " ");
							}
						}, toYear, toMonth - 1, toDay);
				toDatePicker.show();
			}
		});

		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in order and stop at the first failure, which shows a message and
				// moves focus to that field.
				if(fromDateView.getText().toString().length() == 0){
					BasePage.showMessage(TransactionReportInput.this, getResources().getString(R.string.selectdate), R.drawable.error);
					fromDateView.requestFocus();
				}else if(toDateView.getText().toString().length() == 0){
					BasePage.showMessage(TransactionReportInput.this, getResources().getString(R.string.selectdate), R.drawable.error);
					toDateView.requestFocus();
				}else if(statusSpinner.getSelectedItemPosition()<0){
					BasePage.showMessage(TransactionReportInput.this, getResources().getString(R.string.plsselectstatusoption),R.drawable.error);
					statusSpinner.requestFocus();
				}
				else if(operatorSpinner.getSelectedItemPosition()<0){
					BasePage.showMessage(TransactionReportInput.this, getResources().getString(R.string.plsselectoperatoroption), R.drawable.error);
					operatorSpinner.requestFocus();
				}else{
					String status = statusSpinner.getSelectedItem().toString();
					// If two status labels are equal, the map holds only the id of the later one,
					// so both labels resolve to that id.
					statusId = statusIdMap.get(status);
					OperatorModel oprator = operators.get(operatorSpinner.getSelectedItemPosition());
					operatorId = oprator.getOperatorId();
					fromDate = fromDateView.getText().toString();
					toDate = toDateView.getText().toString();
					// The range check uses the static ints rather than the shown text; if it
					// returns false, this handler does nothing more.
					if(validateDateRange(TransactionReportInput.this, fromMonth, fromYear, fromDay, toMonth, toYear, toDay, "validatebothFromToDate")){
						try {
							if(BasePage.isNetworkAvailable(TransactionReportInput.this)){
								// The trailing string constants and the "GetTransactionReport"
								// name are handed to the task unchanged.
								new TransactionReportTask(TransactionReportInput.this,new TransactionReportCallback() {
									@Override
									public void onResult(ArrayList<com.norvalia.model.RechargeItem> transactions) {
										// Success is judged only by the status code in
										// SessionStore; the list passed to onResult is not read
										// here.
										if(SessionStore.getStatusCode().equals("0")){

											Intent i = new Intent(TransactionReportInput.this, TransactionReport.class);
											i.putExtra("tag", getResources().getString(R.string.trnreport));
											startActivity(i);
											overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
											// finish runs after the report screen starts, so this
											// input screen is not left beneath it.
											finish();
										}else{
											BasePage.showMessage(TransactionReportInput.this, getResources().getString(R.string.trnnotfound), R.drawable.error);
										}
									}
								},fromDate,toDate,operatorId,statusId,"TRNNO","TRNDATE","CUSTOMERMOBILE","AMOUNT","STATUSTEXT","SERVICENAME","SERVICEID","SERVICETYPE","OPRID","STATUSMSG")
								.callService("GetTransactionReport");
							}else{
								BasePage.showMessage(TransactionReportInput.this, getResources().getString(R.string.checkinternet), R.drawable.error);
							}
						} catch (Exception er) {
							// Any exception while building or starting the task is printed and
							// logged; the user sees no message.
							er.printStackTrace();
							com.crash.reporting.CrashReporter.logException(er);
						}
					}
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {

			MenuInflater menuInflater = getMenuInflater();
			// Levels are read from AppConfig as they stand; unlike TransactionStatus, this menu
			// does not re-parse them from SessionStore.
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
		// Returning true marks every item as handled, including ones matched by neither case.
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// The session timer is stopped on every pause, not only when the screen closes.
		stopSessionTimer();
	}
}
