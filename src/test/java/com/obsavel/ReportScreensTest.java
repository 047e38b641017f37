/*
 * Logs in, opens TransactionReportInput and OSerRptInput with the same plain intent ReportList
 * uses, and fills the form. Dates are set through their DatePickerDialogs, and the operator and
 * status are chosen on spinners. Each submit ends in one of two ways: the next screen opens with a
 * report ListView, or a message dialog appears and no screen is started. submit returns the dialog
 * that was latest before the click, and the tests hand it to nextMessage to get the message this
 * click raised.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.norvalia.BackendTest;
import com.norvalia.data.OfflineReportItem;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.RechargeItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** The transaction and offline services reports, opened as ReportList opens them. */
public class ReportScreensTest extends BackendTest {

    /** An input screen opened with the intent ReportList opens it with. */
    private static Activity open(Activity home, Class<? extends Activity> screen) {
        // The intent names only the screen class and carries no extras.
        return launch(screen, new Intent(home, screen));
    }

    /**
     * month is 1-based here, but updateDate takes a zero-based month, so month 3 becomes 2 for
     * March. Idling the main looper lets the picker's date listener update the screen before the
     * next step.
     */
    private static void pickDate(Activity screen, int id, int year, int month, int day) {
        click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the operator and the status, sends the form; returns the message dialog shown before. */
    private static AlertDialog submit(Activity screen, String operator, int status) {
        Spinner operators = (Spinner) screen.findViewById(R.id.trn_operator);
        // Spinner items are either OperatorModel, matched by service name, or plain values
        // compared directly. If several items match, the last one is selected; if none matches,
        // the selection is left as it was.
        for (int i = 0; i < operators.getCount(); i++) {
            Object item = operators.getItemAtPosition(i);
            if (operator.equals(item instanceof OperatorModel ? ((OperatorModel) item).getServiceName() : item)) operators.setSelection(i);
        }
        ((Spinner) screen.findViewById(R.id.trn_status)).setSelection(status);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.btn_trnreport);
        return before;
    }

    private static ListView reportRows(Activity input) throws Exception {
        // Takes the activity that the input screen started, then its report list.
        return (ListView) openNext(input).findViewById(R.id.listTrnReport);
    }

    @Test
    public void transactionReportListsTheMembersRowsAndSaysWhenNoneMatch() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        Activity input = open(home, TransactionReportInput.class);
        pickDate(input, R.id.setTrnFromdate, 2025, 3, 1);
        pickDate(input, R.id.setTrnTodate, 2025, 4, 30);
        // Over March to April for BSES Rajdhani with status position 0, the member has one row,
        // OFF505.
        submit(input, "BSES Rajdhani", 0);
        ListView rows = reportRows(input);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("OFF505", ((RechargeItem) rows.getAdapter().getItem(0)).getTransactionNo());

        // A fresh screen with no picked dates keeps its own default range, which matches no rows,
        // so the trnnotfound message appears and nothing is started.
        Activity today = open(home, TransactionReportInput.class);
        assertEquals(home.getString(R.string.trnnotfound), nextMessage(submit(today, "BSES Rajdhani", 0)));
        assertNull(shadowOf(today).peekNextStartedActivity());
    }

    @Test
    public void offlineServicesReportFiltersByServiceAndStatusAndRefusesAFromDateAfterTheTo() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        Activity input = open(home, OSerRptInput.class);
        pickDate(input, R.id.setTrnFromdate, 2025, 3, 1);
        pickDate(input, R.id.setTrnTodate, 2025, 4, 30);
        // Status position 1 narrows the MSEB Electricity rows in the same range to OFF501 alone.
        submit(input, "MSEB Electricity", 1);
        ListView rows = reportRows(input);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("OFF501", ((OfflineReportItem) rows.getAdapter().getItem(0)).getTransactionId());

        // The same screen with status position 3 matches nothing and shows "No Record Found".
        assertEquals("No Record Found", nextMessage(submit(input, "MSEB Electricity", 3)));

        // Swapping the dates so From follows To is refused with a message, and no report screen is
        // started.
        pickDate(input, R.id.setTrnFromdate, 2025, 4, 30);
        pickDate(input, R.id.setTrnTodate, 2025, 3, 1);
        assertEquals("From date must not be after To date", nextMessage(submit(input, "MSEB Electricity", 0)));
        assertNull(shadowOf(input).peekNextStartedActivity());
    }
}
