/*
 * Lets a member pick a date range, then fetches that range's ledger from a SOAP service and opens
 * MyLedgerReport to list it. The two date pickers write into static day, month and year fields.
 * The submit handler validates those fields, then passes the trimmed view text to loadLedger. When
 * the member has two wallets, a wallet chooser is shown first and its callback, selectWallet,
 * starts the load; otherwise the load starts at once with wallet 1. The parsed rows reach the
 * report screen through LedgerItem's static ledger list, not through the Intent.
 */
package com.obsavel;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.SoapBuilder;
import com.norvalia.model.LedgerItem;
import com.norvalia.model.SessionStore;
import com.obsavel.callback.RetryListener;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLedger extends BaseActivity implements RetryListener {
	private DatePickerDialog fromDatePicker;
	private DatePickerDialog toDatePicker;
	/**
	 * The date parts are static, so every instance shares them; onCreate resets them to today each
	 * time. Months here are 1-based, unlike Calendar and DatePickerDialog.
	 */
	private static int fromYear;
	private static int fromMonth;
	private static int fromDay;
	private static int toYear;
	private static int toMonth;
	private static int toDay;
	Calendar calendar;
	Button submitButton;
	TextView fromDateView,toDateView;
	/**
	 * loadLedger reads fromDateText and toDateText, so it relies on the submit handler having set
	 * them first.
	 */
	String fromDateText;
	Boolean isReady=true;
	String todayText,toDateText;
	
	/**
	 * Builds the GetMemberLedger SOAP body from the current date texts and the given wallet
	 * number, posts it with Volley, and parses the JSON carried inside the SOAP reply. A progress
	 * dialog is shown first and closed on each response and error path.
	 */
	private void loadLedger(int walletSelect) {

		try {
			showProgressDialog(MyLedger.this);
			final String ledgerXml = buildSoapRequest(SoapBuilder.memberLedgerRequest(fromDateText, toDateText, "", walletSelect), "GetMemberLedger");

            StringRequest volleyrequest = new StringRequest(Request.Method.POST, com.norvalia.data.UrlConfig.getBaseUrl() + "service.asmx", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("MyLedger", response);
                    // Once a reply arrives, any other request still queued under the same tag is
                    // cancelled, so only this reply drives the screen.
                    AppController.getInstance().getRequestQueue().cancelAll("MyLedger_Req");
                    try {
                        // The JSON is cut out of the SOAP envelope from the first "{" to the last
                        // "}"; for a body like <x>{"MRRESP":{...}}</x> that keeps
                        // {"MRRESP":{...}}. With no brace, indexOf gives -1 and substring throws,
                        // which lands in the general catch below and shows the apology message.
                        int jsonStart = response.indexOf("{");
                        int lEnd = response.lastIndexOf("}");

                        String jsonstr = response.substring(jsonStart, lEnd + 1);
                        JSONObject obj = new JSONObject(jsonstr);
                        Log.d("jsonObject", "" + obj);

                        JSONObject mObj = obj.getJSONObject("MRRESP");
                        SessionStore.setStatusCode(mObj.getString("STCODE"));
                        // STCODE "0" is treated as success; any other code closes the dialog,
                        // shows STMSG as an error and stays on this screen.
                        if (SessionStore.getStatusCode().equals("0")) {
                            ArrayList<LedgerItem> ledgerList = new ArrayList<LedgerItem>();

                            Object stmsg = mObj.get("STMSG");

                            // STMSG comes as an array for several rows or as a single object for
                            // one row. Any other value is stored as the response message, and an
                            // empty list is still passed on, so the report opens with no rows.
                            if (stmsg instanceof JSONArray) {
                                JSONArray rows = mObj.getJSONArray("STMSG");
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject row = rows.getJSONObject(i);
                                    LedgerItem ledgerItem = new LedgerItem();
                                    ledgerItem.setTransactionDate(row.getString("TRNDATE"));
                                    ledgerItem.setParticulars(row.getString("PARTICULARS"));
                                    ledgerItem.setCreditAmount(row.getString("CRAMT"));
                                    ledgerItem.setDebitAmount(row.getString("DRAMT"));
                                    ledgerItem.setBalance(row.getString("BALANCE"));
                                    ledgerList.add(ledgerItem);
                                }
                            } else if (stmsg instanceof JSONObject) {
                                JSONObject row = mObj.getJSONObject("STMSG");
                                LedgerItem ledgerItem = new LedgerItem();
                                ledgerItem.setTransactionDate(row.getString("TRNDATE"));
                                ledgerItem.setParticulars(row.getString("PARTICULARS"));
                                ledgerItem.setCreditAmount(row.getString("CRAMT"));
                                ledgerItem.setDebitAmount(row.getString("DRAMT"));
                                ledgerItem.setBalance(row.getString("BALANCE"));
                                ledgerList.add(ledgerItem);
                            }
                            else{
                                SessionStore.setResponseMessage(mObj.getString("STMSG"));
                            }
                            // The list is published through the static setter before the report
                            // starts, because MyLedgerReport reads it in its onCreate.
                            LedgerItem.setLedgerList(ledgerList);
                            BasePage.closeProgressDialog();
                            Intent iledger = new Intent(MyLedger.this, MyLedgerReport.class);
                            // Request code 23 marks this launch; MyLedgerReport sets RESULT_OK
                            // when the member backs out of it.
                            startActivityForResult(iledger, 23);
                            overridePendingTransition(R.anim.pull_in_right,
                                    R.anim.push_out_left);
                            }
                            else{
                            BasePage.closeProgressDialog();
                            SessionStore.setResponseMessage(mObj.getString("STMSG"));
                            BasePage.showMessage(MyLedger.this, SessionStore.getResponseMessage(), R.drawable.error);
                        }
                            // Runs after both status branches, but not after an exception, putting
                            // the wallet choice back to 1 for the next request.
                            walletSelection=1;
                    } catch (JSONException e) {
                        BasePage.closeProgressDialog();
                        e.printStackTrace();
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + "Sorry for the inconvenience. \n Please Try Later", R.drawable.error);
                        com.crash.reporting.CrashReporter.logException(e);


                    } catch (Exception e) {
                        BasePage.closeProgressDialog();
                        e.printStackTrace();
                        com.crash.reporting.CrashReporter.logException(e);
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + "Sorry for the inconvenience. \n Please Try Later", R.drawable.error);
                    }


                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("MyLedger", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    BasePage.closeProgressDialog();

                    // Checks go from specific to general. NoConnectionError is a subclass of
                    // Volley's NetworkError, so it must be tested first or the no-internet text
                    // would never appear. TimeoutError, AuthFailureError and ServerError each get
                    // their own text, and anything else gets the generic message.
                    if (error instanceof TimeoutError) {
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + MyLedger.this.getResources().getString(R.string.timeout) + " " + MyLedger.this.getResources().getString(R.string.tryAgain), R.drawable.error);
                    } else if (error instanceof NoConnectionError) {
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + MyLedger.this.getResources().getString(R.string.checkinternet), R.drawable.error);
                    } else if (error instanceof com.android.volley.AuthFailureError) {
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + MyLedger.this.getResources().getString(R.string.networkAuth) + " " + MyLedger.this.getResources().getString(R.string.tryAgain), R.drawable.error);

                    } else if (error instanceof com.android.volley.ServerError) {
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + MyLedger.this.getResources().getString(R.string.serverError) + " " + MyLedger.this.getResources().getString(R.string.tryAgain), R.drawable.error);

                    } else if (error instanceof NetworkError) {
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + MyLedger.this.getResources().getString(R.string.networkError) + " " + MyLedger.this.getResources().getString(R.string.tryAgain), R.drawable.error);

                    } else {
                        BasePage.showMessage(MyLedger.this,
                                "MyLedger  " + MyLedger.this.getResources().getString(R.string.error_occured) + " " + MyLedger.this.getResources().getString(R.string.tryAgain), R.drawable.error);

                    }

                }
            }) {

                @Override
                public byte[] getBody() {
                    // getBytes() with no argument encodes the XML in the platform default charset.
                    return ledgerXml.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    // Declares the body as application/soap+xml, the SOAP 1.2 media type.
                    return "application/soap+xml";
                }

            };


            // Adding request to request queue
            volleyrequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppConfig.requestTimeout,
                    1,
                    1.0f));
            // The tag must match the one passed to cancelAll in onResponse. The retry policy set
            // just above allows one retry with the same timeout, since the backoff multiplier is
            // 1.0.
            AppController.getInstance().addToRequestQueue(volleyrequest, "MyLedger_Req");

		} catch (Exception e) {
			e.printStackTrace();
			com.crash.reporting.CrashReporter.logException(e);

		}
	}

	@Override
	public void selectWallet(int walletSel) {
		// Callback from the wallet chooser; it starts the load with the inherited walletSelection
		// field.
		try {

			loadLedger(walletSelection);

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	@Override
	public void refreshPage() {

	}

	@Override
	public void onBackPressed() {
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myledger);

		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(MyLedger.this));
		}


		final android.support.v7.app.ActionBar bar = getSupportActionBar();

		assert bar != null;
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
		bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" +getResources().getString(R.string.lbl_myledger) + "</font>"));


		// Wallet 1 is the default until the chooser or the reset after a reply changes it.
		walletSelection=1;

		fromDateView = (TextView) findViewById(R.id.setLedgerFromdate);
		toDateView = (TextView) findViewById(R.id.setLedgerTodate);
		submitButton=(Button)findViewById(R.id.btn_ledgerSubmit);
		calendar = Calendar.getInstance();
		fromYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so 1 is added: March gives 2, which is stored as 3, and the
		// text reads day/3/year.
		fromMonth = calendar.get(Calendar.MONTH) + 1;
		fromDay = calendar.get(Calendar.DAY_OF_MONTH);
		toYear=fromYear;
		toMonth=fromMonth;
		toDay=fromDay;

		// Both fields start at today's date as day/month/year without zero padding, so day 5 of
		// month 3 shows as 5/3/ followed by the year.
		todayText=fromDay+"/"+fromMonth+"/"+fromYear;    
		fromDateView.setText(todayText);  
		toDateView.setText(todayText); 
		
		fromDateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The picker opens at the current from-date, turning the stored 1-based month back
				// into the 0-based month DatePickerDialog expects; the chosen month is made
				// 1-based again in onDateSet.
				fromDatePicker = new DatePickerDialog(MyLedger.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						fromDay = dayOfMonth;
						fromMonth = monthOfYear + 1;
						fromYear = year;
						// The trailing space added here is removed by trim() in the submit handler
						// before the text is sent.
						fromDateView.setText(new StringBuilder().append(fromDay).append("/").append(fromMonth).append("/").append(fromYear).append(" "));
					}
				}, fromYear, fromMonth - 1, fromDay);

				fromDatePicker.show();
			}
		});

		toDateView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Same month conversion as the from-date picker, applied to the to-date fields.
				toDatePicker = new DatePickerDialog(MyLedger.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						toDay = dayOfMonth;
						toMonth = monthOfYear + 1;
						toYear = year;
						toDateView.setText(new StringBuilder().append(toDay).append("/").append(toMonth).append("/").append(toYear).append(" "));
					}
				}, toYear, toMonth - 1, toDay);

				toDatePicker.show();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Both fields are prefilled with today, so this check only catches text that is
				// empty.
				if (fromDateView.getText().toString().length()==0||toDateView.getText().toString().length()==0)
				{
					BasePage.showMessage(MyLedger.this,getResources().getString(R.string.plsenterdate), R.drawable.error);
				}
				else{
					fromDateText=fromDateView.getText().toString().trim();
					toDateText=toDateView.getText().toString().trim();
					// validateDateRange, inherited, is given the static numeric parts rather than
					// the text. When it returns false the handler stops, and any message is left
					// to that method.
					if(!validateDateRange(MyLedger.this,fromMonth,fromYear,fromDay,toMonth, toYear,toDay,"validatebothFromToDate"))
					{
						return;
					}
					else{

                        try {
                            // With exactly two wallets, the chooser opens with these two labels
                            // and loading waits for its selectWallet callback; any other count
                            // loads wallet 1 directly.
                            if(SessionStore.getWalletCount()==2){
                                CharSequence[] walletList = {"Regular Wallet", "DMR Wallet"};
                                showWalletSelection(MyLedger.this,walletList);
                            }else{
                                walletSelection=1;
                                loadLedger(walletSelection);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

					}

				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {


		// Members at or above the retailer level get menu_rt; others get only the sign-out menu.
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

		// True is returned for every item, including ones with no action here.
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
