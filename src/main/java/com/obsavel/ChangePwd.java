/*
 * Runs the change-password screen: the user types the old and new password, plus an SMS pin when
 * that feature is on. A submit click checks the inputs locally before sending a ChangePassword
 * request through TaskRequest. Text watchers on both password fields warn while the text holds a
 * single quote, double quote or space, but they do not block typing; the submit handler repeats
 * that check and stops there. The request callback reads the outcome from SessionStore, and on
 * success a dialog's OK button closes the screen and logs out. Back, menu and pause handling
 * return to settingList, offer sign-out and stop the session timer.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TaskRequest;
import com.obsavel.util.CrashHandler;

public class ChangePwd extends BaseActivity {

    EditText oldPwdInput;
    EditText newPwdInput;
    EditText smsPinInput;
    TextInputLayout smsPinLayout;

    Button submitButton;
    /**
     * Both are filled from the fields at the start of each submit click and are only meaningful
     * after that point.
     */
    String oldPassword, newPassword;
    /**
     * These characters are rejected in passwords: the single quote, the double quote and the
     * space. Both the live watchers and the submit check use this array.
     */
    char[] forbiddenChars = new char[]{'\'', '"', ' '};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepwd);

        // Installs the crash handler only when the current default is not already a CrashHandler,
        // so opening this screen again does not replace it with a new one each time.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        /**** SET TOOLBAR ****/
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The title is wrapped in a white font tag and parsed by Html.fromHtml so it shows white
        // on the status-bar-coloured bar.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.txt_changepwd) + "</font>"));

        oldPwdInput = (EditText) findViewById(R.id.oldpwd);
        newPwdInput = (EditText) findViewById(R.id.newpwd);
        submitButton = (Button) findViewById(R.id.btn_pwd);

        smsPinInput = (EditText) findViewById(R.id.smspin);
        smsPinLayout = (TextInputLayout) findViewById(R.id.changepwd_smspin);

        boolean smsenable = SessionStore.isSmsPinEnabled();
        // The SMS pin row is shown only when SessionStore reports the feature enabled. GONE
        // removes it from the layout instead of leaving a blank gap.
        int vis = (smsenable==true ? View.VISIBLE : View.GONE);
        smsPinLayout.setVisibility(vis);
        smsPinInput.setVisibility(vis);


        oldPwdInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // Scans the whole current text, not just the inserted characters, so the warning
                // repeats on every edit while any forbidden character remains. For example, typing
                // "ab " warns once, and adding "c" to make "ab c" warns again.
                String text = s.toString();
                Boolean flag = false;

                for (char character : forbiddenChars) {
                    String strcheck = Character.toString(character);
                    if (text.contains(strcheck)) {
                        flag = true;
                    }
                }
                if (flag) {
                    BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.pwd_errormsg), R.drawable.error);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same live check as on the old-password field, applied to the new password.
        newPwdInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String text = s.toString();
                Boolean flag = false;

                for (char character : forbiddenChars) {
                    String strcheck = Character.toString(character);
                    if (text.contains(strcheck)) {
                        flag = true;
                    }
                }
                if (flag) {
                    BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.pwd_errormsg), R.drawable.error);

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checks below run in a fixed order. Each failure shows one message, focuses
                // the field at fault and returns, so only the first problem is reported.
                oldPassword = oldPwdInput.getText().toString();
                newPassword = newPwdInput.getText().toString();
                if (oldPassword.length() == 0) {
                    BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.entrPassword), R.drawable.error);

                    oldPwdInput.requestFocus();
                    return;
                }
                if (newPassword.length() == 0) {
                    BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.entrPassword), R.drawable.error);

                    newPwdInput.requestFocus();
                    return;
                }

                // Rejects a new password that is exactly the same as the old one; the comparison
                // is case-sensitive.
                if (newPassword.equals(oldPassword)) {
                    BasePage.showMessage(ChangePwd.this, "New Password must not same as Old Password", R.drawable.error);

                    newPwdInput.requestFocus();
                    return;
                }

                // The typed old password must equal the one SessionStore holds for this session,
                // exactly and case-sensitively.
                if (!oldPassword.equals(SessionStore.getPassword())) {
                    BasePage.showMessage(ChangePwd.this, "Please Enter Correct Old Password", R.drawable.error);

                    oldPwdInput.requestFocus();
                    return;
                }

                // This character check is reached only after the old password has already matched
                // the stored one.
                if (oldPassword.length() > 0) {
                    for (char c : forbiddenChars) {

                        if (oldPassword.contains(Character
                                .toString(c))) {
                            BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.pwd_errormsg), R.drawable.error);

                            return;
                        }
                    }
                }
                if (newPassword.length() > 0) {
                    for (char c : forbiddenChars) {

                        if (newPassword.contains(Character
                                .toString(c))) {
                            BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.pwd_errormsg), R.drawable.error);

                            return;
                        }
                    }
                }
                // The pin setting is read again at click time rather than taken from the
                // visibility chosen in onCreate. validateSmsPin comes from BaseActivity, and the
                // text shown on failure is BasePage.validationMessage rather than a fixed string.
                if (SessionStore.isSmsPinEnabled()==true) {
                    String strsmspin = smsPinInput.getText().toString();
                    if (!validateSmsPin(ChangePwd.this, strsmspin)) {
                        BasePage.showMessage(ChangePwd.this, BasePage.validationMessage, R.drawable.error);
                        smsPinInput.requestFocus();
                        return;
                    }
                }

                // Any exception thrown while building or starting the request is printed and
                // reported, and no message is shown to the user.
                try {
                    if (BasePage.isNetworkAvailable(ChangePwd.this)) {
                        // The values are re-read from the fields; within this click handler they
                        // equal oldPassword and newPassword. The string passed to execute names
                        // the operation to run.
                        new TaskRequest(ChangePwd.this,
                                new TopupResponseListener() {

                                    @Override
                                    public void onResponse(
                                            String result) {
                                        // The callback ignores result and reads the status and
                                        // message from SessionStore. Only the status "0" counts as
                                        // success.
                                        if (SessionStore.getStatusCode().equals("0")) {

                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangePwd.this);

                                            // Setting Dialog Title
                                            alertDialog.setTitle(R.string.app_name);

                                            // Setting Dialog Message
                                            alertDialog.setMessage(SessionStore.getResponseMessage());

                                            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // OK first closes this screen and then calls logout,
                                                    // so the user does not stay signed in on this screen
                                                    // after the change.
                                                    finish();
                                                    logout(ChangePwd.this);
                                                }
                                            });
                                            alertDialog.show();
                                        } else {
                                            // Any non-zero status shows the server's message as an
                                            // error, and the fields keep their text so the user
                                            // can retry.
                                            BasePage.showMessage(ChangePwd.this, SessionStore.getResponseMessage(), R.drawable.error);
                                        }

                                    }
                                }, oldPwdInput.getText().toString(), newPwdInput.getText().toString()).execute("ChangePassword");
                    } else {
                        // No request is sent without a network connection.
                        BasePage.showMessage(ChangePwd.this, getResources().getString(R.string.checkinternet), R.drawable.error);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    com.crash.reporting.CrashReporter.logException(ex);
                }
            }

        });


    }

    @Override
    public void onBackPressed() {
        // An open navigation drawer takes the back press first. Only when it is closed does back
        // leave the screen.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            Intent intent = new Intent(this, settingList.class);
            // CLEAR_TOP brings an existing settingList back to the top and removes any activities
            // above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            MenuInflater menuInflater = getMenuInflater();
            // Members at or above retailer level get the menu_rt menu; all others get a menu with
            // only sign-out.
            if (AppConfig.memberLevel>= AppConfig.retailerLevel) {
                menuInflater.inflate(R.menu.menu_rt, menu);
            } else {
                menuInflater.inflate(R.menu.menu_signout, menu);
            }
        } catch (NumberFormatException ex) {
            Toast.makeText(ChangePwd.this, getResources().getString(R.string.numberformaterror), Toast.LENGTH_LONG).show();
            com.crash.reporting.CrashReporter.logException(ex);

        }
        // Returning true makes the menu show even when the NumberFormatException branch ran.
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
            default:
                break;

        }
        // Returns true for every item, so ids that no case handles are consumed as well.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The session timer is stopped each time this screen leaves the foreground.
        stopSessionTimer();
    }
}
