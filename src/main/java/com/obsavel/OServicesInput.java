/*
 * Collects one offline bill payment from the user and sends it to the server. The "ServiceId"
 * intent extra picks which services getServiceList returns for the spinner. The spinner listener
 * writes the chosen service's SMS code into the shared selectedServiceCode, and the submit handler
 * reads it later. On submit the form is checked field by field, stopping at the first failure, and
 * then a TaskRequest runs with the "OfflineBillPay" action. Its listener reads the outcome from
 * SessionStore and either shows a success dialog that clears the form or shows an error message.
 */
package com.obsavel;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvalia.BasePage;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TaskRequest;
import com.obsavel.adapter.ServiceListAdapter;

import java.util.ArrayList;

/**
 * The drawer, showMessage, the validation and network helpers, the session timer and
 * selectedServiceCode are all inherited through BaseActivity rather than declared here.
 */
public class OServicesInput extends BaseActivity {
    Spinner serviceSpinner;
    /**
     * Service category id from the previous screen; it is null if the extra was not supplied.
     */
    String serviceId;
    EditText customerIdField, billNoField, nameField, mobileField, emailField, amountField, smsPinField;
    Button submitButton;
    ServiceListAdapter serviceAdapter;
    /**
     * Last parsed amount; being a field, it keeps its value between submit clicks.
     */
    int amount;
    /**
     * Position 0 of this list is treated as the no-service entry by both the spinner listener and
     * the submit check.
     */
    ArrayList<OperatorModel> services;
    /**
     * Wrapper around the SMS PIN field; it is always shown or hidden together with the field.
     */
    TextInputLayout smsPinLayout;

