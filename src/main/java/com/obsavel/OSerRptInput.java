/*
 * Collects filters for the offline utility service report and requests it. onCreate fills the
 * status spinner from two parallel string arrays and the operator spinner from getOperatorList,
 * and seeds both date labels with today. Each label opens a DatePickerDialog that updates the
 * static date parts. The report button validates the inputs and date range, then runs
 * OfflineReportTask. If SessionStore's status code is "0" it opens OSerReport; otherwise it shows
 * the server's message. Back goes to ReportList.
 */
package com.obsavel;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.listeners.OfflineReportListener;
import com.norvalia.data.OfflineReportItem;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.OfflineReportTask;
import com.obsavel.adapter.PaymentModeAdapter;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class OSerRptInput extends BaseActivity {

    /**
     * The date parts below are static, so they belong to the class rather than to one screen
     * instance, and a newer instance overwrites them.
     */
    TextView fromDateView;
    TextView toDateView;

    /**
     * Month fields hold 1 to 12 for display, one more than the zero-based month used by Calendar
     * and DatePickerDialog.
     */
    static int fromYear;
    static int fromMonth;
    static int fromDay;
    static int toYear;
    static int toMonth;
    static int toDay;
    Spinner statusSpinner, operatorSpinner;
    Button reportButton;
    Calendar calendar;
    String statusId, operatorId, fromDate, toDate, todayDate;
    private DatePickerDialog fromDatePicker;
    private DatePickerDialog toDatePicker;
    /**
     * Indices here line up with the operator spinner's rows, which is how a selected row is mapped
     * back to a service id.
     */
    private ArrayList<OperatorModel> operatorList = null;

    /**
     * Maps each status label shown in the spinner to its id from R.array.statusID; if two labels
     * are equal, the later id wins.
     */
    HashMap<String, String> statusIdMap;

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            // Unlike the other screens, back returns to ReportList, cleared to the top of the
            // task.
            Intent upIntent = new Intent(this, ReportList.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactionreportinput);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(OSerRptInput.this));
        }

        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.utility_service_report) + "</font>"));

        reportButton = (Button) findViewById(R.id.btn_trnreport);
        operatorList = new ArrayList<>();

        statusIdMap = new HashMap<>();

        fromDateView = (TextView) findViewById(R.id.setTrnFromdate);

        toDateView = (TextView) findViewById(R.id.setTrnTodate);

        statusSpinner = (Spinner) findViewById(R.id.trn_status);
        operatorSpinner = (Spinner) findViewById(R.id.trn_operator);

        String[] statusTypes = getResources().getStringArray(R.array.statusOption);
        String[] statusTypesId = getResources().getStringArray(R.array.statusID);

        ArrayList<String> statusList = new ArrayList<>(Arrays.asList(statusTypes));

        // statusID must have at least as many entries as statusOption, paired by index; a shorter
        // array makes this loop throw outside any try.
        for (int i = 0; i < statusTypes.length; i++) {
            statusIdMap.put(statusTypes[i], statusTypesId[i]);
        }

        PaymentModeAdapter adapter_status = new PaymentModeAdapter(OSerRptInput.this,
                R.layout.listview_raw, R.id.desc, statusList);
        statusSpinner.setAdapter(adapter_status);

        try {
            // If this returns null, size() throws and the catch shows an error, leaving
            // operatorList null and the spinner without an adapter. The button then stops the
            // request, because an empty spinner reports position -1.
            operatorList = getOperatorList(OSerRptInput.this);

            String[] optype = new String[operatorList.size()];

            // Names are copied in list order so spinner position i matches operatorList index i.
            for (int i = 0; i < operatorList.size(); i++) {
                optype[i] = operatorList.get(i).getServiceName();
            }

            ArrayList<String> optypeList = new ArrayList<>(Arrays.asList(optype));


            PaymentModeAdapter adapter_oper = new PaymentModeAdapter(OSerRptInput.this,
                    R.layout.listview_raw, R.id.desc, optypeList);
            operatorSpinner.setAdapter(adapter_oper);

        } catch (IndexOutOfBoundsException | NullPointerException ex) {
            ex.printStackTrace();
            com.crash.reporting.CrashReporter.logException(ex);
            BasePage.showMessage(OSerRptInput.this, getResources().getString(R.string.error_occured), R.drawable.error);
        }

        calendar = Calendar.getInstance();

        fromYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added. Day 5 of month index 2 gives todayDate
        // "5/3/" plus the year, with no zero padding.
        fromMonth = calendar.get(Calendar.MONTH) + 1;
        fromDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Both ends of the range start on the same day.
        toYear = fromYear;
        toMonth = fromMonth;
        toDay = fromDay;

        todayDate = (fromDay) + "/" + (fromMonth) + "/" + fromYear;
        fromDateView.setText(todayDate);
        toDateView.setText(todayDate);

        fromDateView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // The dialog opens on the current from-date, with the month lowered by 1 for the
                // zero-based picker, so reopening shows the last pick.
                fromDatePicker = new DatePickerDialog(OSerRptInput.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker,
                                          int selectedYear, int selectedMonth, int selectedDay) {

                        fromDay = selectedDay;
                        // Adding 1 turns the picker's zero-based month back into the 1-to-12 form
                        // used for the label and for validation.
                        fromMonth = selectedMonth + 1;
                        fromYear = selectedYear;

                        fromDateView.setText(fromDay + "/" + fromMonth + "/" + fromYear + " ");
                    }
                }, fromYear, fromMonth - 1, fromDay);
                fromDatePicker.show();
            }
        });

        toDateView.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                // Works like the from-date picker but reads and writes the to-date parts.
                toDatePicker = new DatePickerDialog(OSerRptInput.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        toDay = selectedDay;
                        toMonth = selectedMonth + 1;
                        toYear = selectedYear;
                        toDateView.setText(toDay + "/" + toMonth + "/" + toYear + " ");
                    }
                }, toYear, toMonth - 1, toDay);
                toDatePicker.show();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The checks run in order and stop at the first failure, showing a message and
                // focusing that view.
                if (fromDateView.getText().toString().length() == 0) {
                    BasePage.showMessage(OSerRptInput.this, getResources().getString(R.string.selectdate), R.drawable.error);
                    fromDateView.requestFocus();

                } else if (toDateView.getText().toString().length() == 0) {
                    BasePage.showMessage(OSerRptInput.this, getResources().getString(R.string.selectdate), R.drawable.error);
                    toDateView.requestFocus();

                } else if (statusSpinner.getSelectedItemPosition() < 0) {
                    BasePage.showMessage(OSerRptInput.this, getResources().getString(R.string.plsselectstatusoption), R.drawable.error);
                    statusSpinner.requestFocus();

                } else if (operatorSpinner.getSelectedItemPosition() < 0) {
                    BasePage.showMessage(OSerRptInput.this, getResources().getString(R.string.plsselectoperatoroption), R.drawable.error);
                    operatorSpinner.requestFocus();

                } else {
                    String value = statusSpinner.getSelectedItem().toString();
                    // The selected label is mapped to its status id through statusIdMap.
                    statusId = statusIdMap.get(value);
                    // This relies on the spinner rows and operatorList sharing the same order.
                    operatorId = operatorList.get(operatorSpinner.getSelectedItemPosition()).getServiceId();
                    fromDate = fromDateView.getText().toString();
                    toDate = toDateView.getText().toString();

                    // The static parts are passed as month, year and day for each end. The request
                    // goes ahead only if validateDateRange returns true.
                    if (validateDateRange(OSerRptInput.this, fromMonth, fromYear, fromDay, toMonth,
                            toYear, toDay, "validatebothFromToDate")) {

                        try {
                            if (BasePage.isNetworkAvailable(OSerRptInput.this)) {
                                // The dates are sent as the label text in d/m/yyyy form, along
                                // with the operator id and status id.
                                OfflineReportTask rtt = new OfflineReportTask(OSerRptInput.this, new OfflineReportListener() {
                                    @Override
                                    public void onReportLoaded(ArrayList<OfflineReportItem> mOfflineReports) {
                                        // The callback ignores its list argument and decides by
                                        // SessionStore's status code; OSerReport reads the results
                                        // from the static report list.
                                        String mResult = SessionStore.getStatusCode();

                                        if (mResult.equals("0")) {
                                            Intent in = new Intent(OSerRptInput.this, OSerReport.class);
                                            startActivityForResult(in, 50);
                                            // overridePendingTransition is called right after
                                            // startActivityForResult so the slide animation
                                            // applies to this transition.
                                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                        } else {
                                            BasePage.showMessage(OSerRptInput.this, SessionStore.getResponseMessage(), R.drawable.error);
                                        }
                                    }
                                }, fromDate, toDate, operatorId, statusId);
                                rtt.start("GetOfflineTransactionReport");


                            } else {
                                BasePage.showMessage(OSerRptInput.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                            }
                        } catch (Exception ex) {
                            // Errors while creating or starting the task are printed and reported,
                            // but no message is shown.
                            ex.printStackTrace();
                            com.crash.reporting.CrashReporter.logException(ex);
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

            if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
                inflater.inflate(R.menu.menu_rt, menu);
            } else {
                inflater.inflate(R.menu.menu_signout, menu);
            }
        } catch (NumberFormatException ex) {
            com.crash.reporting.CrashReporter.logException(ex);
        }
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
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause calls stopSessionTimer after super, including when OSerReport opens on top
        // of this screen.
        stopSessionTimer();
    }

}
