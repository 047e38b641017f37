/*
 * Walks the report screens the way a user reaches them: the HomePage menu, then a ReportList row
 * found by its displayed title, then each report's input and result screens, under retailer,
 * distributor and other logins. Rows are found through their string resources, so the menu tests
 * check which reports each login is offered. List contents are read by asking adapters for row
 * views, and failures are read from message dialogs. The dialog that was latest before an action
 * is passed to nextMessage to get the message that action raised.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.BackendTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ReportsTest extends BackendTest {

    /** The texts of a list's rows (a plain text row, or an icon row's txtTitle). */
    private static List<String> rows(Activity screen, int listId) {
        // Each row view comes from the adapter with no recycled view, so texts can be read whether
        // or not the ListView has laid out its rows.
        ListView list = screen.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row that is itself a TextView is read directly; any other row is read from its
            // txtTitle child.
            texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.txtTitle))).getText().toString());
        }
        return texts;
    }

    private static void clickRow(Activity screen, int listId, int title) {
        ListView list = screen.findViewById(listId);
        // Finds the row by its displayed text and asserts it exists, naming the title in the
        // failure, because an index of -1 would otherwise reach the click.
        int i = rows(screen, listId).indexOf(screen.getString(title));
        assertTrue(screen.getString(title), i >= 0);
        // The row's position i is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** HomePage's Reports entry, then one row of the report list; returns the screen it opens. */
    private static Activity openReport(Activity home, int title) throws Exception {
        // Each openNext takes the activity started by the screen before it: ReportList from
        // HomePage, then the report from ReportList.
        clickRow(home, R.id.home_menu, R.string.txt_reports);
        Activity reports = openNext(home);
        clickRow(reports, R.id.list_report, title);
        return openNext(reports);
    }

    /**
     * Same conversion as elsewhere: a 1-based month becomes updateDate's zero-based month, and the
     * main looper is idled so the date reaches the screen.
     */
    private static void pickDate(Activity screen, int id, int year, int month, int day) {
        click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String submitForMessage(Activity screen, int id) {
        // Noting the latest dialog before the click lets nextMessage return only a message raised
        // by this click.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, id);
        return nextMessage(before);
    }

    /** Answers the wallet choice with the wallet at index (0 regular, 1 DMR). */
    private static AlertDialog chooseWallet(int index) {
        // Waits for a dialog titled "Wallet Selection", since it may appear some time after the
        // click. The item at index is then chosen and confirmed with the positive button. The
        // wallet dialog is returned so a caller can wait for a message that comes after it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Wallet Selection".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog wallets = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(wallets).clickOnItem(index);
        wallets.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return wallets;
    }

    @Test
    public void retailerReportsAndOwnLedgers() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        clickRow(home, R.id.home_menu, R.string.txt_reports);
        Activity reports = openNext(home);
        List<String> titles = rows(reports, R.id.list_report);
        // The retailer's list offers the transaction report, own ledger, discount matrix and
        // member discount ledger.
        assertTrue(titles.toString(), titles.contains(home.getString(R.string.trnreport)) && titles.contains(home.getString(R.string.lbl_myledger))
                && titles.contains(home.getString(R.string.discount_matrix)) && titles.contains(home.getString(R.string.lbl_memberdiscledger)));
        // It does not offer the member ledger or member outstanding.
        assertFalse(titles.contains(home.getString(R.string.lbl_memberledger)) || titles.contains(home.getString(R.string.moutstanding)));

        clickRow(reports, R.id.list_report, R.string.lbl_myledger);
        Activity ledger = openNext(reports);
        // Only the To date is set, and it is earlier than the screen's default From date, so the
        // form is refused.
        pickDate(ledger, R.id.setLedgerTodate, 2025, 1, 1);
        assertEquals("From date must not be after To date", submitForMessage(ledger, R.id.btn_ledgerSubmit));
        pickDate(ledger, R.id.setLedgerFromdate, 2020, 1, 1);
        pickDate(ledger, R.id.setLedgerTodate, 2020, 1, 31);
        // A range with no entries gives "No Record Found".
        assertEquals("No Record Found", submitForMessage(ledger, R.id.btn_ledgerSubmit));
        // After that reply no ProgressDialog may remain showing, and no report screen may be
        // started.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertNull(shadowOf(ledger).peekNextStartedActivity());
        pickDate(ledger, R.id.setLedgerFromdate, 2025, 3, 1);
        pickDate(ledger, R.id.setLedgerTodate, 2025, 3, 31);
        // The March range opens MyLedgerReport with five entries, read from each row's
        // ledger_particulars: the first is a topup with reference TR900, and the last is a refund
        // with reference OFF503.
        click(ledger, R.id.btn_ledgerSubmit);
        Activity report = openNext(ledger);
        assertTrue(report instanceof MyLedgerReport);
        List<String> ledgerRows = new ArrayList<>();
        ListView list = report.findViewById(R.id.listLedger);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ledgerRows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ledger_particulars)).getText().toString());
        }
        assertEquals(5, ledgerRows.size());
        assertEquals("Topup from Sharma Telecom (TR900)", ledgerRows.get(0));
        assertEquals("Refund of failed bill (OFF503)", ledgerRows.get(4));

        Activity disc = openReport(home, R.string.lbl_memberdiscledger);
        // With the default dates the member discount ledger finds nothing. Moving From back to the
        // first of March gives one row: credit 25.00, debit 0.00, balance 25.00.
        assertEquals("No Record Found", submitForMessage(disc, R.id.btn));
        pickDate(disc, R.id.setLedgerFromdate, 2025, 3, 1);
        click(disc, R.id.btn);
        Activity discReport = openNext(disc);
        assertTrue(discReport instanceof MemberLedgerReport);
        ListView discList = discReport.findViewById(R.id.listmLedger);
        assertEquals(1, discList.getAdapter().getCount());
        assertEquals("Cr 25.00  Dr 0.00  Bal 25.00", ((TextView) discList.getAdapter().getView(0, null, discList)
                .findViewById(R.id.ledger_amount)).getText().toString());
    }

    @Test
    public void topupReceivedListsTheOwnRequestsWithTheirReply() throws Exception {
        Activity received = openReport(loginThroughApp("9000000005", "Anita@123"), R.string.topuprcv);
        // The list fills after its request answers, so the wait is for two rows before reading
        // them.
        waitFor(() -> ((ListView) received.findViewById(R.id.list_report)).getAdapter().getCount() == 2);
        List<String> requests = rows(received, R.id.list_report);
        // TR911 is listed before TR910, and each row ends with its status and the reply text,
        // separated by two spaces.
        assertTrue(requests.get(0), requests.get(0).contains("TR911") && requests.get(0).endsWith("REJECTED  Cash not received"));
        assertTrue(requests.get(1), requests.get(1).contains("TR910") && requests.get(1).endsWith("ACCEPTED  OK"));
        // Back on this screen starts ReportList again, rather than only finishing.
        received.onBackPressed();
        assertTrue(openNext(received) instanceof ReportList);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A member with no topup requests gets "No Record Found" instead of a list.
        openReport(loginThroughApp("9000000006", "Mohan@123"), R.string.topuprcv);
        assertEquals("No Record Found", nextMessage(before));
    }

    @Test
    public void distributorReportsMembersAndOutstanding() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        clickRow(home, R.id.home_menu, R.string.txt_reports);
        Activity reports = openNext(home);
        List<String> titles = rows(reports, R.id.list_report);
        // The distributor's list offers the member ledger, member list, member outstanding and
        // topup list.
        assertTrue(titles.toString(), titles.contains(home.getString(R.string.lbl_memberledger)) && titles.contains(home.getString(R.string.lbl_memberlst))
                && titles.contains(home.getString(R.string.moutstanding)) && titles.contains(home.getString(R.string.topuplist)));
        // It does not offer the transaction report.
        assertFalse(titles.contains(home.getString(R.string.trnreport)));

        clickRow(reports, R.id.list_report, R.string.lbl_memberlst);
        Activity members = openNext(reports);
        ListView memberRows = members.findViewById(R.id.listMemberlist);
        // The member list shows three members.
        assertEquals(3, memberRows.getAdapter().getCount());

        // A fresh ReportList is opened from HomePage, since the earlier one has already started
        // the member list.
        clickRow(home, R.id.home_menu, R.string.txt_reports);
        reports = openNext(home);
        clickRow(reports, R.id.list_report, R.string.moutstanding);
        // Wallet 0, the regular wallet, opens the outstanding report: a total of 8500.00 over
        // three rows, with 6500.00 outstanding on the first.
        chooseWallet(0);
        Activity outstanding = openNext(reports);
        assertEquals("8500.00", ((TextView) outstanding.findViewById(R.id.txt_ttloutstanding)).getText().toString());
        ListView outRows = outstanding.findViewById(R.id.listMoutstanding);
        assertEquals(3, outRows.getAdapter().getCount());
        assertEquals("Outstanding 6500.00", ((TextView) outRows.getAdapter().getView(0, null, outRows)
                .findViewById(R.id.out_outstanding)).getText().toString());
    }

    @Test
    public void memberLedgerNeedsAPickedFirm() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        Activity ledger = openReport(home, R.string.lbl_memberledger);
        AutoCompleteTextView firm = ledger.findViewById(R.id.autoCompleteTextView1);
        firm.setText("Ravi");
        // Typed text that was never picked from the suggestions is refused as an invalid firm
        // name.
        assertEquals("Firm name is not Valid", submitForMessage(ledger, R.id.btn));

        ((android.widget.Filterable) firm.getAdapter()).getFilter().filter("Ravi");
        waitFor(() -> firm.getAdapter().getCount() == 1);
        firm.getOnItemClickListener().onItemClick(null, null, 0, 0);
        pickDate(ledger, R.id.setLedgerFromdate, 2025, 4, 1);
        click(ledger, R.id.btn);
        // The DMR wallet, index 1, is refused with "Invalid wallet", and no ledger screen is
        // started.
        assertEquals("Invalid wallet", nextMessage(chooseWallet(1)));
        assertNull(shadowOf(ledger).peekNextStartedActivity());

        // The same picked firm and date with wallet 0 opens the member ledger with three rows.
        click(ledger, R.id.btn);
        chooseWallet(0);
        Activity report = openNext(ledger);
        ListView rows = report.findViewById(R.id.listmLedger);
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void discountMatrixAndItsFailureShownByReportList() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        Activity matrix = openReport(home, R.string.discount_matrix);
        ListView list = matrix.findViewById(R.id.list_report);
        // The matrix fills after its request answers, with ten services; each row gives the
        // service, its plan in brackets and a percentage.
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("MSEB Electricity  (Standard)  3.00 %", list.getAdapter().getItem(0));

        // Emptying the server's services makes the next matrix request fail.
        server.state().services.clear();
        clickRow(home, R.id.home_menu, R.string.txt_reports);
        Activity reports = openNext(home);
        clickRow(reports, R.id.list_report, R.string.discount_matrix);
        Intent opened = shadowOf(reports).getNextStartedActivity();
        // DiscountMatrix is launched by hand from the intent ReportList started, because it
        // finishes itself on failure and its result code has to be fed back to ReportList.
        Activity failed = launch(DiscountMatrix.class, opened);
        waitFor(failed::isFinishing);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(reports).receiveResult(opened, shadowOf(failed).getResultCode(), null);
        // On receiving that result, ReportList shows "No Record Found".
        assertEquals("No Record Found", nextMessage(before));
    }
}
