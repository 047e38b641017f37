/*
 * Collects customer details for the DTH activation and submits them together with the connection
 * choices that DTHActivation_connection stored in GlobalVariables. The state spinner shows names
 * from one resource array, while the request sends the matching id from a parallel array, linked
 * through stateIdMap. The submit button validates fields in a fixed order, stops at the first
 * failure, and otherwise sends one DA_TransactionRequest. The result returned to the caller
 * decides whether it resets: RESULT_OK after a confirmed success, RESULT_CANCELED on back.
 */
package com.obsavel;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvalia.BasePage;
import com.norvalia.GlobalVariables;
import com.norvalia.model.SessionStore;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.tasks.TaskRequest;

import java.util.HashMap;

public class DTHActivation_customer extends BaseActivity {

    Spinner stateSpinner;

    ArrayAdapter<String> stateAdapter;
    /**
     * These are parallel arrays: stateIds[i] is the id for stateNames[i].
     */
    String[] stateNames,stateIds;
    HashMap<String, String> stateIdMap;

    Button submitButton;
    /**
     * These values are copied from the inputs on each submit click, so they reflect the form at
     * the last attempt.
     */
    String firstName,lastName,mobileNo,email,pincode,address,city,stateId;
    EditText firstNameInput,lastNameInput,mobileInput,emailInput,pincodeInput,addressInput,cityInput;

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // RESULT_CANCELED tells the connection screen to keep its selections. When the drawer
            // was open, the screen stays instead.
            setResult(Activity.RESULT_CANCELED);
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dthactivation_customer);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.dth_activation) + "</font>"));

        firstNameInput = (EditText) findViewById(R.id.fname);
        lastNameInput = (EditText) findViewById(R.id.lname);
        emailInput = (EditText) findViewById(R.id.email);
        mobileInput = (EditText) findViewById(R.id.mobile);
        pincodeInput = (EditText) findViewById(R.id.pincode);
        addressInput = (EditText) findViewById(R.id.address);
        cityInput = (EditText) findViewById(R.id.city);
        stateSpinner = (Spinner) findViewById(R.id.state);

        submitButton = (Button)findViewById(R.id.btn_submit);

        stateNames =  getResources().getStringArray(R.array.stateOption);
        stateIds =  getResources().getStringArray(R.array.stateID);

        // Maps each state name to its id; both arrays must be the same length
        stateIdMap = new HashMap<String, String>();
        // If the lengths differ, the map stays empty and only a message is shown, so no state name
        // can resolve to an id.
        if(stateNames.length == stateIds.length) {
            for (int i = 0; i < stateNames.length; i++) {
                // If a name appears twice, the map keeps the id of its last occurrence.
                stateIdMap.put(stateNames[i], stateIds[i]);
            }

        }else {
            BasePage.showMessage(DTHActivation_customer.this, "Error in State List", R.drawable.error);
        }

        // The spinner lists every name, including the first entry, which the submit check treats
        // as no choice.
        stateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, stateNames);

        stateSpinner.setAdapter(stateAdapter);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                firstName = firstNameInput.getText().toString();
                lastName = lastNameInput.getText().toString();
                mobileNo = mobileInput.getText().toString();
                email = emailInput.getText().toString();
                pincode = pincodeInput.getText().toString();
                address = addressInput.getText().toString();
                city = cityInput.getText().toString();

                // Checks run in this order and stop at the first failure, which shows its message
                // and focuses the field. Email comes last because it is optional and is checked
                // only when non-empty.
                if (firstName.length() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsenterfname), R.drawable.error);
                    firstNameInput.requestFocus();

                } else if (lastName.length() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsenterlname), R.drawable.error);
                    lastNameInput.requestFocus();

                } else if (mobileNo.length() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsentermobileno), R.drawable.error);
                    mobileInput.requestFocus();

                } else if (mobileNo.length() < 10) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.mobilelength), R.drawable.error);
                    mobileInput.requestFocus();

                } else if (pincode.length() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsenterpincode), R.drawable.error);
                    pincodeInput.requestFocus();

                } else if (address.length() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsenteradres), R.drawable.error);
                    addressInput.requestFocus();

                } else if (city.length() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsentercity), R.drawable.error);
                    cityInput.requestFocus();

                } else if (stateSpinner.getSelectedItemPosition() <= 0) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsselectstate), R.drawable.error);
                    stateSpinner.requestFocus();

                } else if ((email.length() > 0) && (!BasePage.isEmailValid(email))) {

                    BasePage.showMessage(DTHActivation_customer.this, getResources()
                            .getString(R.string.plsenteremailformat), R.drawable.error);
                    emailInput.requestFocus();

                }else {
                    // The id is found by the displayed name; for example, the name at position 3
                    // yields stateIds[3] when the arrays align.
                    String selectedState = stateSpinner.getSelectedItem().toString();
                    stateId = stateIdMap.get(selectedState);

                    // Only ids that parse to a positive integer are sent. Any other id shows a
                    // message instead.
                    if(Integer.parseInt(stateId) > 0) {

                        try {
                            if (BasePage.isNetworkAvailable(DTHActivation_customer.this)) {
                                // Sends the connection choices from GlobalVariables followed by
                                // the customer fields, in the argument order TaskRequest takes.
                                // With no network nothing is sent and no message is shown.
                                new TaskRequest(DTHActivation_customer.this, new TopupResponseListener() {
                                    @Override
                                    public void onResponse(String topupresponse) {
                                        // Status "0" means success. The dialog cannot be
                                        // cancelled, so the user must press OK, which sets
                                        // RESULT_OK and finishes, making the connection screen
                                        // reset. Any other status shows the server message and
                                        // leaves the form filled for another try.
                                        if (SessionStore.getStatusCode().equals("0")) {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(DTHActivation_customer.this);
                                            builder.setTitle(R.string.app_name);
                                            builder.setMessage(SessionStore.getResponseMessage());
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    setResult(Activity.RESULT_OK);
                                                    DTHActivation_customer.this.finish();
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.show();
                                        } else {
                                            BasePage.showMessage(DTHActivation_customer.this, SessionStore.getResponseMessage(), R.drawable.error);
                                        }
                                    }
                                }, GlobalVariables.operatorCode, GlobalVariables.boxTypeId, GlobalVariables.connectionTypeId,
                                        GlobalVariables.offerId, GlobalVariables.languageId, GlobalVariables.connectionCount,
                                        firstName, lastName, address, pincode, city, stateId, mobileNo, email).execute("DA_TransactionRequest");


                            }
                        } catch (Exception exc) {

                            exc.printStackTrace();
                        }

                    }else {
                        BasePage.showMessage(DTHActivation_customer.this, "State ID not Found", R.drawable.error);
                    }


                }
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // As on the connection screen, members at or above retailer level get menu_rt and the
        // others get menu_signout.
        getMenuInflater().inflate((com.norvalia.AppConfig.memberLevel >= com.norvalia.AppConfig.retailerLevel ? R.menu.menu_rt : R.menu.menu_signout), menu);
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
        return true;
    }

    @Override
    protected void onPause() {
        // Stops the BaseActivity session timer whenever this screen leaves the foreground.
        super.onPause();
        stopSessionTimer();
    }


}
