/*
 * Shows a menu of report screens that depends on the member's level and sends a tap on each entry
 * to the matching report activity. onCreate refreshes AppConfig's member and retailer levels from
 * SessionStore and compares them to choose one of several ReportItem arrays. It binds that array
 * to the list through OptionListAdapter and installs a click listener that dispatches on the
 * tapped row's title text. Most entries open their screen directly and finish this activity, while
 * mini statement and member outstanding first run a task and navigate only when SessionStore
 * reports status code "0". The discount matrix is opened for a result that onActivityResult
 * handles, and the options menu uses the same level comparison as the list.
 */
package com.obsavel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.model.RechargeItem;
import com.norvalia.model.MemberModel;
import com.norvalia.model.OutstandingItem;
import com.norvalia.model.SessionStore;
import com.norvalia.listeners.RechargeListListener;
import com.norvalia.listeners.MemberOutstandingListener;
import com.norvalia.tasks.LastRechargeTask;
import com.norvalia.tasks.MemberOutstandingTask;
import com.obsavel.adapter.OptionListAdapter;
import com.obsavel.util.CrashHandler;
import com.obsavel.callback.RetryListener;
import com.obsavel.model.ReportItem;

import java.util.ArrayList;

public class ReportList extends BaseActivity implements RetryListener {
	/**
	 * Entries backing the list; onCreate assigns the whole array once, choosing it by level,
	 * before the adapter is built from it.
	 */
	ReportItem[] reportItems;
	ListView reportListView;
	/**
	 * Shared by every navigation path; each handler overwrites it just before starting the next
	 * screen.
	 */
	Intent nextIntent;
	/**
	 * Starts empty in onCreate and is replaced by getMemberList's result when the member list
	 * entry is tapped; only its size decides whether MemberList opens.
	 */
	ArrayList<MemberModel> memberList;

	@Override
	public void refreshPage() {
	}

