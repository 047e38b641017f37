/*
 * Runs a voucher-entry screen: the user picks a firm from an autocomplete list, loads that
 * member's balance and outstanding for a wallet, then submits a reference number, amount, date and
 * remarks as a voucher request. Picking a firm clears outstandingLoaded and starts
 * fetchMemberOutstanding, either directly or through selectWallet. A successful reply sets
 * outstandingLoaded and loadedWallet and shows the details panel. Submit only sends the
 * "MemberVoucherEntry" request while outstandingLoaded is true, and it sends loadedWallet as the
 * wallet. The current* and selected* date fields are static and shared with the date picker
 * callback. After a successful submission the form is cleared.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.VersionInfo;
import com.norvalia.model.MemberModel;
import com.norvalia.model.OutstandingItem;
import com.norvalia.model.SessionStore;
import com.norvalia.listeners.MemberOutstandingListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.tasks.MemberOutstandingTask;
import com.norvalia.tasks.TaskRequest;
import com.obsavel.adapter.FirmAutoCompleteAdapter;
import com.obsavel.util.CrashHandler;
import com.obsavel.callback.RetryListener;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as a RetryListener. Its refreshPage callback does nothing here.
 */
public class VoucherEntry extends BaseActivity implements RetryListener {

    AutoCompleteTextView firmInput;
    EditText amountInput, remarksInput, refNoInput;
    Button submitButton;
    /**
     * Starts empty, then is replaced in onCreate by getMemberList. It may end up null, and then no
     * adapter is attached.
     */
    ArrayList<MemberModel> firms = null;
    FirmAutoCompleteAdapter firmAdapter;
    Calendar calendar;
    String dateText;
    /**
     * Parsed from amountText on submit and checked to be above zero. The request itself sends
     * amountText, so "0050" passes the check as 50 but is sent as "0050".
     */
    int amount;
    String amountText = "", refNo = "", remarks = "", voucherDate = "", firmName = "";
    private DatePickerDialog datePicker;
    /**
     * These are static, so every instance of this activity shares them. current* holds the date
     * shown or picked. selected* holds the starting date that validateDateRange compares against.
     */
    static int currentYear, currentMonth, currentDay, selectedYear, selectedMonth,
            selectedDay;
    /**
     * Static as well. The date picker callback and the reset after success both write to this
     * shared view.
     */
    static TextView dateView;
    TextView balanceView, topupNameView, topupCodeView, topupMobileView, topupBalanceView,
            topupOutstandingView, reportsLink;
    LinearLayout topupLayout;
    /**
     * Copied from the picked MemberModel and shown in the name and mobile rows of the outstanding
     * panel.
     */
    String memberId, memberCode;
    /**
     * Gates submit. It is set only by a successful outstanding reply. It is cleared when a new
     * firm is picked and after a successful voucher.
     */
    boolean outstandingLoaded = false;
    /** The wallet of the last successful outstanding request; the voucher is sent for it. */
    int loadedWallet = 1;

    /**
     * Sends "GetMemberOutstanding" for the current firmName and the given wallet. The fixed column
     * names passed after walletType are handed to MemberOutstandingTask as they stand. _context is
     * not read; VoucherEntry.this is used instead.
     */
    private void fetchMemberOutstanding(Context _context, final int walletType) {

        if (isNetworkAvailable(VoucherEntry.this)) {
            MemberOutstandingTask memberOutstandingRequest = new MemberOutstandingTask(VoucherEntry.this,new MemberOutstandingListener() {

                @Override
                public void onResult(ArrayList<OutstandingItem> outstandingList) {

                    // Status "0" is the only case treated as success. Any other status shows the
                    // server message and leaves outstandingLoaded unchanged.
                    if (SessionStore.getStatusCode().equals("0")) {

                        outstandingLoaded = true;
                        // Storing the wallet here ties the later voucher to the wallet whose
                        // figures are on screen. For example, a DMR fetch (walletType 2) makes the
                        // voucher send "2".
                        loadedWallet = walletType;
                        // The label reads the walletSelection field at reply time, not walletType.
                        if (walletSelection == 2) {
                            balanceView.setText("DMR Bal");
                        } else {
                            balanceView.setText(R.string.balance);
                        }
                        topupNameView.setText(memberId);
                        topupMobileView.setText(memberCode);
                        // Only the first row of the result is shown. Balance and outstanding both
                        // come from outstandingList.get(0).
                        topupBalanceView.setText(outstandingList.get(0).getBalance());
                        topupCodeView.setText(firmName);
                        topupOutstandingView.setText(outstandingList.get(0).getOutstanding());
                        topupLayout.setVisibility(View.VISIBLE);

                    } else {
                        BasePage.showMessage(VoucherEntry.this, SessionStore.getResponseMessage(),R.drawable.error);
                    }

                }
            },firmName,walletType,"MEMBERID","MEMBERCODE","FIRMNAME","REFILL","RECEIVED","DEBIT","OUTSTANDING");

            memberOutstandingRequest.execute("GetMemberOutstanding");

        } else {
            // With no network nothing is sent, so outstandingLoaded stays false and submit keeps
            // asking for a wallet.
            BasePage.showMessage(VoucherEntry.this, VoucherEntry.this.getResources()
                    .getString(R.string.checkinternet),R.drawable.error);
        }

    }