    @Override
    public void onBackPressed()
    {
        // An open navigation drawer is closed first, so Back does not leave the screen while the
        // drawer is showing.
        if((drawerLayout != null) && (drawerLayout.isDrawerOpen(Gravity.START)))
        {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // Back always returns to the option list; CLEAR_TOP closes activities above an existing
        // instance of it, and finish removes this screen.
        Intent ab = new Intent(OServicesInput.this, OfflineServicesOption.class);
        ab.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(ab);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oservicesinput);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        // The theme is expected to provide an action bar; the calls below use it without any
        // further null check.
        assert actionBar != null;

        //Set the background drawable for actionBar.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

        String strTitle = getResources().getString(R.string.offlineservices);
        // Wrapping the title in a font tag makes it render white over the status-bar-coloured
        // background.
        Spanned sTitle = Html.fromHtml("<font color='#FFFFFF'>" + strTitle + "</font>");
        actionBar.setTitle(sTitle);

        //Get the ServiceId from the previous activity
        serviceId= getIntent().getStringExtra("ServiceId");

        serviceSpinner  = (Spinner)findViewById(R.id.oService);
        customerIdField   = (EditText)findViewById(R.id.cust_id_no);
        billNoField       = (EditText)findViewById(R.id.bill_no);
        nameField       = (EditText)findViewById(R.id.name);
        mobileField       = (EditText)findViewById(R.id.mobile);
        emailField        = (EditText)findViewById(R.id.email);
        amountField       = (EditText)findViewById(R.id.amnt);
        smsPinField       = (EditText)findViewById(R.id.smspin);
        smsPinLayout      = (TextInputLayout) findViewById(R.id.topuptransfer_smspin);
        submitButton      = (Button)findViewById(R.id.btnoservices);
        services = new ArrayList<>();

        // The PIN row appears only when the session has SMS PIN enabled; the submit handler tests
        // the same flag, so a hidden field is never demanded.
        if (SessionStore.isSmsPinEnabled()) {
            smsPinLayout.setVisibility(View.VISIBLE);
            smsPinField.setVisibility(View.VISIBLE);
        } else {
            smsPinLayout.setVisibility(View.GONE);
            smsPinField.setVisibility(View.GONE);
        }

        // Replaces the empty list created above with the services for serviceId; the 0 is passed
        // through to getServiceList as is.
        services = getServiceList(serviceId, 0);

        // The adapter is kept in a field because the spinner listener reads services from it and
        // the success dialog reattaches it.
        serviceAdapter = new ServiceListAdapter(
                OServicesInput.this,
                R.layout.listview_raw, services);
        serviceSpinner.setAdapter(serviceAdapter);

        //get the selected dropdown list value
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 counts as no service and clears the code, so an earlier choice is not
                // sent. selectedServiceCode carries the chosen service code into the request.
                if (position > 0) {
                    selectedServiceCode = serviceAdapter.getService(position).getSmsCode();
                } else {
                    selectedServiceCode = "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read when the button is pressed, so the request uses exactly what is
                // on screen at that moment.
                String custId_no = customerIdField.getText().toString();
                String billNo = billNoField.getText().toString();
                String name = nameField.getText().toString();
                String mobile = mobileField.getText().toString();
                String email = emailField.getText().toString();
                String amount1 = amountField.getText().toString();
                String serviceName = serviceSpinner.getSelectedItem().toString();

                // Text is parsed only when it is not empty. An empty field leaves amount holding
                // whatever it held before; text that is no whole number counts as zero.
                if (amount1.length() != 0) {
                    try {
                        amount = Integer.parseInt(amountField.getText().toString());
                    } catch (NumberFormatException e) {
                        amount = 0;
                    }
                }

                // Checks run in a fixed order, and each one shows a message, focuses the field and
                // returns, so only the first problem is reported. No selection (-1) and the first
                // entry (0) both fail here.
                if (serviceSpinner.getSelectedItemPosition() <= 0) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsselectservice), R.drawable.error);
                    return;
                }

                if (custId_no.length() == 0) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsentercustid_no), R.drawable.error);
                    customerIdField.requestFocus();
                    return;
                }

                if (billNo.length() == 0) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsenterbillno), R.drawable.error);
                    billNoField.requestFocus();
                    return;
                }

                if (mobile.length() == 0) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsentermobileno), R.drawable.error);
                    mobileField.requestFocus();
                    return;
                }

                // Catches zero, negative values and text that did not parse; for example, "abc"
                // sets amount to 0 and stops here.
                if (amount <= 0) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsentercrectamnt), R.drawable.error);
                    amountField.requestFocus();
                    return;
                }

                // An empty amount field reaches this check only when amount still holds a positive
                // value from an earlier click, such as 250 from a previous "250"; otherwise it has
                // already stopped above.
                if (amount1.length() == 0) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsenteramnt), R.drawable.error);
                    amountField.requestFocus();
                    return;
                }

                // Only the length is tested: exactly 10 characters are required.
                if (mobile.length() != 10) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsenterdigitmobno), R.drawable.error);
                    mobileField.requestFocus();
                    return;
                }

                // Email is optional: an empty field skips the check, and only non-empty text must
                // pass isEmailValid.
                if ((email.length() != 0) && !isEmailValid(email) ) {
                    showMessage(OServicesInput.this, getResources().getString(R.string.plsenteremailformat), R.drawable.error);
                    emailField.requestFocus();
                    return;
                }

                if (SessionStore.isSmsPinEnabled()) {
                    String smsPin = smsPinField.getText().toString();
                    if (!validateSmsPin(OServicesInput.this, smsPin)) {
                        // The error text comes from BasePage.validationMessage rather than from a
                        // string resource.
                        showMessage(OServicesInput.this, BasePage.validationMessage, R.drawable.error);
                        smsPinField.requestFocus();
                        return;
                    }
                }

                try {
                    // Without a network connection no request is built, and the user gets the
                    // check-internet message instead.
                    if (isNetworkAvailable(OServicesInput.this)) {
                        // The amount is sent as the entered text, not the parsed number. The
                        // service code comes from selectedServiceCode, set by the spinner listener.
                        TaskRequest asyncTask = new TaskRequest(
                                OServicesInput.this,
                                new TopupResponseListener() {
                                    @Override
                                    public void onResponse(String resp) {
                                        // The resp text is not read. Success is decided by the
                                        // status code stored in SessionStore: "0" opens the
                                        // success dialog, and any other value shows the stored
                                        // response message as an error.
                                        if (SessionStore.getStatusCode().equals("0")) {
                                            android.support.v7.app.AlertDialog.Builder dlgAlert = new android.support.v7.app.AlertDialog.Builder(OServicesInput.this);
                                            dlgAlert.setTitle(R.string.app_name);
                                            dlgAlert.setMessage(SessionStore.getResponseMessage());
                                            dlgAlert.setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int whichButton) {

                                                            // Setting the adapter again returns the spinner to
                                                            // its first entry, the no-service position, ready
                                                            // for a new payment.
                                                            serviceSpinner.setAdapter(serviceAdapter);
                                                            customerIdField.setText("");
                                                            amountField.setText("");
                                                            mobileField.setText("");
                                                            billNoField.setText("");
                                                            emailField.setText("");
                                                            nameField.setText("");

                                                            // The PIN is cleared only when its field is in use,
                                                            // matching the visibility chosen in onCreate.
                                                            if (SessionStore.isSmsPinEnabled()) {
                                                                smsPinField.setText("");
                                                            }

                                                            customerIdField.requestFocus();
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            dlgAlert.show();
                                        } else {
                                            showMessage(OServicesInput.this, SessionStore.getResponseMessage(), R.drawable.error);
                                        }
                                    }
                                }, BaseActivity.selectedServiceCode, custId_no, billNo, name, mobile, email, amount1, "");

                        // The action name is given at execution, separately from the form values
                        // passed to the constructor; the amount travels as the entered text
                        // amount1.
                        asyncTask.execute("OfflineBillPay");
                    } else {
                        showMessage(OServicesInput.this,
                                getResources().getString(R.string.checkinternet), R.drawable.error);
                    }
                } catch (Exception e) {
                    // Any exception while building or starting the request is printed and sent to
                    // the crash reporter, and the user sees no message.
                    e.printStackTrace();
                    com.crash.reporting.CrashReporter.logException(e);
                }
            }
        });
    }

    /**
     * The menu depends on the member level: at or above the retailer level menu_rt is inflated,
     * otherwise menu_signout.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(
                ((com.norvalia.AppConfig.memberLevel >= com.norvalia.AppConfig.retailerLevel) ? R.menu.menu_rt : R.menu.menu_signout), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only sign-out and recharge status are handled; any other item id matches no case.
        switch (item.getItemId()) {
            case R.id.action_signout:
                logout(this);
                break;

            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;

        }
        // Returns true for every item, so the event counts as handled even for ids not matched
        // above.
        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session timer stops whenever this screen pauses, which includes the moment it
        // finishes after Back.
        stopSessionTimer();
    }
}
