/*
 * Changes the logged-in user's mobile number. The button handler checks locally, in order, that
 * the old number is given, the new number is given, the two differ, both are exactly 10
 * characters, the old one equals the session's number and, when that feature is on, the SMS PIN is
 * valid. The first failed check shows a message and stops. Only after all pass, and only with a
 * network, does it send ChangeMobileNo; on status "0" it stores the new number in the session and
 * the OTP status table and shows the server message. Back returns to settingList unless the drawer
 * is open.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.model.SessionStore;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.tasks.TaskRequest;
import com.obsavel.util.CrashHandler;

public class ChangeMobNo extends BaseActivity {

    EditText oldMobileInput, newMobileInput, smsPinInput;
    Button changeButton;
    TextInputLayout smsPinLayout;
    /**
     * Created in onCreate and used only after a successful change, to update the number stored in
     * the OTP status table.
     */
    AppDatabaseHelper databaseHelper;

    /**
     * The first back press only closes an open drawer. Otherwise the screen finishes and opens
     * settingList, and CLEAR_TOP removes screens stacked above an existing settingList.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            Intent intent = new Intent(ChangeMobNo.this, settingList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changemobno);
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, "ChangeMobileNo"));
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The font tag inside Html.fromHtml colours the title white whatever title colour the
        // theme sets.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.changemobileno) + "</font>"));
        changeButton = (Button) findViewById(R.id.btn_changemobno);
        smsPinInput = (EditText) findViewById(R.id.smspin);
        oldMobileInput = (EditText) findViewById(R.id.oldmobno);
        newMobileInput = (EditText) findViewById(R.id.newmobno);
        smsPinLayout = (TextInputLayout) findViewById(R.id.changemob_smspin);
        databaseHelper = new AppDatabaseHelper(this);
        // The PIN field and its layout share one visibility taken from the session flag, so when
        // SMS PIN is off both are GONE and take no space.
        int pinVisibility = SessionStore.isSmsPinEnabled() ? View.VISIBLE : View.GONE;
        smsPinLayout.setVisibility(pinVisibility);
        smsPinInput.setVisibility(pinVisibility);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldMobileNo = oldMobileInput.getText().toString();
                String newMobileNo = newMobileInput.getText().toString();
                String smsPin = smsPinInput.getText().toString();
                // The session is reloaded on every tap, so the old-number check compares against
                // the session's current number.
                SessionStore.loadSession();
                String loggedInMobNo = SessionStore.getMobileNumber();
                if (oldMobileNo.length() == 0) {
                    showMessage(ChangeMobNo.this, getResources().getString(R.string.plsentermobno), R.drawable.error);
                    oldMobileInput.requestFocus();
                } else {
                    if (newMobileNo.length() == 0) {
                        showMessage(ChangeMobNo.this, getResources().getString(R.string.plsentermobno), R.drawable.error);
                        newMobileInput.requestFocus();
                    } else if (newMobileNo.equals(oldMobileNo)) {
                        showMessage(ChangeMobNo.this, "New Mobile No must not same as Old Mobile No", R.drawable.error);
                    } else {
                        // Only length is checked here: "98765" fails with the digit-count message
                        // and focus moves to the new-number field, while any 10-character text
                        // passes.
                        if ((newMobileNo.length() == 10) && (oldMobileNo.length() == 10)) {
                            if (oldMobileNo.equals(loggedInMobNo)) {
                                // The PIN is validated only when the feature is on; a failure
                                // shows the inherited validationMessage and stops before any
                                // request is sent.
                                if (SessionStore.isSmsPinEnabled() && !validateSmsPin(ChangeMobNo.this, smsPin)) {
                                    showMessage(ChangeMobNo.this, validationMessage, R.drawable.error);
                                    smsPinInput.requestFocus();
                                    return;
                                }
                                try {
                                    if (BasePage.isNetworkAvailable(ChangeMobNo.this)) {
                                        new TaskRequest(ChangeMobNo.this, new TopupResponseListener() {
                                            @Override
                                            public void onResponse(String result) {
                                                // The outcome comes from SessionStore's status code,
                                                // not from the result string.
                                                if (SessionStore.getStatusCode().equals("0")) {
                                                    final AlertDialog.Builder builder = new AlertDialog.Builder(ChangeMobNo.this);
                                                    builder.setTitle(R.string.app_name);
                                                    builder.setMessage(SessionStore.getResponseMessage());
                                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // OK only resets the form, and the PIN field is
                                                            // cleared only when it is in use.
                                                            oldMobileInput.setText("");
                                                            newMobileInput.setText("");
                                                            if (SessionStore.isSmsPinEnabled()) {
                                                                smsPinInput.setText("");
                                                            }
                                                            oldMobileInput.requestFocus();
                                                        }
                                                    });
                                                    // Local state changes before the dialog is shown, so
                                                    // from the next tap the new number is the one the
                                                    // old-number check expects.
                                                    SessionStore.setMobileNumber(newMobileNo);
                                                    databaseHelper.updateMobileNumber(AppDatabaseHelper.otpStatusTable, newMobileNo, oldMobileNo);
                                                    builder.show();
                                                } else {
                                                    showMessage(ChangeMobNo.this, SessionStore.getResponseMessage(), R.drawable.error);
                                                }
                                            }
                                        }, oldMobileInput.getText().toString(), newMobileInput.getText().toString()).execute("ChangeMobileNo");
                                    } else {
                                        // Offline, nothing is sent and the fields keep their
                                        // contents.
                                        showMessage(ChangeMobNo.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                                    }

                                } catch (Exception e) {

                                    // Exceptions raised while starting the request are only
                                    // logged, so the user gets no message.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                }
                            } else {
                                showMessage(ChangeMobNo.this, getResources().getString(R.string.plsenteroldmobcorrect), R.drawable.error);
                                oldMobileInput.requestFocus();
                            }
                        } else {
                            showMessage(ChangeMobNo.this, getResources().getString(R.string.plsenterdigitmobno), R.drawable.error);
                            newMobileInput.requestFocus();
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            // Members at or above the retailer level get menu_rt and lower levels get
            // menu_signout; returning true always shows the inflated menu.
            if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
                inflater.inflate(R.menu.menu_rt, menu);
            } else {
                inflater.inflate(R.menu.menu_signout, menu);
            }
        } catch (NumberFormatException e) {
            Toast.makeText(ChangeMobNo.this, getResources().getString(R.string.numberformaterror), Toast.LENGTH_LONG).show();
            com.crash.reporting.CrashReporter.logException(e);
        }

        return true;
    }

    /**
     * Handles the sign-out and recharge-status items. Every item, including unknown ones, returns
     * true, so selection never reaches BaseActivity's handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_signout:
                logout(ChangeMobNo.this);
                break;
            case R.id.action_recharge_status:
                showRechargeStatus(ChangeMobNo.this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * BaseActivity's onPause runs first and removes the token receiver; then the session timer is
     * stopped each time this screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopSessionTimer();
    }
}
