/*
 * Runs the change-SMS-pin screen: a submit click reads the old and new pin and checks their
 * lengths. It also compares the old pin with the pin held in SessionStore, then sends a
 * ChangeSMSPin request through TaskRequest. On a "0" status the new pin is saved to SessionStore
 * and a dialog shows the server message. Its OK button clears both fields and leaves the user on
 * this screen. Back returns to settingList, the menu depends on member level, and pausing stops
 * the session timer.
 */
package com.obsavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TaskRequest;
import com.obsavel.util.CrashHandler;

public class ChangeSmspin extends BaseActivity {

    Button submitButton;

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the screen finishes and settingList is brought
        // back with CLEAR_TOP.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            finish();
            Intent intent = new Intent(this, settingList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changesmspin);

        /**** set toolbar ****/
        ActionBar actionBar = getSupportActionBar();

        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.txt_changesmspin) + "</font>"));

        // Installs the crash handler only if the current default is not already a CrashHandler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        submitButton = (Button) findViewById(R.id.btn_smspin);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fields are looked up on each click. They are locals captured by the response
                // and dialog listeners below.
                EditText oldPinInput = (EditText) findViewById(R.id.oldsmspin);
                EditText newPinInput = (EditText) findViewById(R.id.newsmspin);

                String oldSmspin = "";
                String newSmspin = "";
                oldSmspin = oldPinInput.getText().toString();
                newSmspin = newPinInput.getText().toString();
                // Holds the pin currently stored for the session, which the typed old pin must
                // match.
                String strSmspin = SessionStore.getSmsPin();

                // Each failed check shows one message, focuses a field and returns, so only the
                // first problem is reported.
                if (oldSmspin.length() == 0) {
                    BasePage.showMessage(ChangeSmspin.this, getResources().getString(R.string.plsentersmspin), R.drawable.error);
                    oldPinInput.requestFocus();
                    return;
                }
                if (newSmspin.length() == 0) {
                    BasePage.showMessage(ChangeSmspin.this, getResources().getString(R.string.plsentersmspin), R.drawable.error);
                    newPinInput.requestFocus();
                    return;
                }

                // Only the length is checked here, and both pins must be exactly four characters.
                // Focus goes to the old-pin field even when only the new one is wrong: for
                // example, old "1234" and new "12345" still focus the old pin.
                if (oldSmspin.length() != 4 || newSmspin.length() != 4) {
                    BasePage.showMessage(ChangeSmspin.this, getResources().getString(R.string.plsdigitsmspin), R.drawable.error);
                    oldPinInput.requestFocus();
                    return;
                }

                // The comparison with the stored pin is exact. An empty stored pin would fail here
                // for any four-character input.
                if (!oldSmspin.equals(strSmspin)) {
                    BasePage.showMessage(ChangeSmspin.this, "Please check your Old SMS Pin", R.drawable.error);
                    oldPinInput.requestFocus();
                    return;
                }

                // Because the old pin already matched the stored one, this rejects a new pin equal
                // to the current pin.
                if (newSmspin.equals(oldSmspin)) {
                    BasePage.showMessage(ChangeSmspin.this, "New SMS Pin must not same as Old SMS Pin", R.drawable.error);
                    newPinInput.requestFocus();
                    return;
                }

                try {

                    if (BasePage.isNetworkAvailable(ChangeSmspin.this)) {

                        // The callback ignores its result argument and reads the status and
                        // message from SessionStore.
                        new TaskRequest(ChangeSmspin.this, new TopupResponseListener() {
                            @Override
                            public void onResponse(String result) {
                                if (SessionStore.getStatusCode().equals("0")) {

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChangeSmspin.this);

                                    // Setting Dialog Title
                                    alertDialog.setTitle(R.string.app_name);

                                    // Setting Dialog Message
                                    alertDialog.setMessage(SessionStore.getResponseMessage());

                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK clears both fields and puts the cursor back in
                                            // the old-pin field, ready for another change.
                                            oldPinInput.setText("");
                                            newPinInput.setText("");
                                            oldPinInput.requestFocus();

                                        }
                                    });
                                    // The new pin is saved before the dialog is shown and before
                                    // OK clears the fields, so the text read here is still the new
                                    // pin. Later old-pin checks compare against it.
                                    SessionStore.setSmsPin(newPinInput.getText().toString());
                                    alertDialog.show();
                                } else {
                                    // On failure the stored pin is left unchanged and the server's
                                    // message is shown as an error.
                                    BasePage.showMessage(ChangeSmspin.this, SessionStore.getResponseMessage(), R.drawable.error);
                                }
                            }
                        }, oldPinInput.getText().toString(), newPinInput.getText().toString()).execute("ChangeSMSPin");
                    } else {
                        BasePage.showMessage(ChangeSmspin.this, getResources().getString(R.string.checkinternet), R.drawable.error);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    com.crash.reporting.CrashReporter.logException(ex);
                }

            }

        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // Retailer-level members and above get menu_rt; everyone else gets the sign-out-only menu.
        if (AppConfig.memberLevel>= AppConfig.retailerLevel) {
            menuInflater.inflate(R.menu.menu_rt, menu);
        } else {
            menuInflater.inflate(R.menu.menu_signout, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for any item, so unhandled ids are consumed too.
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

        return true;

    }


    @Override
    protected void onPause() {
        super.onPause();
        // The session timer stops whenever this screen is paused.
        stopSessionTimer();
    }


}
