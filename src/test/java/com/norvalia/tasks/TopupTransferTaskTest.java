package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.State;

import com.norvalia.BackendTest;
import com.norvalia.model.SessionStore;
import com.obsavel.AlertDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

/** The balance tasks through TopupTransferTask: money moves, ledgers follow, an overdraft is refused. */
public class TopupTransferTaskTest extends BackendTest {

    private String result;

    private void run(String method, String memberCode, double amount, int wallet, String remarks, String extra) {
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        result = null;
        new TopupTransferTask(activity, r -> result = r, memberCode, amount, wallet, remarks, extra, "BALANCE", "DISCOUNT", "TRUE").execute(method);
        waitFor(() -> result != null);
    }

    private long ledgerRows(State.Member m, int wallet) {
        return server.state().ledger.stream().filter(r -> r.memberId.equals(m.id) && r.wallet == wallet).count();
    }

    @Test
    public void topupTransferMovesMoneyWritesBothLedgersAndTheVoucher() throws Exception {
        loginAs("9000000003", "Deepak@123");
        State.Member sharma = server.state().memberByMobile("9000000003"), ravi = server.state().memberByMobile("9000000004");
        long sharmaRows = ledgerRows(sharma, 1), raviRows = ledgerRows(ravi, 1), vouchers = server.state().vouchers.size();
        run("TopupTransfer", "RT3001", 1000, 1, "1", "");
        assertEquals("0", result);
        assertEquals(new BigDecimal("49000.00"), sharma.balance);
        assertEquals(new BigDecimal("6000.00"), ravi.balance);
        assertEquals(sharmaRows + 1, ledgerRows(sharma, 1));
        assertEquals(raviRows + 1, ledgerRows(ravi, 1));
        assertEquals(vouchers + 1, server.state().vouchers.size());
        assertEquals("49000.00|20000.00", SessionStore.getBalance());
        assertTrue(SessionStore.getResponseMessage().contains("Ravi Mobile Point"));
    }

    @Test
    public void memberDebitAboveTheChildsBalanceIsRefused() throws Exception {
        loginAs("9000000003", "Deepak@123");
        String balanceBefore = SessionStore.getBalance();
        run("MemberDebit", "RT3003", 100, 1, "Wrong transfer", "");
        assertNotEquals("0", result);
        assertEquals(result, SessionStore.getStatusCode());
        assertTrue(SessionStore.getResponseMessage().contains("Insufficient balance"));
        assertEquals(new BigDecimal("0.00"), server.state().memberByMobile("9000000006").balance);
        assertEquals(new BigDecimal("50000.00"), server.state().memberByMobile("9000000003").balance);
        assertEquals(balanceBefore, SessionStore.getBalance());
    }

    @Test
    public void redeemDiscountMovesDiscountIntoTheBalance() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        run("RedeemDiscount", "", 20, 0, "", "");
        assertEquals("0", result);
        assertEquals("5020.00|0.00", SessionStore.getBalance());
        assertEquals("5.00", SessionStore.getDiscount());
        assertEquals(new BigDecimal("5.00"), server.state().memberByMobile("9000000004").discount);
    }

    @Test
    public void walletPaymentDebitsTheWalletAndRecordsTheTransaction() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        run("WalletPayment", "9823077777", 199, 0, "Maharashtra", "A1");
        assertEquals("0", result);
        assertEquals("4801.00|0.00", SessionStore.getBalance());
        assertEquals("9823077777", server.state().transactions.get(server.state().transactions.size() - 1).customerMobile);
    }
}