    @Override
    public void refreshPage() {

    }

    /**
     * Fetches for the walletSelection field. The WalletType argument is not read, so the caller
     * must set walletSelection before calling.
     */
    @Override
    public void selectWallet(int WalletType) {

        try {
            fetchMemberOutstanding(VoucherEntry.this, walletSelection);
        }catch (Exception ex){

            // A failure is only printed. The panel stays hidden and outstandingLoaded stays false.
            ex.printStackTrace();

        }

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer. Only a second press leaves the screen.
        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {

            drawerLayout.closeDrawer(Gravity.START);

        } else {

            // CLEAR_TOP reuses an existing HomePage in the task instead of stacking a new one, and
            // finish removes this screen.
            Intent backIntent = new Intent(VoucherEntry.this, HomePage.class);
            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backIntent);
            finish();

        }

    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.voucherentry);

        android.support.v7.app.ActionBar abar = getSupportActionBar();

        assert abar != null;
        abar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        (abar).setTitle(Html.fromHtml("<font color='#FFFFFF'>" +
                getResources().getString(R.string.txt_voucher) + "</font>"));

        // Starts on the regular wallet (1). A value of 2 is labelled as the DMR wallet when the
        // balance is shown.
        walletSelection = 1;

        firmInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        refNoInput = (EditText) findViewById(R.id.refno);
        amountInput = (EditText) findViewById(R.id.voucher_amount);
        remarksInput = (EditText) findViewById(R.id.voucher_remarks);
        dateView = (TextView) findViewById(R.id.setVoucherdate);
        submitButton = (Button) findViewById(R.id.voucher_button);
        reportsLink = (TextView) findViewById(R.id.removeVoucher);
        balanceView = (TextView) findViewById(R.id.txt_bal);

        topupLayout = (LinearLayout) findViewById(R.id.topup_layout2);
        // The panel stays hidden until a successful outstanding reply makes it visible.
        topupLayout.setVisibility(View.GONE);

        topupNameView = (TextView) findViewById(R.id.topup_name); // Display Name
        topupOutstandingView = (TextView) findViewById(R.id.topup_outstanding);
        topupMobileView = (TextView) findViewById(R.id.topup_mob);
        topupBalanceView = (TextView) findViewById(R.id.topup_bal);
        topupCodeView = (TextView) findViewById(R.id.topup_mcode);

        firmInput.requestFocus();
        firms = new ArrayList<MemberModel>();
        calendar = Calendar.getInstance();

        currentYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added to store 1 to 12. January gives 0 + 1 = 1.
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // The selected date starts equal to today. It is later passed to validateDateRange alongside
        // the picked date.
        selectedYear = currentYear;
        selectedMonth = currentMonth;
        selectedDay = currentDay;

        // Day/month/year with no padding. For example, 5 March 2024 gives "5/3/2024".
        dateText = selectedDay + "/" + selectedMonth + "/" + selectedYear;
        dateView.setText(dateText);

        // An empty filter string is passed, and the result feeds the autocomplete adapter.
        firms = getMemberList(VoucherEntry.this, "");

        if (firms != null) {
            firmAdapter = new FirmAutoCompleteAdapter(VoucherEntry.this,
                    R.layout.autocompletetextview_layout,
                    firms);

            // Suggestions appear only after three characters have been typed.
            firmInput.setThreshold(3);
            firmInput.setAdapter(firmAdapter);
        }

        reportsLink.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(VoucherEntry.this, VoucherReportsInput.class);
                // Tells VoucherReportsInput that it was opened from this screen. VoucherReports
                // hands the same value back when going back.
                intent.putExtra("activity_name", "VoucherEntry");
                startActivity(intent);

            }

        });

        firmInput
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Reads the picked member from the adapter at the tapped position. Its id,
                        // code and firm name replace the previous selection.
                        if (firmAdapter.getCount() > 0) {

                            hideKeyboard(VoucherEntry.this);

                            MemberModel item = firmAdapter.getMember(position);

                            memberId = item.getMemberId();
                            memberCode = item.getMemberCode();
                            firmName = item.getFirmName();
                            // Cleared before the new fetch, so a voucher cannot be sent with
                            // figures from the previously picked firm.
                            outstandingLoaded = false;

                            try {

                                // With two wallets the user chooses through showWalletSelection.
                                // Otherwise the regular wallet is fetched straight away.
                                if (SessionStore.getWalletCount() == 2) {

                                    CharSequence[] walletList = {"Regular Wallet", "DMR Wallet"};
                                    showWalletSelection(VoucherEntry.this, walletList);

                                } else {
                                    walletSelection = 1;
                                    selectWallet(walletSelection);
                                }

                            } catch (Exception e) {

                                // The exception is not rethrown here. The catch only installs
                                // CrashHandler as the default handler for later uncaught
                                // exceptions.
                                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(VoucherEntry.this));

                            }

                        }

                    }

                });

        dateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens on the date currently stored. The month is converted back to
                // zero-based with -1.
                datePicker = new DatePickerDialog(VoucherEntry.this,

                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datepicker,
                                                  int year, int month, int day) {
                                currentDay = day;
                                // The picker reports a zero-based month. Picking March gives month
                                // 2, so currentMonth becomes 3.
                                currentMonth = month + 1;

                                currentYear = year;
                                // A trailing space is added here. On submit, voucherDate is read
                                // from this view, so the space is sent as part of the date.
                                dateView.setText(currentDay + "/" + currentMonth
                                        + "/" + currentYear + " ");

                            }
                        }, currentYear, currentMonth - 1, currentDay);
                datePicker.show();

            }

        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                amountText = amountInput.getText().toString();
                // amount is parsed only when text is present. Empty text is rejected below before
                // amount is checked, and text that is no whole number counts as zero.
                if (amountText.length() != 0) {
                    try {
                        amount = Integer.parseInt(amountText);
                    } catch (NumberFormatException e) {
                        amount = 0;
                    }
                }

                // After a successful submit this view is set to "", so the next submit stops at
                // the date check until a date is picked again.
                voucherDate = dateView.getText().toString();
                refNo = refNoInput.getText().toString();
                remarks = remarksInput.getText().toString();

                // The checks run in order and show only the first failure. The order is firm text,
                // ref no, amount text, date, remarks, amount above zero, then the picked firmName.
                if (firmInput.getText().toString().length() == 0) {
                    BasePage.showMessage(VoucherEntry.this,
                            getResources().getString(R.string.plsenterfirm),R.drawable.error);
                    firmInput.requestFocus();

                } else if (refNo.length() == 0) {
                    BasePage.showMessage(VoucherEntry.this, "Please Enter Ref No",R.drawable.error);
                    refNoInput.requestFocus();
                } else if (amountText.length() == 0) {

                    BasePage.showMessage(VoucherEntry.this,
                            getResources().getString(R.string.plsenteramnt),R.drawable.error);
                    amountInput.requestFocus();

                } else if (voucherDate.length() == 0) {

                    BasePage.showMessage(VoucherEntry.this,
                            getResources().getString(R.string.plsenterdate),R.drawable.error);
                    dateView.requestFocus();

                } else if (remarks.length() == 0) {

                    BasePage.showMessage(VoucherEntry.this, "Please Enter Remarks",R.drawable.error);
                    remarksInput.requestFocus();

                } else if (amount <= 0) {

                    BasePage.showMessage(VoucherEntry.this,
                            getResources().getString(R.string.plsentercrectamnt),R.drawable.error);
                    amountInput.requestFocus();

                } else if (firmName.isEmpty() || firmName == null) {

                    BasePage.showMessage(VoucherEntry.this, "Firm name is not Valid",R.drawable.error);
                    firmInput.requestFocus();

                } else {

                    try {

                        if (outstandingLoaded) {

                            // With no network nothing is sent and the form keeps its values.
                            if (isNetworkAvailable(VoucherEntry.this)) {

                                // Compares the picked date (current*) with the selected* date. The
                                // request is sent only when validateDateRange returns true.
                                boolean datetest = validateDateRange(VoucherEntry.this,currentMonth,
                                        currentYear, currentDay,selectedMonth,
                                        selectedYear, selectedDay, "validatebothFromToDate");

                                if (datetest){
                                    // The sent values are the raw text fields, loadedWallet as a
                                    // string, and two empty strings. The wallet comes from the
                                    // last successful outstanding fetch, not from walletSelection.
                                    TaskRequest voucher = new TaskRequest(VoucherEntry.this, new TopupResponseListener() {
                                        @Override
                                        public void onResponse(String msg) {

                                            if (SessionStore.getStatusCode().equals("0")) {

                                                AlertDialog.Builder builder = new AlertDialog.Builder(VoucherEntry.this);
                                                builder.setTitle(R.string.app_name);
                                                builder.setMessage(SessionStore.getResponseMessage());

                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        // After success the message is cleared. The form,
                                                        // picked firm, panel, wallet and both dates are then
                                                        // reset for the next entry.
                                                        SessionStore.setResponseMessage("");
                                                        // Clearing firmName and outstandingLoaded means the
                                                        // next voucher needs a new firm pick and a new
                                                        // outstanding fetch.
                                                        firmName = "";
                                                        outstandingLoaded = false;

                                                        firmInput.setText("");
                                                        dateView.setText("");
                                                        amountInput.setText("");
                                                        remarksInput.setText("");
                                                        refNoInput.setText("");
                                                        topupLayout.setVisibility(View.GONE);
                                                        walletSelection = 1;

                                                        // calendar is the instance created in onCreate, and
                                                        // get does not re-read the clock. These lines
                                                        // restore the date from when the screen was created.
                                                        currentYear = calendar.get(Calendar.YEAR);
                                                        currentMonth = calendar.get(Calendar.MONTH) + 1;
                                                        currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                                                        selectedYear = currentYear;
                                                        selectedMonth = currentMonth;
                                                        selectedDay = currentDay;

                                                        firmInput.requestFocus();

                                                    }
                                                });

                                                builder.show();

                                            } else {
                                                BasePage.showMessage(VoucherEntry.this, SessionStore.getResponseMessage(),R.drawable.error);
                                            }

                                            // The wallet choice reverts to regular after every
                                            // response, success or not; a retry keeps loadedWallet.
                                            walletSelection = 1;

                                        }

                                    }, firmName, refNo, amountText, voucherDate, remarks, "" + loadedWallet, "", "");

                                    // Only sent when datetest is true. A false result shows
                                    // nothing here unless validateDateRange does so itself.
                                    voucher.execute("MemberVoucherEntry");
                                }


                            } else {

                                BasePage.showMessage(VoucherEntry.this,
                                        getResources().getString(R.string.checkinternet),R.drawable.error);

                            }

                        }else {

                            // Shown whenever outstandingLoaded is false. That happens when no
                            // fetch has succeeded for the picked firm or after a successful
                            // voucher.
                            BasePage.showMessage(VoucherEntry.this,
                                    getResources().getString(R.string.selectWallet),R.drawable.error);

                        }

                    } catch (Exception e) {

                        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(VoucherEntry.this));

                    }

                }

            }
        });

    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Devices at or above validAPI get menu_rt. Others get only the sign-out menu.
        if (VersionInfo.currentAPIVersion >= VersionInfo.validAPI) {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_rt, menu);

        } else {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_signout, menu);

        }

        return true;

    }

    /**
     * Returns true for every item, including ids not handled below.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(VoucherEntry.this);
                break;

            case R.id.action_signout:
                logout(VoucherEntry.this);
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopSessionTimer runs after the framework pause has completed.
        stopSessionTimer();
    }

}
