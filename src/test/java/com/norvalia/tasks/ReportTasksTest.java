package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvalia.BackendTest;
import com.norvalia.model.LedgerItem;
import com.norvalia.model.OutstandingItem;
import com.norvalia.model.RechargeItem;
import com.norvalia.model.SessionStore;
import com.obsavel.AlertDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** The list tasks against the back end stand-in, with the key names their screens pass. */
public class ReportTasksTest extends BackendTest {

    private Activity activity;
    private ArrayList<?> rows;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        rows = null;
    }

    @Test
    public void lastRechargeListsTheNewestTransactionsFirst() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        new LastRechargeTask(activity, r -> rows = r, "TRNNO", "SERNAME", "CUSTNO", "AMT", "STATUS", "TRNDATE", "OPRID",
                "STATUSMSG", "SERID", "SERTYPE").execute("GetLastRecharge");
        waitFor(() -> rows != null);
        assertEquals(5, LastRechargeTask.rechargeList.size());
        RechargeItem first = LastRechargeTask.rechargeList.get(0);
        assertEquals("OFF505", first.getTransactionNo());
        assertEquals("BSES Rajdhani", first.getServiceName());
        assertEquals("PENDING", first.getStatus());
    }

    private void outstanding(String memberCode) {
        new MemberOutstandingTask(activity, r -> rows = r, memberCode, 1, "MEMBERID", "MEMBERCODE", "FIRMNAME",
                "REFILL", "RECEIVED", "DEBIT", "OUTSTANDING").execute("GetMemberOutstanding");
        waitFor(() -> rows != null);
    }

    @Test
    public void memberOutstandingFillsTheRowsAndTheTotal() throws Exception {
        loginAs("9000000003", "Deepak@123");
        outstanding("");
        assertEquals(3, OutstandingData.outstandingList.size());
        OutstandingItem ravi = OutstandingData.outstandingList.get(0);
        assertEquals("RT3001", ravi.getMemberCode());
        assertEquals("5000.00", ravi.getBalance());
        assertEquals("8500.00", ravi.getRefill());
        assertEquals("6500.00", ravi.getOutstanding());
        assertEquals("8500.00", OutstandingData.totalOutstanding);
    }

    @Test
    public void memberOutstandingOfAnUnknownMemberFails() throws Exception {
        loginAs("9000000003", "Deepak@123");
        outstanding("RT9999");
        assertTrue(rows.isEmpty());
        assertNotEquals("0", SessionStore.getStatusCode());
        assertEquals("Member not found.", SessionStore.getResponseMessage());
    }

    private void ledger(String method, String from, String to, String member, int wallet) {
        new LedgerRequest(activity, from, to, r -> rows = r, member, wallet, "TRNDATE", "PARTICULARS", "CRAMT", "DRAMT", "BALANCE").send(method);
        waitFor(() -> rows != null);
    }

    @Test
    public void memberLedgerFiltersAChildMembersRowsByDate() throws Exception {
        loginAs("9000000003", "Deepak@123");
        ledger("GetMemberLedger", "1/4/2025", "12/4/2025 ", "Ravi Mobile Point", 1);
        assertEquals(2, LedgerRequest.ledgerList.size());
        LedgerItem first = LedgerRequest.ledgerList.get(0);
        assertEquals("2/4/2025", first.getTransactionDate());
        assertEquals("2500.00", first.getCreditAmount());
        assertEquals("6770.00", first.getBalance());
        assertEquals("10/4/2025", LedgerRequest.ledgerList.get(1).getTransactionDate());
    }

    @Test
    public void discountLedgerGivesTheOwnDiscountRows() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        ledger("GetMemberDiscLedger", "1/1/2025", "31/12/2025", "", 0);
        assertEquals(1, LedgerRequest.ledgerList.size());
        assertEquals("25.00", LedgerRequest.ledgerList.get(0).getBalance());
    }

    @Test
    public void transactionReportFiltersByDateAndStatus() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        new TransactionReportTask(activity, r -> rows = r, "1/3/2025 ", "31/3/2025 ", "", "SUCCESS", "TRNNO", "TRNDATE",
                "CUSTOMERMOBILE", "AMOUNT", "STATUSTEXT", "SERVICENAME", "SERVICEID", "SERVICETYPE", "OPRID", "STATUSMSG")
                .callService("GetTransactionReport");
        waitFor(() -> rows != null);
        assertEquals(2, TransactionReportTask.transactions.size());
        assertEquals("OFF502", TransactionReportTask.transactions.get(0).getTransactionNo());
        assertEquals("9823011111", TransactionReportTask.transactions.get(1).getCustomerNo());
    }

    @Test
    public void transactionStatusFindsOneTransactionByNumber() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        new TransactionStatusTask(activity, r -> rows = r, "OFF503", "", "TRNNO", "TRNDATE", "CUSTOMERMOBILE", "AMOUNT",
                "STATUSTEXT", "SERVICENAME", "SERVICEID", "SERVICETYPE", "OPRID").callService("GetTransactionStatus");
        waitFor(() -> rows != null);
        assertEquals("0", SessionStore.getStatusCode());
        assertEquals(1, TransactionStatusTask.transactionList.size());
        assertEquals("FAILURE", TransactionStatusTask.transactionList.get(0).getStatus());
    }
}
