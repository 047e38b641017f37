/*
 * Collects a firm and a date range and requests that firm's member ledger under the name
 * GetMemberLedger. Firm suggestions come from getMemberList, and picking one fills the firm
 * fields. The date pickers keep day, month and year in static ints that onCreate resets to today.
 * On submit the firm, dates and range are checked, then the wallet is settled: with two wallets a
 * dialog is shown and the request is sent later from selectWallet, otherwise wallet 1 is used at
 * once. Status code "0" opens MemberLedgerReport, and walletSelection goes back to 1 after every
 * response.
 */
package com.obsavel;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.listeners.LedgerListener;
import com.norvalia.model.MemberModel;
import com.norvalia.model.LedgerItem;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.LedgerRequest;
import com.obsavel.adapter.FirmAutoCompleteAdapter;
import com.obsavel.callback.RetryListener;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;
import java.util.Calendar;

public class MemberLedger extends BaseActivity implements RetryListener {

    /**
     * firmId and firmCode are filled when a suggestion is picked, but only firmName goes into the
     * request.
     */
    String fromDate, toDate,todayText, firmId, firmCode;
    Button submitButton;
    Calendar calendar;
    /**
     * Being static, these views are shared by all instances of this class, and each onCreate
     * rebinds them to the newest screen.
     */
    static TextView fromDateView, toDateView;

    /**
     * Months are kept 1-based, one above the 0-based values used by Calendar and DatePickerDialog.
     */
    private static int fromYear, fromMonth, fromDay, toYear, toMonth, toDay;
    private DatePickerDialog fromDatePicker, toDatePicker;
    AutoCompleteTextView firmAutoComplete;

    Boolean flagEnabled = false;
    ArrayList<MemberModel> firmList = null;
    FirmAutoCompleteAdapter firmAdapter;
    /**
     * Stays empty until a suggestion is picked; submit refuses to send while it is empty.
     */
    String firmName = "";


