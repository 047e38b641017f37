/*
 * Transfers top-up money from the logged-in member to a chosen firm. The user types at least three
 * characters to get firm suggestions. Picking one stores its name, mobile and member code and
 * starts a wallet choice: a dialog when SessionStore reports two wallets, otherwise wallet 1.
 * selectWallet then fetches the firm's outstanding, and a successful reply fills the details panel
 * and sets outstandingLoaded and loadedWallet. Submit validates the form, shows a confirmation,
 * and on confirm runs TopupTransferTask from loadedWallet. Every task reply is judged by the
 * status code and message it leaves in SessionStore, and the inherited walletSelection field
 * carries the wallet choice between these steps.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.listeners.MemberOutstandingListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.MemberModel;
import com.norvalia.model.OutstandingItem;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.MemberOutstandingTask;
import com.norvalia.tasks.TopupTransferTask;
import com.crash.reporting.CrashReporter;
import com.obsavel.adapter.FirmAutoCompleteAdapter;
import com.obsavel.callback.RetryListener;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class TopupTransfer extends BaseActivity implements RetryListener {

    /**
     * The last amount parsed from the field. It keeps its value between submits and is sent to the
     * transfer task only after the checks in the submit handler pass.
     */
    double amount;
    String firmName, mobile, balanceLabel;
    /**
     * Sent to the transfer task as "1" when the voucher box is ticked and "0" otherwise. It is set
     * on every confirmed submit.
     */
    String generateVoucher = "";
    /**
     * Set true by a successful outstanding response. It goes back to false when another firm is
     * picked and when the success dialog is dismissed.
     */
    boolean outstandingLoaded = false;
    /** The wallet whose outstanding was loaded last; the transfer is sent from it. */
    int loadedWallet = 1;
    /**
     * Empty until a suggestion is picked. Nothing clears it afterwards, so it keeps the last
     * picked code even when the firm text is edited or cleared.
     */
    String memberCode = "";

    TextView firmNameView, mobileView, balanceView, memberCodeView, outstandingView, balanceLabelView;
    LinearLayout detailsLayout;
    AutoCompleteTextView firmAutoComplete;
    CheckBox voucherCheckBox;
    EditText amountEdit, smsPinEdit;
    Button submitButton;
    TextInputLayout smsPinLayout;
    AlertDialog.Builder resultDialog, confirmDialog;
    FirmAutoCompleteAdapter firmAdapter;
    AppDatabaseHelper helper;
    ArrayList<MemberModel> firms = null;
    HashMap<String, String> firmCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topuptransfer);

        // A CrashHandler is installed only when the current default handler is not one already.
        // Recreating the activity therefore does not replace it each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.txt_topup) + "</font>"));
        helper = new AppDatabaseHelper(this);

        /* Get the reference of views from layout */
        detailsLayout = (LinearLayout) findViewById(R.id.topup_layout2);
        // The details panel stays hidden until an outstanding reply succeeds. After a successful
        // transfer it is set to GONE, which also frees its space in the layout.
        detailsLayout.setVisibility(View.INVISIBLE);
        firmAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        firmAutoComplete.requestFocus();

        firms = new ArrayList<MemberModel>();
        firmCache=new HashMap<String, String>();

        amountEdit = (EditText) findViewById(R.id.topup_amnt);
        submitButton = (Button) findViewById(R.id.button);

        smsPinEdit = (EditText) findViewById(R.id.smspin);
        smsPinLayout = (TextInputLayout) findViewById(R.id.topuptransfer_smspin);
        confirmDialog = new AlertDialog.Builder(this);
        resultDialog = new AlertDialog.Builder(this);

        firmNameView = (TextView) findViewById(R.id.topup_name);
        mobileView = (TextView) findViewById(R.id.topup_mob);
        balanceView = (TextView) findViewById(R.id.topup_bal);
        memberCodeView = (TextView) findViewById(R.id.topup_mcode);
        outstandingView = (TextView) findViewById(R.id.topup_outstanding);
        balanceLabelView = (TextView) findViewById(R.id.txt_bal);
        voucherCheckBox = (CheckBox) findViewById(R.id.generate_voucher);

        // The pin field appears only when SMS pin is enabled. Submit checks the pin only in that
        // same case.
        if (SessionStore.isSmsPinEnabled()) {
            smsPinLayout.setVisibility(View.VISIBLE);
            smsPinEdit.setVisibility(View.VISIBLE);
        } else {
            smsPinLayout.setVisibility(View.GONE);
            smsPinEdit.setVisibility(View.GONE);
        }

        // getMemberList is called with an empty filter. If it returns null, no adapter is attached
        // and no suggestions appear.
        firms = getMemberList(TopupTransfer.this, "");
        if (firms != null) {

            firmAdapter = new FirmAutoCompleteAdapter(TopupTransfer.this, R.layout.autocompletetextview_layout, firms);
            // Suggestions appear only after three characters are typed.
            firmAutoComplete.setThreshold(3);
            firmAutoComplete.setAdapter(firmAdapter);//setting the adapter data into the AutoCompleteTextView
        }

        firmAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The guard stops getMember from being called when the adapter holds no entries.
                if (firmAdapter.getCount() > 0) {
                    hideKeyboard(TopupTransfer.this);
                    MemberModel firm = firmAdapter.getMember(position);
                    firmName = firm.getFirmName();
                    mobile = firm.getMobileNumber();
                    memberCode = firm.getMemberCode();
                    // Cleared on every pick, so submit is refused with the select-wallet message
                    // until outstanding for this firm arrives. An older loadedWallet can therefore
                    // not be used with a new firm.
                    outstandingLoaded = false;

                    try {
                        // With two wallets the user chooses one. Otherwise wallet 1 is used and
                        // outstanding is fetched at once. The field is set before the call because
                        // selectWallet reads walletSelection, not its argument.
                        if (SessionStore.getWalletCount() == 2) {
                            CharSequence[] wallet = {"Regular Wallet", "DMR Wallet"};
                            showWalletSelection(TopupTransfer.this, wallet);
                        } else {
                            walletSelection = 1;
                            selectWallet(walletSelection);
                        }
                    } catch (Exception e) {
                        // A failure here is not reported. Only a fresh CrashHandler is installed,
                        // and the panel stays as it was.
                        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(TopupTransfer.this));
                    }
                }
            }
        });

        /*
        Add the click listener on submit button
        Receive the user entered data for validation
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View arg0) {

                                                String amntStr = amountEdit.getText().toString();

                                                // An empty field leaves amount at its previous
                                                // value. The empty-text check below runs on the text
                                                // itself, so that old value is never submitted.
                                                // Text that is no number counts as zero, so the
                                                // positive-amount check below refuses it.
                                                if (!amntStr.isEmpty()) {
                                                    try {
                                                        amount = Double.parseDouble(amntStr);
                                                    } catch (NumberFormatException e) {
                                                        amount = 0;
                                                    }
                                                }

                                                // Checks run in a fixed order and stop at the first
                                                // failure: firm text, amount text, amount above
                                                // zero, then member code. Example: typing a firm
                                                // name without picking a suggestion passes the first
                                                // check but fails on the empty memberCode. If a firm
                                                // was picked earlier, its code remains, and the
                                                // request is refused by the outstandingLoaded check
                                                // further down.
                                                if (firmAutoComplete.getText().toString().isEmpty()) {
                                                    BasePage.showMessage(TopupTransfer.this, getResources().getString(R.string.plsenterfirm), R.drawable.error);
                                                    firmAutoComplete.requestFocus();
                                                } else if (amountEdit.getText().toString().isEmpty()) {
                                                    BasePage.showMessage(TopupTransfer.this, getResources().getString(R.string.plsenteramnt), R.drawable.error);
                                                    amountEdit.requestFocus();
                                                } else if (amount <= 0) {
                                                    BasePage.showMessage(TopupTransfer.this, getResources().getString(R.string.plsentercrectamnt), R.drawable.error);
                                                    amountEdit.requestFocus();
                                                } else if (memberCode == null || memberCode.isEmpty()) {
                                                    BasePage.showMessage(TopupTransfer.this, "Firm Name Not Valid", R.drawable.error);
                                                    firmAutoComplete.requestFocus();
                                                } else {
                                                    // Validate the SMS pin when it is required
                                                    if (SessionStore.isSmsPinEnabled()) {
                                                        String smsString = smsPinEdit.getText().toString();

                                                        // On failure, the message shown is whatever
                                                        // BasePage.validationMessage holds after the check.
                                                        if (!validateSmsPin(TopupTransfer.this, smsString)) {
                                                            BasePage.showMessage(TopupTransfer.this, BasePage.validationMessage, R.drawable.error);
                                                            smsPinEdit.requestFocus();
                                                            return;
                                                        }
                                                    }

                                                    generateVoucher = voucherCheckBox.isChecked() ? "1" : "0";
                                                    // Check for wallet selection
                                                    if (outstandingLoaded) {
                                                        // The amount prints as a double, so an entry of 500
                                                        // shows "Amount : 500.0". The balance line uses the
                                                        // label and balance text from the last successful
                                                        // outstanding reply.
                                                        String confirmMessage = "Are you sure you want to transfer money? \n"
                                                                + "MCode : " + memberCode + "\n"
                                                                + "Firm : " + firmName + "\n"
                                                                + "Amount : " + amount + "\n"
                                                                + balanceLabel + " : " + balanceView.getText();

                                                        // The same builder is reused on every submit, and
                                                        // setting the buttons again replaces the listeners
                                                        // from the previous submit.
                                                        confirmDialog.setTitle(R.string.app_name);
                                                        confirmDialog.setIcon(R.drawable.confirmation);
                                                        confirmDialog.setMessage(confirmMessage);
                                                        confirmDialog.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {

                                                            public void onClick(DialogInterface arg0, int arg1) {
                                                                try {
                                                                    // Check for Internet Connectivity
                                                                    if (BasePage.isNetworkAvailable(TopupTransfer.this)) {
                                                            /*
                                                            Instantiating TopupTransferTask to perform operation in background
                                                            Pass member code, amount, wallet and voucher flag to perform operation
                                                             */
                                                                        new TopupTransferTask(TopupTransfer.this, new TopupResponseListener() {
                                                                            @Override
                                                                            public void onResponse(String topupresponse) {
                                                                                // "0" is written first so that a null status code
                                                                                // counts as a failure and does not throw.
                                                                                if ("0".equals(SessionStore.getStatusCode())) {
                                                                                    resultDialog.setTitle(R.string.app_name);
                                                                                    resultDialog.setMessage(SessionStore.getResponseMessage());
                                                                                    resultDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                                                                        public void onClick(DialogInterface arg0, int arg1) {
                                                                                            // Clears the selected member in SessionStore and
                                                                                            // every input, so the next transfer must start again
                                                                                            // with a fresh pick and a fresh outstanding fetch.
                                                                                            SessionStore.setSelectedMember("");
                                                                                            firmAutoComplete.setText("");
                                                                                            amountEdit.setText("");
                                                                                            if (SessionStore.isSmsPinEnabled()) {
                                                                                                smsPinEdit.setText("");
                                                                                            }
                                                                                            walletSelection = 1;
                                                                                            voucherCheckBox.setChecked(false);
                                                                                            // GONE rather than INVISIBLE, so the empty panel no
                                                                                            // longer takes up space after a transfer.
                                                                                            detailsLayout.setVisibility(View.GONE);
                                                                                            firmAutoComplete.requestFocus();
                                                                                            outstandingLoaded = false;
                                                                                        }

                                                                                    });

                                                                                    BasePage.afterTransaction(TopupTransfer.this);
                                                                                    // The result dialog cannot be cancelled, so the only
                                                                                    // way to close it is OK, which always runs the reset
                                                                                    // above.
                                                                                    resultDialog.setCancelable(false);
                                                                                    resultDialog.show();
                                                                                } else {
                                                                                    BasePage.showMessage(TopupTransfer.this, SessionStore.getResponseMessage(), R.drawable.error);
                                                                                }
                                                                                // Runs after every response, success or failure, so
                                                                                // the next wallet choice starts from wallet 1.
                                                                                walletSelection = 1;
                                                                            }

                                                                        }, memberCode, amount, loadedWallet, generateVoucher,
                                                                                "", "BALANCE", "DISCOUNT", "TRUE").execute("TopupTransfer");
                                                                    } else {
                                                                        BasePage.showMessage(TopupTransfer.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                                                                    }
                                                                } catch (Exception ex) {
                                                                    // An exception thrown while the task is being set up
                                                                    // is printed and a fresh CrashHandler is installed.
                                                                    // The dialog has already closed, and the form keeps
                                                                    // its values.
                                                                    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(TopupTransfer.this));
                                                                    ex.printStackTrace();
                                                                }

                                                            }
                                                        });

                                                        // Cancel keeps the entered values and resets the
                                                        // wallet choice to 1. outstandingLoaded stays true, so
                                                        // submitting again goes straight to this dialog.
                                                        confirmDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                firmAutoComplete.requestFocus();
                                                                walletSelection = 1;
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                        // The confirm dialog cannot be cancelled, so it
                                                        // closes only through CONFIRM or CANCEL.
                                                        confirmDialog.setCancelable(false);
                                                        confirmDialog.show();
                                                    } else {
                                                        // Reached when no outstanding reply has succeeded
                                                        // since the last firm pick or the last successful
                                                        // transfer.
                                                        BasePage.showMessage(TopupTransfer.this, getResources().getString(R.string.selectWallet), R.drawable.error);
                                                    }
                                                }
                                            }
                                        }
        );

    }

    /**
     * The RetryListener callback does nothing on this screen.
     */
    @Override
    public void refreshPage() {

    }

    /**
     * The argument is ignored, and walletSelection decides both the label and the fetch. Example:
     * with walletSelection 2 the label becomes the dmr_bal string and outstanding is fetched for
     * wallet 2. Any other value uses the balance string and that value as the wallet.
     */
    @Override
    public void selectWallet(int selectedWallet) {
        try {

            Log.d("Selected Wallet", "" + walletSelection);
            balanceLabel = (walletSelection == 2) ?
                    getResources().getString(R.string.dmr_bal) : getResources().getString(R.string.balance);

            fetchOutstanding(this, walletSelection);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * walletType is captured by the callback, and loadedWallet is set from it only on success. A
     * failed fetch leaves outstandingLoaded false, as the firm pick left it, so submit stays
     * blocked.
     */
    private void fetchOutstanding(Context context, int walletType) {
        if (isNetworkAvailable(this)) {
            new MemberOutstandingTask(this, new MemberOutstandingListener() {

                       @Override
                       public void onResult(ArrayList<OutstandingItem> outstandingList) {
                           // equals is called on the status code itself, so SessionStore must hold
                           // a non-null code here.
                           if (SessionStore.getStatusCode().equals("0")) {
                               outstandingLoaded = true;
                               loadedWallet = walletType;
                               // Shows the label that selectWallet set just before this fetch
                               // started.
                               balanceLabelView.setText(balanceLabel);
                               firmNameView.setText(firmName);
                               mobileView.setText(mobile);
                               // Only the first item of the list is read, so a successful reply
                               // must contain at least one item or get(0) throws.
                               balanceView.setText(outstandingList.get(0).getBalance());
                               memberCodeView.setText(memberCode);
                               outstandingView.setText(outstandingList.get(0).getOutstanding());
                               detailsLayout.setVisibility(View.VISIBLE);
                           } else {
                               BasePage.showMessage(TopupTransfer.this, SessionStore.getResponseMessage(), R.drawable.error);
                           }
                       }

                   }, memberCode, walletType, "MEMBERID", "MEMBERCODE", "FIRMNAME",
                    "REFILL", "RECEIVED", "DEBIT", "OUTSTANDING").execute("GetMemberOutstanding");
        } else {
            BasePage.showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // Returns to HomePage, closing the activities above it if it is already in the task,
            // and then finishes this screen.
            Intent intent = new Intent(this, HomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            MenuInflater inflater = getMenuInflater();
            // Members at or above the retailer level get menu_rt, and all others get menu_signout.
            if (AppConfig.memberLevel >= AppConfig.retailerLevel)
                inflater.inflate(R.menu.menu_rt, menu);
            else
                inflater.inflate(R.menu.menu_signout, menu);

        } catch (NumberFormatException e) {
            CrashReporter.logException(e);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;
            case R.id.action_signout:
                logout(this);
                break;
        }
        // Returns true for every item, including ids this switch does not match.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopSessionTimer runs after super.onPause on every pause.
        stopSessionTimer();
    }
}
