/*
 * Lets the member change their profile fields, prefilled from SessionStore, and sends them as one
 * EditMyProfile task when Submit is pressed. The task's listener judges the outcome from the
 * status code left in SessionStore. On "0" it copies the sent values into the session and shows
 * the reply in a dialog whose OK button closes this screen and reopens MyProfile. On any other
 * code it shows the reply as an error. Nothing is sent without a network connection.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvalia.BasePage;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TaskRequest;

/**
 * Edits the member's profile through the EditMyProfile task. On success the session takes the
 * new values and MyProfile is opened again to show them.
 */
public class EditProfile extends BaseActivity {

    EditText fnameInput, lnameInput, firmInput, bdateInput, emailInput, addressInput, cityInput, pincodeInput;
    Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editprofile);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.mydetails) + "</font>"));

        fnameInput = (EditText) findViewById(R.id.fname);
        lnameInput = (EditText) findViewById(R.id.lname);
        firmInput = (EditText) findViewById(R.id.firm);
        bdateInput = (EditText) findViewById(R.id.bdate);
        emailInput = (EditText) findViewById(R.id.email);
        addressInput = (EditText) findViewById(R.id.address);
        cityInput = (EditText) findViewById(R.id.city);
        pincodeInput = (EditText) findViewById(R.id.pincode);
        submitButton = (Button) findViewById(R.id.btn_submit);

        fnameInput.setText(SessionStore.getFirstName());
        lnameInput.setText(SessionStore.getLastName());
        firmInput.setText(SessionStore.getFirmName());
        bdateInput.setText(SessionStore.getBirthDate());
        emailInput.setText(SessionStore.getEmail());
        addressInput.setText(SessionStore.getAddress());
        cityInput.setText(SessionStore.getCity());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BasePage.isNetworkAvailable(EditProfile.this)) {
                    showMessage(EditProfile.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                    return;
                }
                // The values are read once into finals, so the success callback stores exactly
                // what was sent even if the inputs are edited while the request runs.
                final String fname = fnameInput.getText().toString(), lname = lnameInput.getText().toString(),
                        firm = firmInput.getText().toString(), bdate = bdateInput.getText().toString(),
                        email = emailInput.getText().toString(), address = addressInput.getText().toString(),
                        city = cityInput.getText().toString();
                // The 8-string constructor's slots are read by EditMyProfile in editProfileRequest's order.
                new TaskRequest(EditProfile.this, new TopupResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        // Success is judged by the status code in SessionStore rather than by the
                        // result string, with "0" meaning success. Any other code leaves the
                        // session untouched.
                        if (SessionStore.getStatusCode().equals("0")) {
                            SessionStore.setProfile(fname, lname, firm, bdate, email, address, city);
                            AlertDialog.Builder builder = new AlertDialog.Builder(EditProfile.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(SessionStore.getResponseMessage());
                            // The dialog is not cancelable, so Back cannot dismiss it and the only
                            // way out is OK, which reopens MyProfile with the new values.
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // CLEAR_TOP recreates MyProfile, which reads the session again.
                                    finish();
                                    Intent intent = new Intent(EditProfile.this, MyProfile.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                            builder.show();
                        } else {
                            // On failure the inputs stay as typed, so the member can correct them
                            // and submit again.
                            showMessage(EditProfile.this, SessionStore.getResponseMessage(), R.drawable.error);
                        }
                    }
                }, fname, lname, firm, bdate, email, address, city, pincodeInput.getText().toString()).execute("EditMyProfile");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSessionTimer();
    }
}
