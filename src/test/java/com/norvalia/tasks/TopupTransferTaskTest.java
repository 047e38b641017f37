/*
 * Runs TopupTransferTask against the back end while logged in as a parent member, and checks each
 * outcome in two places: the status string passed to the listener, and the balances held in the
 * server's own state, looked up by mobile number. A refused debit must leave both members'
 * balances and the session balance unchanged. Two transfers queued together while the shared
 * Volley queue is stopped must each move their own amount.
 */
package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.norvalia.AppController;
import com.norvalia.BackendTest;
import com.norvalia.model.SessionStore;
import com.obsavel.AlertDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

/**
 * The balance tasks through TopupTransferTask: a debit above the member's balance is refused, and
 * transfers sent at once each go through.
 */
public class TopupTransferTaskTest extends BackendTest {

    /**
     * The listener's status string; null until the answer comes.
     */
    private String result;

    /**
     * Builds a fresh activity for each run, and clears result before executing, so that waitFor
     * waits for this call's answer.
     */
    private void run(String method, String memberCode, double amount, int wallet, String remarks, String extra) {
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        result = null;
        new TopupTransferTask(activity, r -> result = r, memberCode, amount, wallet, remarks, extra, "BALANCE", "DISCOUNT", "TRUE").execute(method);
        waitFor(() -> result != null);
    }

    @Test
    public void memberDebitAboveTheChildsBalanceIsRefused() throws Exception {
        loginAs("9000000003", "Deepak@123");
        String balanceBefore = SessionStore.getBalance();
        // The member RT3003 holds 0.00, so debiting 100 from it is refused with a non-zero status.
        run("MemberDebit", "RT3003", 100, 1, "Wrong transfer", "");
        assertNotEquals("0", result);
        // The status given to the listener is the same value stored in SessionStore.
        assertEquals(result, SessionStore.getStatusCode());
        assertTrue(SessionStore.getResponseMessage().contains("Insufficient balance"));
        assertEquals(new BigDecimal("0.00"), server.state().memberByMobile("9000000006").balance);
        // 50000.00 is the parent's balance before the debit too, so the refusal moved nothing.
        assertEquals(new BigDecimal("50000.00"), server.state().memberByMobile("9000000003").balance);
        assertEquals(balanceBefore, SessionStore.getBalance());
    }

    @Test
    public void transfersSentAtOnceEachMoveTheirOwnAmountAndAreEachAnswered() throws Exception {
        loginAs("9000000003", "Deepak@123");
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        String[] results = new String[2];
        // The queue sends neither until both are built, as when it is busy.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop();
        // RT3001 receives 100 and ends at 5100.00, so it started at 5000.00; RT3003 receives 200
        // and goes from 0.00 to 200.00.
        new TopupTransferTask(activity, r -> results[0] = r, "RT3001", 100, 1, "0", "", "BALANCE", "DISCOUNT", "TRUE").execute("TopupTransfer");
        new TopupTransferTask(activity, r -> results[1] = r, "RT3003", 200, 1, "0", "", "BALANCE", "DISCOUNT", "TRUE").execute("TopupTransfer");
        queue.start();
        waitFor(() -> results[0] != null && results[1] != null);
        assertEquals(new BigDecimal("5100.00"), server.state().memberByMobile("9000000004").balance);
        assertEquals(new BigDecimal("200.00"), server.state().memberByMobile("9000000006").balance);
    }
}
