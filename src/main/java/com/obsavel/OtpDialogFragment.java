/*
 * Collects a one-time code in a dialog, posts it with Volley to the ValidateOTP service and acts
 * on the status the server returns. onCreateView binds the views and the host activity, and
 * onActivityCreated wires the buttons. A submit with non-empty text calls validateOtp. The reply's
 * status code and message are stored in SessionStore. Status "0" records the mobile number in the
 * OTP status table if it is absent and opens HomePage, and any other status shows the server's
 * message. A progress dialog opens before the request and is closed in each branch of the response
 * and error listeners.
 */
package com.obsavel;

import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.model.SessionStore;
import com.norvalia.SoapBuilder;
import com.norvalia.data.UrlConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OtpDialogFragment extends android.app.DialogFragment {

    Button submitButton, cancelButton;
    EditText otpInput;
    TextInputLayout otpInputLayout;
    String otp;

    /**
     * Host activity, cast in onCreateView, so hosting this dialog in an activity that is not a
     * BaseActivity throws ClassCastException there. The response callbacks use it for messages,
     * the database helper and navigation.
     */
    BaseActivity activity;

    public void validateOtp(final String verificationCode) {
        // Shown before the request is built; the listeners below close it on success, server
        // error, parse failure, empty reply and network error.
        BasePage.showProgressDialog(getActivity());
        StringRequest otpRequest;

        try {
            otpRequest = new StringRequest(Request.Method.POST,
                    UrlConfig.getBaseUrl() + "service.asmx/ValidateOTP", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Response", response);
                    // Once a reply arrives, drops any other pending requests tagged "Send_Login",
                    // the same tag this request is queued under at the end of validateOtp.
                    AppController.getInstance().getRequestQueue().cancelAll("Send_Login");
                    if (response != null && !response.isEmpty()) {
                        try {
                            // Parses only the text from the first "{" through the last "}", so a
                            // JSON object surrounded by other text still parses. A reply with no
                            // "{" makes substring throw, and the catch below turns that into the
                            // inconvenience message.
                            JSONObject jsonObject = new JSONObject(response.substring
                                    (response.indexOf("{"), response.lastIndexOf("}") + 1));
                            Log.d("jsonObject", "" + jsonObject);
                            // The reply must hold an "MRRESP" object with "STMSG" and "STCODE"; a
                            // missing key throws into the same catch.
                            JSONObject obj = jsonObject.getJSONObject("MRRESP");
                            SessionStore.setResponseMessage(obj.getString("STMSG"));
                            SessionStore.setStatusCode(obj.getString("STCODE"));

                            if (SessionStore.getStatusCode().equals("0")) {

                                BasePage.closeProgressDialog();
                                AppDatabaseHelper mySQLiteHelper = new AppDatabaseHelper(activity);
                                // Looks up the session's mobile number in the OTP status table. A
                                // row with status "0" is inserted only when none exists, so
                                // repeated successful validations add no duplicates.
                                Cursor r = mySQLiteHelper.queryWhereEquals(AppDatabaseHelper.otpStatusTable, "MobileNumber", SessionStore.getMobileNumber());
                                if (r != null) {
                                    if (r.getCount() <= 0) {
                                        mySQLiteHelper.insertOtpStatus(AppDatabaseHelper.otpStatusTable, SessionStore.getMobileNumber(), "0");
                                    }
                                }
                                assert r != null;
                                r.close();

                                // HomePage replaces the login screen, as on the password-only path.
                                Intent in = new Intent(activity, HomePage.class);
                                activity.startActivity(in);
                                activity.finish();

                            } else {

                                BaseActivity.closeProgressDialog();
                                BaseActivity.showMessage(activity, SessionStore.getResponseMessage(), R.drawable.error);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Parse and lookup failures are reported to the crash reporter as well
                            // as printed, then shown to the user as a generic message.
                            com.crash.reporting.CrashReporter.logException(ex);
                            BaseActivity.closeProgressDialog();
                            BaseActivity.showMessage(activity, activity.getResources().getString(R.string.inconvinience), R.drawable.error);
                        }

                    } else {
                        BaseActivity.closeProgressDialog();
                        BaseActivity.showMessage(activity, activity.getResources().getString(R.string.inconvinience), R.drawable.error);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and timeout failures from Volley land here after the retry policy
                    // below is used up.
                    com.crash.reporting.CrashReporter.logException(error);
                    BaseActivity.closeProgressDialog();
                    BaseActivity.showMessage(activity, activity.getResources().getString(R.string.error_occured), R.drawable.error);
                }
            }) {

                // Volley calls getParams when it builds the POST body. The code travels as one
                // form field whose key is AppConfig.requestParam and whose value is the request
                // text from SoapBuilder.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put(AppConfig.requestParam,
                            SoapBuilder.createValidateOtpRequest(verificationCode));

                    return params;
                }

            };

            // Uses AppConfig.requestTimeout with one retry. With a backoff multiplier of 1.0,
            // Volley doubles the timeout for that retry.
            otpRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0F));
            AppController.getInstance().addToRequestQueue(otpRequest, "Send_Login");
        } catch (Exception ex) {
            // Failures while building or queuing the request are only printed; no message is
            // shown.
            ex.printStackTrace();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                otp = otpInput.getText().toString();
                // Only empty input is rejected; any non-empty text, digits or not, goes to
                // validateOtp unchanged.
                if (otp.length() <= 0) {
                    otpInputLayout.setErrorEnabled(true);
                    otpInputLayout.setError("Enter OTP");
                    otpInput.requestFocus();
                    return;
                } else {
                    validateOtp(otp);

                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending anything.
                getDialog().dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_otp_layout, null, false);
        otpInput = (EditText) v.findViewById(R.id.otp);
        cancelButton = (Button) v.findViewById(R.id.btnReject);
        submitButton = (Button) v.findViewById(R.id.btnAccept);
        otpInputLayout = (TextInputLayout) v.findViewById(R.id.otpInputLayout);
        activity = (BaseActivity) getActivity();
        return v;
    }
}