	/**
	 * Forwards the wallet type to loadMemberOutstanding; an exception is printed and sent to the
	 * crash reporter instead of propagating to the caller.
	 */
	@Override
	public void selectWallet(int walletType) {
		try
		{
			loadMemberOutstanding(this, walletType);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			com.crash.reporting.CrashReporter.logException(ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 20 is the one used when DiscountMatrix is opened; a cancelled result shows
		// the response message last stored in SessionStore, and any other result or request code
		// is ignored.
		if (requestCode == 20) {
			if (resultCode == RESULT_CANCELED) {
				BasePage.showMessage(this,
						SessionStore.getResponseMessage(),
						R.drawable.error);
			}

		}
	}
    /**
     * Checks connectivity first, then builds a MemberOutstandingTask with the wallet type and the
     * column names listed below; the screen changes only later, inside the listener, once the task
     * reports back.
     */
    private void loadMemberOutstanding(final ReportList activity, int walletType) {
		if (isNetworkAvailable(activity)) {
			MemberOutstandingTask taskGetMemberOutstanding = new MemberOutstandingTask( activity,
					new MemberOutstandingListener() {
						@Override
						public void onResult(ArrayList<OutstandingItem> result) {
							// Success is judged by SessionStore's status code: "0" opens
							// MemberOutstanding with a slide animation and finishes this activity,
							// and any other code shows the stored response message and keeps the
							// user here.
							if (SessionStore.getStatusCode().equals("0")) {
								nextIntent = new Intent(activity,
										MemberOutstanding.class);
								startActivity(nextIntent);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
								ReportList.this.finish();
							} else {
								BasePage.showMessage(activity,
										SessionStore.getResponseMessage(),
										R.drawable.error);
							}
						}
					}, "", walletType, "MEMBERID", "MEMBERCODE", "FIRMNAME",
					"REFILL", "RECEIVED", "DEBIT", "OUTSTANDING");
			// Starts the task with "GetMemberOutstanding" as its argument; nothing after this line
			// waits for the result.
			taskGetMemberOutstanding.execute("GetMemberOutstanding");
		} else {
			// Without a network no task is created, and only the checkinternet message is shown.
			BasePage.showMessage(activity,
					getResources().getString(R.string.checkinternet),
					R.drawable.error);
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open navigation drawer is closed first, so the back key leaves the screen only when
		// the drawer is already shut.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		}else{
		// Leaving finishes this activity and returns to HomePage with FLAG_ACTIVITY_CLEAR_TOP, so
		// an existing HomePage instance higher in the back stack is reused and the activities
		// above it are cleared.
		this.finish();
		Intent intent = new Intent(this, HomePage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportlist);
		
        // The handler is installed only when the current default is not already a CrashHandler, so
        // creating this screen again does not replace one that is already in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                    ReportList.this));
        }
		
		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.statusBarColor));
        actionBar.setBackgroundDrawable(colorDrawable);
		// The title text is wrapped in an HTML font tag and passed through Html.fromHtml so it is
		// drawn in white on the status-bar coloured background.
		actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>"+getResources().getString(R.string.txt_reports)+"</font>"));

		reportListView = (ListView) findViewById(R.id.list_report);
		
		memberList = new ArrayList<MemberModel>();
		
		String lbl_ledgerTitle = getResources().getString(R.string.lbl_myledger);
		String lbl_memberLedgerTitle = getResources().getString(R.string.lbl_memberledger);
		String lbl_toprech = getResources().getString(R.string.topuprcv);
		String lbl_topuplist = getResources().getString(R.string.topuplist);
		String lbl_mmember = getResources().getString(R.string.lbl_memberlst);
		String lbl_trnreport = getResources().getString(R.string.trnreport);
		String lbl_ministmt = getResources().getString(R.string.ministatement);
		String lbl_mout = getResources().getString(R.string.moutstanding);
		String lbl_discount_matrix = getResources().getString(R.string.discount_matrix);
        String lbl_ser_report = getResources().getString(R.string.offlineservices);
        String lbl_ord_status = getResources().getString(R.string.prod_ord_status);
        String lbl_memdiscledger = getResources().getString(R.string.lbl_memberdiscledger);

		try {
			// Both levels are parsed only when neither is empty; otherwise the previous AppConfig
			// values stay. If the member level parses but the retailer level fails, memberLevel is
			// already updated while retailerLevel keeps its old value.
			if(!SessionStore.getMemberLevel().equalsIgnoreCase("") && !SessionStore.getRetailerLevel().equalsIgnoreCase("")){
				AppConfig.memberLevel = Integer.parseInt(SessionStore.getMemberLevel());
				AppConfig.retailerLevel = Integer.parseInt(SessionStore.getRetailerLevel());
			}
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			com.crash.reporting.CrashReporter.logException(nfe);
		}
		
		// Three tiers follow from the two levels: with retailerLevel 4, a memberLevel of 4 or more
		// takes the first tier, exactly 3 takes the second, and 2 or less takes the third.
		if(AppConfig.memberLevel >= AppConfig.retailerLevel){ // lowest level member
			if("http://www.rechargeportal.example/mRechargeWSA/".contains("www.clientone.example") || "http://www.rechargeportal.example/mRechargeWSA/".contains("www.clienttwo.example")){
		reportItems = new ReportItem[] {
				new ReportItem(R.drawable.trnreport, lbl_trnreport),
		        new ReportItem(R.drawable.ministatement, lbl_ministmt),
				new ReportItem(R.drawable.mlist, lbl_toprech),
				new ReportItem(R.drawable.myledger, lbl_ledgerTitle),
                new ReportItem(R.drawable.offlineservices, lbl_ser_report),
                new ReportItem(R.drawable.ecommerce_report, lbl_ord_status),

		};
			}else if("http://www.rechargeportal.example/mRechargeWSA/".contains("http://www.clientthree.example")){
				reportItems = new ReportItem[] {
						new ReportItem(R.drawable.trnreport, lbl_trnreport),
						new ReportItem(R.drawable.ministatement, lbl_ministmt),
						new ReportItem(R.drawable.mlist, lbl_toprech),
                        new ReportItem(R.drawable.offlineservices, lbl_ser_report),
                        new ReportItem(R.drawable.ecommerce_report, lbl_ord_status),
                        new ReportItem(R.drawable.discount, lbl_discount_matrix),
						new ReportItem(R.drawable.myledger, lbl_memdiscledger)
			};
			}else{
				// The fullest lowest-level list holds transaction report, mini statement, top-up
				// received, own ledger, offline services, order status, discount matrix and member
				// discount ledger; the first variant above leaves out both discount entries, and
				// the second leaves out the own ledger.
				reportItems = new ReportItem[] {
						new ReportItem(R.drawable.trnreport, lbl_trnreport),
						new ReportItem(R.drawable.ministatement, lbl_ministmt),
						new ReportItem(R.drawable.mlist, lbl_toprech),
						new ReportItem(R.drawable.myledger, lbl_ledgerTitle),
                        new ReportItem(R.drawable.offlineservices, lbl_ser_report),
                        new ReportItem(R.drawable.ecommerce_report, lbl_ord_status),
                        new ReportItem(R.drawable.discount, lbl_discount_matrix),
						new ReportItem(R.drawable.myledger, lbl_memdiscledger)
				};
			}
		}else if(AppConfig.memberLevel == AppConfig.retailerLevel-1){ //1 level down from logged in member
			if("http://www.rechargeportal.example/mRechargeWSA/".contains("www.clientone.example")){
				reportItems = new ReportItem[] {
						new ReportItem(R.drawable.myledger, lbl_ledgerTitle),
						new ReportItem(R.drawable.topuprecive, lbl_toprech),
						new ReportItem(R.drawable.myledger, lbl_memberLedgerTitle),
						new ReportItem(R.drawable.mlist, lbl_mmember),
						new ReportItem(R.drawable.moutstanding, lbl_mout),
						new ReportItem(R.drawable.topuprecive, lbl_topuplist)
			};
			}else{
				// Upper tiers list own ledger, top-up received, member ledger, member list, member
				// outstanding and top-up list; this variant adds the discount matrix and member
				// discount ledger entries.
				reportItems = new ReportItem[] {
						new ReportItem(R.drawable.myledger, lbl_ledgerTitle),
						new ReportItem(R.drawable.topuprecive, lbl_toprech),
						new ReportItem(R.drawable.myledger, lbl_memberLedgerTitle),
						new ReportItem(R.drawable.mlist, lbl_mmember),
						new ReportItem(R.drawable.moutstanding, lbl_mout),
						new ReportItem(R.drawable.topuprecive, lbl_topuplist),
                        new ReportItem(R.drawable.discount, lbl_discount_matrix),
                        new ReportItem(R.drawable.myledger, lbl_memdiscledger)
				};
			}
		}else{//more than one level down from logged in member
			if("http://www.rechargeportal.example/mRechargeWSA/".contains("www.clientone.example")){
				reportItems = new ReportItem[] {
						new ReportItem(R.drawable.myledger, lbl_ledgerTitle),
						new ReportItem(R.drawable.topuprecive, lbl_toprech),
						new ReportItem(R.drawable.myledger, lbl_memberLedgerTitle),
						new ReportItem(R.drawable.mlist, lbl_mmember),
						new ReportItem(R.drawable.moutstanding, lbl_mout),
						new ReportItem(R.drawable.topuprecive, lbl_topuplist)
				};
			}else{
				reportItems = new ReportItem[] {
						new ReportItem(R.drawable.myledger, lbl_ledgerTitle),
						new ReportItem(R.drawable.topuprecive, lbl_toprech),
						new ReportItem(R.drawable.myledger, lbl_memberLedgerTitle),
						new ReportItem(R.drawable.mlist, lbl_mmember),
						new ReportItem(R.drawable.moutstanding, lbl_mout),
						new ReportItem(R.drawable.topuprecive, lbl_topuplist),
						new ReportItem(R.drawable.discount, lbl_discount_matrix),
						new ReportItem(R.drawable.myledger, lbl_memdiscledger)
				};
			}
		}
		
		// The adapter renders each ReportItem's icon and label with listview_item_row; the click
		// handler below relies on that row layout.
		OptionListAdapter adapter = new OptionListAdapter(this,
				R.layout.listview_item_row, reportItems);
		reportListView.setAdapter(adapter);

		// ListView Item Click Listener
		reportListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						// ListView Clicked item value
						LinearLayout linearLayout = (LinearLayout) view;
						// The row's root view must be a LinearLayout holding a txtTitle TextView,
						// or this cast or lookup fails when the row is tapped.
						TextView listText = (TextView) linearLayout
								.findViewById(R.id.txtTitle);
						String itemValue = listText.getText().toString();


						// Dispatch compares the displayed label with string resources instead of
						// using the position, so the order of items in the arrays does not matter;
						// the checks are separate ifs, so two resources with equal text would both
						// fire.
						if (itemValue
								.equals(getResources().getString(R.string.lbl_myledger))) { 
							Log.d("in ledger ", itemValue);
							nextIntent = new Intent(ReportList.this, MyLedger.class);
							startActivity(nextIntent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							// Most report entries finish this activity after starting the target,
							// so back navigation from the report does not return to this list.
							ReportList.this.finish();
						}
						if (itemValue
								.equals(getResources().getString(R.string.lbl_memberledger))) {
							nextIntent = new Intent(ReportList.this, MemberLedger.class);
							startActivity(nextIntent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							ReportList.this.finish();
						}
						if (itemValue
								.equals(getResources().getString(R.string.lbl_memberdiscledger))) {
							nextIntent = new Intent(ReportList.this, MemberDiscLedgerReportInput.class);
							startActivity(nextIntent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							ReportList.this.finish();
						}

						if (itemValue
								.equals(getResources().getString(
										R.string.ministatement))) {
							// Mini statement first fetches the last recharges and opens
							// LastRecharge only when SessionStore's status code is "0"; any other
							// code shows the stored response message.
							try {
								if (BasePage.isNetworkAvailable(ReportList.this)) {
									new LastRechargeTask(
											ReportList.this,
											new RechargeListListener() {
												@Override
												public void onListLoaded(ArrayList<RechargeItem> result) {
													if (SessionStore.getStatusCode().equals("0")) {
														nextIntent = new Intent(
																ReportList.this,
																LastRecharge.class);
														// The "report" value lets LastRecharge know the user
														// arrived from this list.
														nextIntent.putExtra("returnPage", "report");
														startActivity(nextIntent);
														overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
														ReportList.this.finish();
													}
													else {
														BasePage.showMessage(
																ReportList.this,
																SessionStore.getResponseMessage(),
																R.drawable.error);
													}
												}
											}, "TRNNO", "SERNAME", "CUSTNO",
											"AMT", "STATUS", "TRNDATE", "OPRID",
											"STATUSMSG", "SERID", "SERTYPE")
											.execute("GetLastRecharge");
								} else {
									BasePage.showMessage(ReportList.this,
											getResources().getString(R.string.checkinternet),
											R.drawable.error);
								}

							} catch (Exception e) {
								e.printStackTrace();
								com.crash.reporting.CrashReporter.logException(e);
								// After a failure the crash handler is installed again without the
								// instanceof check that onCreate uses.
								Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
										ReportList.this));
							}
						}							

						if (itemValue.equals(getResources().getString(
								R.string.trnreport))) {
							nextIntent = new Intent(ReportList.this, TransactionReportInput.class);
							startActivity(nextIntent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							ReportList.this.finish();
						}
						if (itemValue
								.equals(getResources().getString(
										R.string.lbl_memberlst))) {
							// getMemberList is asked for the list with an empty second argument; a
							// null or empty result shows membernotfound and stays here.
							memberList = getMemberList(ReportList.this, "");
							if(memberList != null && memberList.size() > 0){
								nextIntent = new Intent(ReportList.this, MemberList.class);
								startActivity(nextIntent);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
								ReportList.this.finish(); }
							else {
								BasePage.showMessage(ReportList.this,
											getResources().getString(R.string.membernotfound),
											R.drawable.error);
								}

						}
						if (itemValue.equals(getResources().getString(
								R.string.discount_matrix))) {
							nextIntent = new Intent(ReportList.this, DiscountMatrix.class);
							// Opened for result with request code 20 and without finishing, so
							// this activity is still alive to receive the outcome in
							// onActivityResult.
							startActivityForResult(nextIntent, 20);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
						}
						if (itemValue
								.equals(getResources().getString(
										R.string.topuprcv))) {
							nextIntent = new Intent(ReportList.this, TopupReceiveList.class);
							startActivity(nextIntent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							ReportList.this.finish();
						}
						if (itemValue
								.equals(getResources().getString(
										R.string.topuplist))) {
							nextIntent = new Intent(ReportList.this, TopupRequestList.class);
							startActivity(nextIntent);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							ReportList.this.finish();
						}

						if (itemValue
								.equals(getResources().getString(
										R.string.moutstanding))) {
                            try
                            {
                                // With exactly two wallets a choice between the two wallet labels
                                // is offered through showWalletSelection; any other count loads
                                // member outstanding straight away for wallet type 1.
                                if(SessionStore.getWalletCount() == 2)
                                {
                                    CharSequence sequence[] = new CharSequence[]{"Regular Wallet", "DMR Wallet"};

                                    showWalletSelection(ReportList.this, sequence);
                                }
                                else
                                    loadMemberOutstanding(ReportList.this, 1);
                            }
                            catch (Exception ex)
                            {
                                   ex.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(ex);
                            }
						}

						if (itemValue
								.equals(getResources().getString(
										R.string.offlineservices))) {
							try {
								nextIntent = new Intent(ReportList.this, OSerRptInput.class);
								startActivity(nextIntent);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
								ReportList.this.finish();

							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								com.crash.reporting.CrashReporter.logException(e);
								// Only a missing target activity is caught here; it is reported
								// and shows the generic error_occured message while the user stays
								// on this list.
								BasePage.showMessage(ReportList.this,
										getResources().getString(R.string.error_occured),
										R.drawable.error);

							}
						}

                        if (itemValue
                                .equals(getResources().getString(
                                        R.string.prod_ord_status))) {
                            {
								// Order status is handed to the e-commerce module, and this
								// activity is not finished, so back returns here.
								com.ecommerce.modulelib.EcommerceModule.openOrderStatus(ReportList.this);
                            }
                        }
					}
				});
	}


	/**
	 * The same level test as the first list tier picks menu_rt for lowest-level members and
	 * menu_signout for everyone else.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(AppConfig.memberLevel >= AppConfig.retailerLevel)
		getMenuInflater().inflate(R.menu.menu_rt, menu);
		else
		getMenuInflater().inflate(R.menu.menu_signout, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_signout:
			logout(this);
			break;
		case R.id.action_recharge_status:
			showRechargeStatus(this);
			break;
		}
		// Returns true for every item, so selections that match neither case are still treated as
		// handled.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The session timer is stopped whenever this screen leaves the foreground, including when
		// it moves on to a report screen.
		stopSessionTimer();

	}

}