    @Override
    public void onBackPressed() {
        // Close the drawer if it is open, otherwise go back to the report list
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else {
            // finish runs first; FLAG_ACTIVITY_CLEAR_TOP closes anything stacked above an existing
            // ReportList.
            finish();
            Intent intent = new Intent(this, ReportList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memberledger);

        // The crash handler is installed only if the current default is not already one, so
        // recreating the screen adds no second handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_memberledger) + "</font>"));
        // walletSelection starts at 1, so a single-wallet user always gets wallet 1.
        walletSelection = 1;
        // This empty list is replaced by getMemberList below, whose result is checked for null
        // before use.
        firmList = new ArrayList<MemberModel>();


        fromDateView = (TextView) findViewById(R.id.setLedgerFromdate);
        toDateView = (TextView) findViewById(R.id.setLedgerTodate);
        submitButton = (Button) findViewById(R.id.btn);
        calendar = Calendar.getInstance();
        fromYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so +1 gives the shown month; both ends start at today.
        fromMonth = calendar.get(Calendar.MONTH) + 1;
        fromDay = calendar.get(Calendar.DAY_OF_MONTH);
        toYear = fromYear;
        toMonth = fromMonth;
        toDay = fromDay;

        todayText = (fromDay) + "/" +(fromMonth) + "/" + (fromYear);
        fromDateView.setText(todayText);
        toDateView.setText(todayText);

        fromDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fromDatePicker = new DatePickerDialog(MemberLedger.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int yearSelected, int monthOfYear, int dayOfMonth) {
                        // Picking day 20 in month index 11 stores fromDay 20 and fromMonth 12, so
                        // the label reads "20/12/" plus the year and a trailing space.
                        fromDay=dayOfMonth;
                        fromMonth=monthOfYear;
                        fromMonth++;
                        fromYear=yearSelected;
                        fromDateView.setText(new StringBuilder().append(fromDay)
                                .append("/").append((fromMonth)).append("/").append(fromYear).append(" "));
                    }
                }, fromYear, fromMonth - 1, fromDay);
                fromDatePicker.show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toDatePicker = new DatePickerDialog(MemberLedger.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int yearSelected, int monthOfYear, int dayOfMonth) {
                        // Mirrors the from picker but writes only the to fields, so either end can
                        // be changed alone.
                        toDay=dayOfMonth;
                        toMonth=monthOfYear;
                        toMonth++;
                        toYear=yearSelected;
                        toDateView.setText(new StringBuilder().append(toDay)
                                .append("/").append((toMonth)).append("/").append(toYear).append(" "));
                    }
                }, toYear, toMonth - 1, toDay);
                toDatePicker.show();
            }
        });
        firmAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        firmAutoComplete.requestFocus();
        firmList = getMemberList(MemberLedger.this,"");
        // Without a list no adapter is attached, so no suggestions appear and firmName cannot be
        // filled from this field.
        if(firmList != null) {
            firmAdapter = new FirmAutoCompleteAdapter(MemberLedger.this, R.layout.autocompletetextview_layout, firmList);

            // Suggestions appear only after three characters have been typed.
            firmAutoComplete.setThreshold(3);
            firmAutoComplete.setAdapter(firmAdapter);
        }

        firmAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // The picked row is read back from the adapter by position. firmName is set only
                // here and is never cleared when the text is edited later, so it keeps the last
                // picked firm.
                if (firmAdapter.getCount() > 0) {

                    hideKeyboard(MemberLedger.this);
                    MemberModel selectedFirm = firmAdapter.getMember(pos);
                    firmId = selectedFirm.getMemberId();
                    firmCode = selectedFirm.getMemberCode();
                    firmName = selectedFirm.getFirmName();
                }

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: firm text, from date, to date, then a picked firm name.
                // Each failure shows a message and returns without sending.
                if (firmAutoComplete.getText().toString().length() == 0) {
                    BasePage.showMessage(MemberLedger.this, getResources().getString(R.string.plsenterfirm), R.drawable.error);
                    firmAutoComplete.requestFocus();
                    return;

                } else {

                    if (fromDateView.getText().toString().length() == 0) {
                        BasePage.showMessage(MemberLedger.this, getResources().getString(R.string.plsenterdate), R.drawable.error);
                        return;
                    } else if (toDateView.getText().toString().length() == 0) {
                        BasePage.showMessage(MemberLedger.this, getResources().getString(R.string.plsenterdate), R.drawable.error);
                        return;
                    } else {
                        // Text typed without picking a suggestion leaves firmName empty, and that
                        // is caught here.
                        if(firmName.isEmpty())
                        {
                            BasePage.showMessage(MemberLedger.this, "Firm name is not Valid", R.drawable.error);
                            firmAutoComplete.requestFocus();
                            return;
                        }
                        fromDate = fromDateView.getText().toString();
                        toDate = toDateView.getText().toString();

                        // The range check reads the static ints, not the labels; only a true
                        // result goes on to pick a wallet and send.
                        if (validateDateRange(MemberLedger.this, fromMonth, fromYear, fromDay, toMonth, toYear, toDay, "validatebothFromToDate") == true) {

                            try{
                                // With two wallets the user picks one first; the choice comes back through selectWallet
                                if(SessionStore.getWalletCount() == 2) {
                                    CharSequence[] items = {"Regular Wallet","DMR Wallet"};
                                    showWalletSelection(MemberLedger.this,items);
                                }
                                else {
                                    // With any wallet count other than 2, the choice is reset to 1
                                    // and the request goes out immediately.
                                    walletSelection = 1;
                                    loadLedger(MemberLedger.this, walletSelection);
                                }

                            }catch (Exception e)
                            {
                                // Exceptions from the wallet dialog or the request are only
                                // printed.
                                e.printStackTrace();
                            }
                        }


                    }
                }

            }
        });


    }
    private void loadLedger(final MemberLedger ledger,int wId)
    {
        // Sends the ledger request for firmName and wallet wId when online; otherwise it shows the
        // no-internet message and sends nothing.
        if(isNetworkAvailable(MemberLedger.this))
        {
                LedgerRequest rptledger = new LedgerRequest(MemberLedger.this, fromDate, toDate,new LedgerListener()
            {
                @Override
                public void onLedgerReceived(ArrayList<LedgerItem> stmt) {

                    // Success is judged from SessionStore's status code; on "0" the report opens
                    // and this screen finishes, and any other code shows the server's message.
                    if (SessionStore.getStatusCode().equals("0")) {
                        walletSelection = 1;
                        Intent intreport = new Intent(MemberLedger.this, MemberLedgerReport.class);
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        startActivity(intreport);
                        finish();
                    } else {
                        BasePage.showMessage(MemberLedger.this, SessionStore.getResponseMessage(), R.drawable.error);
                    }
                    // Reset after both success and error, so the next submit starts from wallet 1
                    // unless the dialog chooses again.
                    walletSelection = 1;
                }
            }, firmName, wId, "TRNDATE", "PARTICULARS", "CRAMT", "DRAMT", "BALANCE");
            rptledger.send("GetMemberLedger");
        }
        else
        {
            BasePage.showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
        }
    }

    /**
     * Required by RetryListener; this screen reloads nothing here.
     */
    @Override
    public void refreshPage() {

    }

    @Override
    public void selectWallet(int wID) {
        // Reached after the wallet dialog; errors while sending are printed and the screen stays
        // open.
        try {
            // the wallet chosen in the dialog is held in walletSelection
            loadLedger(MemberLedger.this, walletSelection);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Retailer-level and higher members get the retailer menu; others get only sign-out.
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
                logout(MemberLedger.this);
                break;

            case R.id.action_recharge_status:
                showRechargeStatus(MemberLedger.this);

                break;

        }
        // Returns true for every item, matched or not.
        return true;
    }
    @Override
    protected void onPause() {

        super.onPause();
        // Leaving the foreground stops the session timer.
        stopSessionTimer();
    }
}
