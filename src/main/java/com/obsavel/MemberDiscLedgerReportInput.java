/*
 * Lets the user pick a from and to date with two picker dialogs, checks the range, and requests
 * the member discount ledger through LedgerRequest under the name GetMemberDiscLedger. The date
 * parts live in static ints that onCreate resets to today and that each picker callback
 * overwrites. The submit handler validates with those ints but sends the strings taken from the
 * two text views. When SessionStore then holds status code "0" it opens MemberLedgerReport; any
 * other code shows the server's message.
 */
package com.obsavel;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.AppConfig;
import com.norvalia.listeners.LedgerListener;
import com.norvalia.model.LedgerItem;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.LedgerRequest;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Input screen for the member discount ledger: it collects only a from/to date range and opens
 * MemberLedgerReport when the server answers with status "0".
 */
public class MemberDiscLedgerReportInput extends BaseActivity {

/**
 * fromDate and toDate are copied from the label text at submit time and are the strings handed to
 * LedgerRequest; todayText is the first label, built as day/month/year without zero padding.
 */
String fromDate, toDate,todayText;
Button submitButton;
Calendar  calendar;
/**
 * The date parts below are static, so they are shared by every instance of this activity;
 * the newest onCreate resets them.
 */
TextView fromDateView, toDateView;

/**
 * Months are stored 1-based here (January is 1), while Calendar and DatePickerDialog use 0-based
 * months, hence +1 when reading and -1 when opening a picker.
 */
private static int fromYear,fromMonth,fromDay,toYear,toMonth,toDay;
private DatePickerDialog fromDatePicker,toDatePicker;
AutoCompleteTextView autoCompleteField;

Boolean flagEnabled =false;



@Override
public void onBackPressed() {

    // Close the drawer if it is open, otherwise go back to the report list
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
        drawerLayout.closeDrawer(Gravity.START);
    else {
        // finish runs before the new screen starts; FLAG_ACTIVITY_CLEAR_TOP closes any activities
        // stacked above an existing ReportList instead of piling another copy on top.
        finish();
        Intent intent = new Intent(this, ReportList.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.memberledger);

        // Installs the crash handler at most once per process: if the default handler is already a
        // CrashHandler, creating this screen again leaves it as it is.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        ActionBar ab = getSupportActionBar();
        assert ab != null;
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The HTML font tag renders the title text white on the status-bar coloured action bar.
        ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.lbl_memberdiscledger) + "</font>"));


        fromDateView = (TextView)findViewById(R.id.setLedgerFromdate);

        toDateView = (TextView)findViewById(R.id.setLedgerTodate);

        submitButton = (Button)findViewById(R.id.btn);

        calendar = Calendar.getInstance();
        fromYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so adding 1 gives the month number the user sees; both ends
        // of the range start at today.
        fromMonth = calendar.get(Calendar.MONTH) + 1;
        fromDay = calendar.get(Calendar.DAY_OF_MONTH);
        toYear=fromYear;
        toMonth=fromMonth;
        toDay=fromDay;

        todayText = (fromDay) + "/" +(fromMonth) + "/" + (fromYear);
        fromDateView.setText(todayText);
        toDateView.setText(todayText);

        fromDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                fromDatePicker = new DatePickerDialog(MemberDiscLedgerReportInput.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int yearSelected, int monthOfYear, int dayOfMonth) {
                        fromDay=dayOfMonth;
                        // Picking day 5 in month index 2 stores fromDay 5 and fromMonth 3, so the
                        // label reads "5/3/" plus the year and a trailing space, and that space is
                        // also carried into fromDate at submit.
                        fromMonth=monthOfYear;
                        fromMonth++;
                        fromYear=yearSelected;
                        fromDateView.setText(new StringBuilder().append(fromDay)
                                .append("/").append((fromMonth)).append("/").append(fromYear).append(" "));
                    }
                }, fromYear, fromMonth - 1, fromDay);
                fromDatePicker.show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toDatePicker = new DatePickerDialog(MemberDiscLedgerReportInput.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view,int yearSelected, int monthOfYear, int dayOfMonth) {
                        // Same scheme as the from picker, but it writes only the to fields, so the
                        // two ends can be set independently and in either order.
                        toDay=dayOfMonth;
                        toMonth=monthOfYear;
                        toMonth++;
                        toYear=yearSelected;
                        toDateView.setText(new StringBuilder().append(toDay)
                                .append("/").append((toMonth)).append("/").append(toYear).append(" "));
                    }
                }, toYear, toMonth - 1, toDay);
                toDatePicker.show();
            }
        });
        autoCompleteField=(AutoCompleteTextView)findViewById(R.id.autoCompleteTextView1);
        // This screen shares the memberledger layout but takes no firm, so the firm field is
        // hidden.
        autoCompleteField.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            // An empty label stops the request before the range is validated.
            if(fromDateView.getText().toString().length()==0 || toDateView.getText().toString().length()==0)
            {
                BasePage.showMessage(MemberDiscLedgerReportInput.this, getResources().getString(R.string.plsenterdate), R.drawable.error);
                return;
            }
            else
            {
                fromDate=fromDateView.getText().toString();
                toDate=toDateView.getText().toString();

                // Validation reads the static numeric parts, not the label text, so the ints and
                // the labels must change together; only a true result sends the request.
                if ( validateDateRange(MemberDiscLedgerReportInput.this,fromMonth,fromYear,fromDay, toMonth,toYear, toDay, "validatebothFromToDate") == true) {

                    try {
                        // Any exception from building or sending the request is only printed, and
                        // the screen stays as it is.
                        fetchLedger(MemberDiscLedgerReportInput.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            }


        });


    }
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Members at or above retailer level get the retailer menu; all others get only sign-out.
    if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
        getMenuInflater().inflate(R.menu.menu_rt, menu);
    } else {
        getMenuInflater().inflate(R.menu.menu_signout, menu);
    }
    return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case R.id.action_signout:
            logout(MemberDiscLedgerReportInput.this);
            break;

        case R.id.action_recharge_status:
            showRechargeStatus(MemberDiscLedgerReportInput.this);

            break;

    }
    // Returns true for every item, including ids not matched above.
    return true;
}


private void fetchLedger(final Context context)
    {
        // Sends one request when the network is available; otherwise it shows the no-internet
        // message and sends nothing.
        if(isNetworkAvailable(context))
        {

            // An empty firm name and wallet 0 are passed where MemberLedger passes the chosen firm
            // and wallet; the five trailing strings are handed to the request unchanged.
            LedgerRequest rptledger = new LedgerRequest(MemberDiscLedgerReportInput.this, fromDate, toDate,new LedgerListener()
            {
                @Override
                public void onLedgerReceived(ArrayList<LedgerItem> stmt) {

                    // The outcome is read from SessionStore's status code, not from the list
                    // argument; on "0" the report opens with a slide animation and this screen is
                    // finished and removed from the stack.
                    if (SessionStore.getStatusCode().equals("0")) {
                        Intent intreport = new Intent(MemberDiscLedgerReportInput.this, MemberLedgerReport.class);
                        startActivity(intreport);
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        finish();
                    } else {
                        BasePage.showMessage(MemberDiscLedgerReportInput.this, SessionStore.getResponseMessage(), R.drawable.error);
                    }
                }
            }, "", 0, "TRNDATE", "PARTICULARS", "CRAMT", "DRAMT", "BALANCE");
            rptledger.send("GetMemberDiscLedger");
        }
        else
        {
            BasePage.showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
        }
    }


    @Override
    protected void onPause() {

        super.onPause();
        // The session timer is stopped whenever this screen leaves the foreground.
        stopSessionTimer();
    }
}
