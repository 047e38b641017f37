/*
 * Collects a date range and an optional member picked from an autocomplete list, requests the
 * voucher report, and opens VoucherReports when it succeeds. onCreate sets both dates to today and
 * wires the two date pickers, the member list and the submit button. Submit checks the numeric
 * dates with validateDateRange. When the session has two wallets it shows the wallet choice;
 * otherwise it fetches with wallet 1 directly. selectWallet also fetches, using walletSelection.
 * Back goes to HomePage or VoucherEntry according to the "activity_name" extra, which is also
 * passed on to the report screen.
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.tasks.VoucherReportTask;
import com.norvalia.model.MemberModel;
import com.norvalia.model.SessionStore;
import com.norvalia.model.VoucherReportModel;
import com.norvalia.listener.VoucherReportListener;
import com.obsavel.util.CrashHandler;
import com.obsavel.callback.RetryListener;
import com.obsavel.adapter.FirmAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class VoucherReportsInput extends BaseActivity implements RetryListener {

    /**
     * The picker callbacks below write to these. Every onCreate assigns them its own screen's
     * views.
     */
    TextView fromDateView;
    TextView toDateView;
    Calendar calendar;
    /**
     * Stays empty until a suggestion is picked, so a report requested without a member sends an
     * empty member code.
     */
    String memberCode = "";
    String dateText;
    Button submitButton;
    Boolean dataLoaded = false;
    String fromDate, toDate, memberName, memberMobile;
    FirmAutoCompleteAdapter suggestionAdapter;
    AutoCompleteTextView memberSearch;
    String activityName = null;
    private DatePickerDialog fromDatePicker;
    private DatePickerDialog toDatePicker;
    /**
     * Static, so these values are shared by every instance of this screen; each onCreate resets
     * them to today.
     */
    private static int fromYear, fromMonth, fromDay, toYear, toMonth, toDay;
    ArrayList<MemberModel> suggestions = null;

    /**
     * Sends fromDate and toDate as the text shown in the views, in d/M/yyyy form without zero
     * padding. After a picker is used, that text also carries a trailing space.
     */
    private void fetchVoucherReport(final VoucherReportsInput activity, int wallet) {
        if (isNetworkAvailable(activity)) {
            new VoucherReportTask(activity,fromDate, toDate, new VoucherReportListener() {
                @Override
                public void onReportReceived(ArrayList<VoucherReportModel> voucherReportModels)
                {
                    // Success is judged only by the status code stored in SessionStore; this
                    // screen finishes and the report screen takes over.
                    if (SessionStore.getStatusCode().equals("0")) {
                        Intent intent = new Intent(activity, com.obsavel.VoucherReports.class);
                        intent.putExtra("activity_name", activityName);
                        startActivity(intent);
                        VoucherReportsInput.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        finish();
                    } else {
                        BasePage.showMessage(activity, SessionStore.getResponseMessage(), R.drawable.error);
                    }

                    // Reset after every reply, success or not, so the next submit starts from
                    // wallet 1.
                    walletSelection = 1;
                }
            },memberCode,wallet,"VOUCHERNO","MEMBERCODE","FIRMNAME","VOUCHERDATE","REFNO","AMOUNT","REMARKS").sendRequest("GetVoucherReport");
        } else {
            BasePage.showMessage(activity, getResources().getString(R.string.checkinternet), R.drawable.error);
        }
    }

    @Override
    public void refreshPage() {
    }

    @Override
    public void selectWallet(int wallet) {
        try {

            // Fetches with the walletSelection field, not the wallet argument.
            fetchVoucherReport(VoucherReportsInput.this,walletSelection);

        } catch (Exception ex) {



            ex.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {

        // An open drawer closes first; only a second back press leaves the screen.
        if(drawerLayout !=null && drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else if (activityName.equals("Homepage")) {
            finish();
            Intent intent = new Intent(VoucherReportsInput.this, HomePage.class);
            // CLEAR_TOP reuses an existing HomePage in the task and removes the activities above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (activityName.equals("VoucherEntry")) {
            finish();
            Intent intent = new Intent(VoucherReportsInput.this, VoucherEntry.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memberledger);

        // Installs a CrashHandler only when the current default handler is of another type, so
        // recreating this screen does not replace it again.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        // Getting the Action Bar from Activity Class
        android.support.v7.app.ActionBar mActionBar = getSupportActionBar();
        assert mActionBar != null;
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The font tag renders the title text in white over the status-bar colour set above.
        mActionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.txt_vouchersummary) + "</font>"));
        walletSelection = 1;

        suggestions = new ArrayList<>();
        activityName = getIntent().getStringExtra("activity_name");
        fromDateView = (TextView) findViewById(R.id.setLedgerFromdate);
        toDateView = (TextView) findViewById(R.id.setLedgerTodate);
        submitButton = (Button) findViewById(R.id.btn);
        calendar = Calendar.getInstance();
        fromYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to store months as 1 to 12; the pickers
        // subtract it again when they open.
        fromMonth = calendar.get(Calendar.MONTH) + 1;
        fromDay = calendar.get(Calendar.DAY_OF_MONTH);

        toYear = fromYear;
        toMonth = fromMonth;
        toDay = fromDay;
        // The first display has no trailing space, unlike the text the pickers write.
        dateText = fromDay + "/" + fromMonth + "/" + fromYear;

        fromDateView.setText(dateText);
        toDateView.setText(dateText);

        memberSearch = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        // The member list is loaded once with an empty filter. When it is null no adapter is set,
        // and the click listener below is never triggered.
        suggestions = getMemberList(VoucherReportsInput.this, "");
        if (suggestions != null) {
            suggestionAdapter = new FirmAutoCompleteAdapter
                    (VoucherReportsInput.this, R.layout.autocompletetextview_layout, suggestions);
            // Suggestions appear only after three characters are typed.
            memberSearch.setThreshold(3);
            memberSearch.setAdapter(suggestionAdapter);
        }


        memberSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A pick fills memberName, memberMobile and memberCode; fetchVoucherReport sends
                // only memberCode.
                if (suggestionAdapter.getCount() > 0) {
                    hideKeyboard(VoucherReportsInput.this);
                    MemberModel member = suggestionAdapter.getMember(position);
                    memberName = member.getMemberName();
                    memberMobile = member.getMobileNumber();
                    memberCode = member.getMemberCode();


                }
            }
        });


        fromDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click and opens at the last chosen from-date.
                fromDatePicker = new DatePickerDialog(VoucherReportsInput.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker dp, int year,
                                          int monthOfYear, int dayOfMonth) {
                        fromDay = dayOfMonth;
                        // The picker's month is zero-based, so it is shifted to 1 to 12 before it
                        // is stored and shown.
                        fromMonth = monthOfYear + 1;
                        fromYear = year;
                        fromDateView.setText(new StringBuilder().append(fromDay)
                                .append("/").append(fromMonth).append("/")
                                .append(fromYear).append(" "));
                    }
                }, fromYear, fromMonth - 1, fromDay);
                fromDatePicker.show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDatePicker = new DatePickerDialog(VoucherReportsInput.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker dp, int year,
                                          int monthOfYear, int dayOfMonth) {
                        toDay = dayOfMonth;
                        toMonth = monthOfYear + 1;
                        toYear = year;
                        toDateView.setText(new StringBuilder().append(toDay)
                                .append("/").append(toMonth).append("/")
                                .append(toYear).append(" "));
                    }
                }, toYear, toMonth - 1, toDay);
                toDatePicker.show();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only empty text is rejected here. Order and range checks happen in validateDateRange
                // on the numeric fields.
                if (fromDateView.getText().toString().length() == 0 || toDateView.getText().toString().length() == 0) {
                    BasePage.showMessage(VoucherReportsInput.this, getResources().getString(R.string.plsenterdate), R.drawable.error);
                    return;
                } else {
                    // The request sends the views' text, while the range check below uses the
                    // numeric fields set by onCreate and the pickers.
                    fromDate = fromDateView.getText().toString();
                    toDate = toDateView.getText().toString();
                    if (validateDateRange(VoucherReportsInput.this, fromMonth, fromYear, fromDay, toMonth, toYear, toDay, "validatebothFromToDate")) {
                        try {
                            // With exactly two wallets the user chooses; any other count goes
                            // straight to wallet 1.
                            if (SessionStore.getWalletCount() == 2) {
                                CharSequence[] cs = {"Regular Wallet", "DMR Wallet"};
                                showWalletSelection(VoucherReportsInput.this, cs);
                            } else {
                                walletSelection = 1;
                                fetchVoucherReport(VoucherReportsInput.this,walletSelection);
                            }
                        } catch (Exception ex) {

                            // An exception here only installs a new CrashHandler; the user sees no
                            // message.
                            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(VoucherReportsInput.this));
                        }

                    }

                }
            }
        });


    }


    /**
     * Handle your menu item
     *
     * @param menu the menu that will hold the items
     * @return if the menu is handled by you or not
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Members at or above retailerLevel get menu_rt; lower levels get the sign-out menu only.
        if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_rt, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_signout, menu);
        }
        return true;
    }

    /**
     * Handle your menu item's selections here
     *
     * @param item the menu item that is selected
     * @return if this selection is handled by you or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_signout:
                logout(this);
                break;
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;
        }
        // Returns true for every item, including ids not matched above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any open progress dialog when the screen leaves the foreground, such as while a
        // request is still running.
        closeProgressDialog();
    }


}
