/*
 * Validates the mobile number and password and posts a DoLogin SOAP request. On a "0" status,
 * success runs in a fixed order: session, AppConfig fields, the cached member and service lists,
 * the network receiver, the push-token broadcast, and finally openHome. openHome sends the member
 * to HomePage when an OTP record exists for the mobile number, and shows the OTP dialog otherwise.
 * A failure at any step before openHome shows an error and leaves the login screen open.
 */
package com.obsavel;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.SoapBuilder;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The launcher: logs the member in and leads to the new-member enquiry. A first login from this
 * device asks for the OTP the back end sent; later ones open HomePage directly.
 */
public class LoginEnquiryTab extends BaseActivity {

    EditText mobileInput, passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mobileInput = (EditText) findViewById(R.id.mobile);
        passwordInput = (EditText) findViewById(R.id.password);

        ((Button) findViewById(R.id.btn_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile number is trimmed, but the password is sent exactly as typed, spaces
                // included.
                String mobile = mobileInput.getText().toString().trim();
                String password = passwordInput.getText().toString();
                // Only the length is checked, so any 10 characters get through.
                if (mobile.length() != 10) {
                    showMessage(LoginEnquiryTab.this, getResources().getString(R.string.plsenterdigitmobno), R.drawable.error);
                } else if (password.length() == 0) {
                    showMessage(LoginEnquiryTab.this, getResources().getString(R.string.entrPassword), R.drawable.error);
                } else if (!isNetworkAvailable(LoginEnquiryTab.this)) {
                    showMessage(LoginEnquiryTab.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                } else {
                    login(mobile, password);
                }
            }
        });
        ((Button) findViewById(R.id.btn_enquiry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginEnquiryTab.this, Enquiry.class));
            }
        });
    }

    void login(final String mobile, final String password) {
        showProgressDialog(this);
        postSoapRequest(SoapBuilder.loginRequest(mobile, password), "DoLogin", "Login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        closeProgressDialog();
                        try {
                            // The JSON is cut from the first "{" to the last "}" of the raw reply.
                            // Without braces, substring throws and the generic error is shown.
                            JSONObject reply = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
                            // The status code is stored before it is checked, so SessionStore
                            // holds the latest code even after a failed login.
                            SessionStore.setStatusCode(reply.getString("STCODE"));
                            if (!reply.getString("STCODE").equals("0")) {
                                SessionStore.setResponseMessage(reply.getString("STMSG"));
                                showMessage(LoginEnquiryTab.this, reply.getString("STMSG"), R.drawable.error);
                                return;
                            }
                            // On success STMSG is an object rather than a message; it holds at
                            // least the MEMBERS and SERVICES arrays read by storeLists.
                            JSONObject login = reply.getJSONObject("STMSG");
                            SessionStore.setSession(login, password);
                            AppConfig.loginSession = SessionStore.getMemberId();
                            // parseInt throws if a level is not a whole number, which skips the
                            // rest of this block and shows the generic error.
                            AppConfig.memberLevel = Integer.parseInt(SessionStore.getMemberLevel());
                            AppConfig.retailerLevel = Integer.parseInt(SessionStore.getRetailerLevel());
                            // This runs before openHome, so a missing list or field stops the
                            // login here and no next screen opens.
                            storeLists(login);
                            enableNetworkReceiver(LoginEnquiryTab.this);
                            // tokenReceiver stores the device's push token and sends it, with no dialog.
                            LocalBroadcastManager.getInstance(LoginEnquiryTab.this).sendBroadcast(new Intent("token_send"));
                            openHome();
                        } catch (Exception e) {
                            e.printStackTrace();
                            com.crash.reporting.CrashReporter.logException(e);
                            showMessage(LoginEnquiryTab.this, getResources().getString(R.string.error_occured), R.drawable.error);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Login", "Error: " + error.getMessage());
                closeProgressDialog();
                showMessage(LoginEnquiryTab.this, BasePage.getErrorMessage(LoginEnquiryTab.this, "Login", error), R.drawable.error);
            }
        });
    }

    /** Replaces the cached member and service lists with the ones the login brought. */
    void storeLists(JSONObject login) throws Exception {
        storeMembers(this, login.getJSONArray("MEMBERS"));
        ArrayList<OperatorModel> services = new ArrayList<>();
        JSONArray rows = login.getJSONArray("SERVICES");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject s = rows.getJSONObject(i);
            // Every field except UBSERVICES is required and throws if absent; optInt gives 0 when
            // UBSERVICES is missing.
            services.add(new OperatorModel(s.getString("SERVICEID"), s.getString("SERVICENAME"), s.getString("SMSCODE"), s.getString("SERVICETYPE"),
                    s.getString("OPERATORID"), s.getString("SERVICEMODE"), s.getString("PLANSLINK"), s.optInt("UBSERVICES")));
        }
        AppDatabaseHelper db = new AppDatabaseHelper(this);
        // The table is emptied first, so it holds exactly this login's services rather than
        // accumulating them across logins.
        db.clearTable(AppDatabaseHelper.operatorListTable);
        db.insertServices(AppDatabaseHelper.operatorListTable, services);
    }

    void openHome() {
        AppDatabaseHelper db = new AppDatabaseHelper(this);
        Cursor otpRow = db.queryWhereEquals(AppDatabaseHelper.otpStatusTable, "MobileNumber", SessionStore.getMobileNumber());
        // A row for this mobile number in the OTP status table means the OTP step was already
        // done. No cursor, or an empty one, counts as a first login.
        boolean known = otpRow != null && otpRow.getCount() > 0;
        // The cursor is closed before either branch, since only its row count is used.
        if (otpRow != null) otpRow.close();
        if (known) {
            startActivity(new Intent(this, HomePage.class));
            // Finishing here takes the login screen off the back stack, so Back from HomePage does
            // not return to it.
            finish();
        } else {
            new OtpDialogFragment().show(getFragmentManager(), "otp");
        }
    }
}
