/*
 * Debits an amount from a chosen member's account after looking up that member's balance and
 * outstanding figures. Picking a firm from the autocomplete list stores its name, mobile and
 * member code, then either offers a wallet choice (two wallets in the session) or goes straight to
 * selectWallet, which runs the outstanding lookup. A successful lookup fills the details panel and
 * sets detailsLoaded and loadedWallet. Submit then validates the fields, asks for confirmation and
 * sends the debit against loadedWallet. Every server reply is judged by SessionStore's status code
 * and message, read after each task calls back.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.listeners.MemberOutstandingListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.MemberModel;
import com.norvalia.model.OutstandingItem;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TopupTransferTask;
import com.norvalia.tasks.MemberOutstandingTask;
import com.obsavel.adapter.FirmAutoCompleteAdapter;
import com.obsavel.callback.RetryListener;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;

public class memberdebit extends BaseActivity implements RetryListener {

    TextInputLayout smsPinLayout;
    EditText amountInput, smsPinInput, reasonInput;

    LinearLayout detailsLayout;
    TextView mobText, nameText, balanceText, mcodeText, outstandingText, walletBalanceText;
    Button submitButton;
    AutoCompleteTextView firmInput;

    /**
     * balanceLabel is set by selectWallet and shown both in the details panel and in the
     * confirmation text; selectedFirm and selectedMob hold the last picked firm's name and mobile.
     */
    String balanceLabel, selectedFirm, selectedMob;

    AppDatabaseHelper connectionHelper;
    ArrayList<MemberModel> firmList=null;
    FirmAutoCompleteAdapter firmAdapter;
    double amount;
    /**
     * Member code of the last picked firm. It is empty until a pick, and a submit with it empty is
     * refused with a firm error.
     */
    String mcode = "";
    /**
     * True only after a successful outstanding lookup. Submit is refused while false, and picking
     * a firm or a successful debit sets it back to false, so each debit needs a fresh lookup.
     */
    boolean detailsLoaded = false;
    /** The wallet of the last successful lookup; the debit is sent against it. */
    int loadedWallet = 1;

    /**
     * Both builders are reused for every submit; each setter call replaces the previous title,
     * message or button listener before show.
     */
    AlertDialog.Builder confirmDialog, resultDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the slide-in transition for this screen's entry.
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memberdebit);
        // A handler is installed only when the current default is not already a CrashHandler, so
        // re-creating the activity does not replace one already in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.txt_mdebit) + "</font>"));

        detailsLayout = (LinearLayout)findViewById(R.id.topup_layout2);
        // Stays hidden until an outstanding lookup succeeds; only that reply makes it visible.
        detailsLayout.setVisibility(View.INVISIBLE);

        submitButton = (Button)findViewById(R.id.button);
        firmInput = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView1);
        smsPinInput = (EditText)findViewById(R.id.smspin);
        amountInput = (EditText)findViewById(R.id.topup_amnt);
        reasonInput = (EditText)findViewById(R.id.reason);

        smsPinLayout = (TextInputLayout)findViewById(R.id.memberdebit_smspin);

        firmList = new ArrayList<MemberModel>();

        connectionHelper = new AppDatabaseHelper(this);

        nameText = (TextView)findViewById(R.id.topup_name);
        mobText = (TextView)findViewById(R.id.topup_mob);
        balanceText = (TextView)findViewById(R.id.topup_bal);
        outstandingText = (TextView)findViewById(R.id.topup_outstanding);
        mcodeText = (TextView)findViewById(R.id.topup_mcode);
        walletBalanceText = (TextView)findViewById(R.id.txt_bal);

        firmInput.requestFocus();

        confirmDialog = new AlertDialog.Builder(this);
        resultDialog = new AlertDialog.Builder(this);

        // The PIN field is shown under the same session flag that later decides whether submit
        // validates a PIN.
        if (SessionStore.isSmsPinEnabled())
        {
            smsPinLayout.setVisibility(View.VISIBLE);
            smsPinInput.setVisibility(View.VISIBLE);
        } else
        {
            smsPinLayout.setVisibility(View.GONE);
            smsPinInput.setVisibility(View.GONE);
        }

        // If the list is null no adapter is attached, so no suggestion can be picked and mcode
        // stays empty. With a threshold of 3, suggestions appear once three characters are typed.
        firmList = getMemberList(memberdebit.this, "");
        if(firmList != null)
        {
            firmAdapter=new FirmAutoCompleteAdapter(this,R.layout.autocompletetextview_layout,firmList);
            firmInput.setThreshold(3);
            firmInput.setAdapter(firmAdapter);
        }

        firmInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Guards against a click when the adapter holds no entries.
                if (firmAdapter.getCount()>0) {

                    hideKeyboard(memberdebit.this);
                    MemberModel firm = firmAdapter.getMember(position);
                    selectedFirm = firm.getFirmName();
                    selectedMob = firm.getMobileNumber();
                    mcode = firm.getMemberCode();
                    detailsLoaded = false;

                    try {
                        // With two wallets the user chooses between the two labels shown;
                        // otherwise wallet 1 is looked up at once.
                        if (SessionStore.getWalletCount()==2)
                        {
                            //SHOW WALLET TYPES
                            CharSequence[] modes = {"Regular Wallet", "DMR Wallet"};
                            showWalletSelection(memberdebit.this, modes);
                        }else{
                            //SHOW NORMAL BALANCE
                            walletSelection = 1;
                            selectWallet(walletSelection);
                        }
                    }
                    catch (Exception ex)
                    {
                        // An exception here only re-installs the crash handler, and nothing more
                        // is done for this pick.
                        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(memberdebit.this));
                    }


                }
            }
        });



        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // amount is parsed only from a non-empty field; the empty-field check below
                // returns before a previous value could be used.
                // Text that is no number counts as zero, which the amount check refuses.
                if (amountInput.getText().toString().length() != 0) {
                    try {
                        amount = Double.parseDouble(amountInput.getText().toString());
                    } catch (NumberFormatException e) {
                        amount = 0;
                    }
                }

                // Checks run in this order, and the first failure shows its message, focuses the
                // field and returns: firm text, amount text, reason, amount above zero, member
                // code, then PIN when enabled. For example 12.5 passes the amount check, while 0
                // or -3 fails it.
                if (firmInput.getText().toString().length() == 0) {
                    BasePage.showMessage(memberdebit.this, getResources().getString(R.string.plsenterfirm), R.drawable.error);
                    firmInput.requestFocus();
                    return;
                }
                else if (amountInput.getText().toString().length() == 0)
                {
                    BasePage.showMessage(memberdebit.this, getResources().getString(R.string.plsenteramnt), R.drawable.error);

                    amountInput.requestFocus();
                    return;
                }
                else if (reasonInput.getText().toString().length() == 0)
                {
                    BasePage.showMessage(memberdebit.this, getResources().getString(R.string.plsenterreason), R.drawable.error);

                    reasonInput.requestFocus();
                    return;
                }
                else if (amount <= 0)
                {
                    BasePage.showMessage(memberdebit.this, getResources().getString(R.string.plsentercrectamnt), R.drawable.error);

                    amountInput.requestFocus();
                    return;
                }
                else if (mcode.isEmpty() || mcode == null)
                {
                    BasePage.showMessage(memberdebit.this, "Firm name is not Valid", R.drawable.error);

                    firmInput.requestFocus();
                    return;
                }
                else if (SessionStore.isSmsPinEnabled())
                    {
                        String smspin = smsPinInput.getText().toString();
                        // On a failed PIN check the message shown is the one held in
                        // BasePage.validationMessage.
                        if (!validateSmsPin(memberdebit.this, smspin)) {
                            BasePage.showMessage(memberdebit.this, BasePage.validationMessage, R.drawable.error);

                            smsPinInput.requestFocus();
                            return;
                        }
                    }

                // Captured here for the CONFIRM listener; mcode and amount are fields, so that
                // listener reads their values when it runs.
                final String reason = reasonInput.getText().toString();

                // Without a successful lookup since the last firm pick or debit, the user is told
                // to select a wallet instead.
                if (detailsLoaded) {
                    // The balance in this text comes from the last lookup, labelled by
                    // balanceLabel, so it belongs to the wallet chosen then.
                    String confirmMsg = "Are you sure you want transfer money? \n" +
                            "MCode : " + mcode + "\n" +
                            "Firm : " + firmInput.getText() + "\n" +
                            "Amount : " + amount + "\n" +
                            balanceLabel + " : " + balanceText.getText();

                    confirmDialog.setTitle(R.string.app_name);
                    confirmDialog.setIcon(R.drawable.confirmation);
                    confirmDialog.setMessage(confirmMsg);
                    confirmDialog.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                if (BasePage.isNetworkAvailable(memberdebit.this)) {
                                    // The debit goes to loadedWallet, the wallet of the successful
                                    // lookup, not the current walletSelection. The reply is read
                                    // from SessionStore, where status "0" means success.
                                    new TopupTransferTask(memberdebit.this, new TopupResponseListener() {
                                        @Override
                                        public void onResponse(String result) {
                                            if (SessionStore.getStatusCode().equals("0")) {

                                                // The result dialog cannot be cancelled, so OK is
                                                // the only way out and it resets the form.
                                                resultDialog.setTitle(R.string.app_name);
                                                resultDialog.setMessage(SessionStore.getResponseMessage());
                                                resultDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // OK clears the stored message and every input,
                                                        // hides the details panel and resets the wallet
                                                        // choice and lookup flag, so the next debit starts
                                                        // with a fresh firm pick.
                                                        SessionStore.setResponseMessage("");
                                                        firmInput.setText("");
                                                        amountInput.setText("");
                                                        reasonInput.setText("");
                                                        if (SessionStore.isSmsPinEnabled()) {
                                                            smsPinInput.setText("");
                                                        }
                                                        detailsLayout.setVisibility(View.GONE);
                                                        walletSelection = 1;
                                                        firmInput.requestFocus();
                                                        detailsLoaded = false;
                                                    }
                                                });
                                                // The progress dialog is closed before the result
                                                // dialog appears.
                                                BasePage.closeProgressDialog();
                                                resultDialog.setCancelable(false);
                                                resultDialog.show();

                                            } else {
                                                // On failure the inputs and detailsLoaded are left
                                                // as they were, so the same debit can be confirmed
                                                // again.
                                                BasePage.showMessage(memberdebit.this, SessionStore.getResponseMessage(), R.drawable.error);
                                            }

                                            // The wallet choice goes back to 1 after every reply,
                                            // success or failure; a retry still uses loadedWallet.
                                            walletSelection = 1;

                                        }
                                    }, mcode, amount, loadedWallet, reason, "", "BALANCE", "DISCOUNT", "TRUE").execute("MemberDebit");
                                } else {
                                    BasePage.showMessage(memberdebit.this, getResources().getString(R.string.checkinternet), R.drawable.error);

                                }
                            }
                            catch (Exception ex)
                            {
                                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(memberdebit.this));
                            }
                        }
                    });

                    // Cancel only closes the dialog; all inputs and the loaded details stay.
                    confirmDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            firmInput.requestFocus();
                            dialog.dismiss();
                        }
                    });

                    confirmDialog.show();

                }else{
                    BasePage.showMessage(memberdebit.this, getResources().getString(R.string.selectWallet), R.drawable.error);
                }
            }
        });
    }

    @Override
    public void selectWallet(int selectedPosition) {

        try{
            // Wallet 2 gets the DMR balance label, any other value the regular one. Both this
            // label and the lookup use walletSelection, which the single-wallet path sets to 1
            // just before calling here.
            balanceLabel = (walletSelection==2) ? getResources().getString(R.string.dmr_bal) : getResources().getString(R.string.balance);
            fetchOutstanding(this, walletSelection);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the picked member's balance and outstanding for one wallet, using the current
     * mcode. On status "0" only the first list item is read, so a successful reply is expected to
     * carry at least one item.
     */
    private void fetchOutstanding(Context context,int wallet) {
        if (isNetworkAvailable(this)) {
            new MemberOutstandingTask(this,
                    new MemberOutstandingListener() {
                        @Override
                        public void onResult(ArrayList<OutstandingItem> outstandingList) {

                            if(SessionStore.getStatusCode().equals("0"))
                            {
                                detailsLoaded = true;
                                // Recording the wallet here ties the later debit to the wallet
                                // whose balance is on screen.
                                loadedWallet = wallet;
                                walletBalanceText.setText(balanceLabel);
                                nameText.setText(selectedFirm);
                                mobText.setText(selectedMob);
                                balanceText.setText(outstandingList.get(0).getBalance());
                                mcodeText.setText(mcode);
                                outstandingText.setText(outstandingList.get(0).getOutstanding());

                                detailsLayout.setVisibility(View.VISIBLE);

                            } else {
                                // A failed lookup leaves detailsLoaded unchanged, which after a
                                // firm pick means false, so submit stays refused.
                                BasePage.showMessage(memberdebit.this, SessionStore.getResponseMessage(), R.drawable.error);
                            }
                        }
                    }, mcode, wallet, "MEMBERID", "MEMBERCODE", "FIRMNAME", "REFILL", "RECEIVED", "DEBIT", "OUTSTANDING").execute("GetMemberOutstanding");


        } else
        {
            // Without a network nothing is sent and detailsLoaded is not changed.
            BasePage.showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
        }
    }


    @Override
    public void refreshPage() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the session timer whenever the screen leaves the foreground.
        stopSessionTimer();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Members whose level is at least the retailer level get the menu_rt menu, others the
        // sign-out menu.
        if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
            inflater.inflate(R.menu.menu_rt, menu);
        } else {
            inflater.inflate(R.menu.menu_signout, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlisted item ids are ignored, and the selection is still reported as handled.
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
    public void onBackPressed() {

        // An open drawer is closed first; otherwise this screen finishes and HomePage is started
        // with CLEAR_TOP, which closes activities above an existing HomePage in the task.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);

        } else {
            finish();
            Intent it = new Intent(this, HomePage.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        }
    }
}
