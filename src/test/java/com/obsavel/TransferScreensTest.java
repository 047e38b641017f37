/*
 * Drives the money screens of a distributor (9000000003, firm DT2001) and of the member above it
 * (9000000002), then checks the balances the server keeps. Each flow opens a home entry by its
 * label and picks a firm through the autocomplete field and the wallet dialog. It then fills the
 * form, submits, confirms and reads the reply shown. A firm must be picked and its outstanding
 * loaded before submitting; cancelling the wallet dialog leaves no usable pick, and the screen
 * then answers selectWallet. In these tests wallet 1 moves balance and wallet 2 moves dmrBalance.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.support.design.widget.TextInputLayout;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.BackendTest;
import com.norvalia.BasePage;
import com.norvalia.model.SessionStore;

import backend.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** Topup transfer, member debit, voucher entry and report, discount redemption: the distributor and its retailer. */
public class TransferScreensTest extends BackendTest {

    /**
     * Walks the home menu's adapter for the row whose item equals the label text and clicks it
     * with no view; a missing label fails the test, naming the label.
     */
    private static void openEntry(Activity home, int label) {
        ListView menu = (ListView) home.findViewById(R.id.home_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The label is on the left of equals, so a null row item does not throw.
            if (home.getString(label).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no home entry " + home.getString(label));
    }

    private static void pickRavi(Activity screen) {
        pick(screen, "RT3001", 1);
    }

    /**
     * Types the code into the firm field, picks the first suggestion and answers the wallet dialog:
     * wallet 1 or 2 waits for its outstanding, 0 cancels the dialog.
     */
    private static void pick(Activity screen, String code, int wallet) {
        AutoCompleteTextView firm = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextView1);
        firm.setText(code);
        waitFor(() -> firm.getAdapter().getCount() > 0);
        // Writing the suggestion back with filtering off keeps the dropdown from filtering again;
        // the item listener is then called directly for position 0, as a tap would call it.
        firm.setText(firm.getAdapter().getItem(0).toString(), false);
        firm.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AlertDialog wallets = ShadowAlertDialog.getLatestAlertDialog();
        if (wallet == 0) {
            press(wallets, AlertDialog.BUTTON_NEGATIVE);
            return;
        }
        // Wallet numbers start at 1, so wallet 2 clicks row 1 of the dialog.
        shadowOf(wallets).clickOnItem(wallet - 1);
        press(wallets, AlertDialog.BUTTON_POSITIVE);
        // The latest dialog after confirming is the progress dialog of the outstanding lookup;
        // once it closes, the firm's details must be visible in topup_layout2.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.topup_layout2).getVisibility());
    }

    /** Presses the dialog's button and waits until its listener has run and the dialog is gone. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        waitFor(() -> !dialog.isShowing());
    }

    /** Clicks the button and returns the message it shows. */
    private static String message(Activity screen, int button) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, button);
        return nextMessage(before);
    }

    private static String submitAndConfirm(Activity screen) {
        return submitAndConfirm(screen, "RT3001");
    }

    /** Submits, confirms and returns the reply shown. */
    private static String submitAndConfirm(Activity screen, String code) {
        click(screen, R.id.button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the picked firm's code before it is accepted.
        assertTrue(shadowOf(confirm).getMessage().toString().contains(code));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return nextMessage(confirm);
    }

    private State.Member member(String mobile) {
        return server.state().memberByMobile(mobile);
    }

    @Test
    public void transferMovesMoneyAndEmptyAmountIsRefused() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_topup);
        Activity screen = openNext(home);
        pickRavi(screen);
        // Picking RT3001 shows its outstanding balance of 5000.00.
        assertEquals("5000.00", ((TextView) screen.findViewById(R.id.topup_bal)).getText().toString());

        type(screen, R.id.smspin, "3333");
        // With no amount the screen refuses with plsenteramnt, and the sender's balance stays at
        // 50000.00.
        click(screen, R.id.button);
        assertEquals(screen.getString(R.string.plsenteramnt), nextMessage(null));
        assertEquals(new BigDecimal("50000.00"), member("9000000003").balance);

        type(screen, R.id.topup_amnt, "1500");
        // A transfer of 1500 takes the sender from 50000.00 to 48500.00 and Ravi Mobile Point from
        // 5000.00 to 6500.00.
        String reply = submitAndConfirm(screen);
        assertTrue(reply, reply.contains("transferred to Ravi Mobile Point"));
        assertEquals(new BigDecimal("48500.00"), member("9000000003").balance);
        assertEquals(new BigDecimal("6500.00"), member("9000000004").balance);
        // The member list that BasePage returns for RT3001 catches up with the new balance some
        // time after the reply.
        waitFor(() -> BasePage.getMemberList(screen, "RT3001").get(0).getBalance().equals("6500.00"));
    }

    @Test
    public void transferGoesFromTheWalletShownAndOnlyAfterThePickedFirmsOutstanding() throws Exception {
        Activity home = loginThroughApp("9000000002", "Suresh@123");
        openEntry(home, R.string.txt_topup);
        Activity screen = openNext(home);
        // Picking wallet 2 and then picking again but cancelling leaves no wallet chosen.
        pick(screen, "DT2001", 2);
        pick(screen, "DT2001", 0);
        type(screen, R.id.topup_amnt, ".");
        type(screen, R.id.smspin, "2222");
        // "." is refused as an incorrect amount before the wallet is checked; a valid 60000 then
        // reaches the selectWallet refusal.
        assertEquals(screen.getString(R.string.plsentercrectamnt), message(screen, R.id.button));
        type(screen, R.id.topup_amnt, "60000");
        assertEquals(screen.getString(R.string.selectWallet), message(screen, R.id.button));

        pick(screen, "DT2001", 2);
        // Cancelling the confirmation sends nothing; the same 60000, submitted afterwards, is
        // refused by the server for insufficient balance.
        click(screen, R.id.button);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        String reply = submitAndConfirm(screen, "DT2001");
        assertTrue(reply, reply.contains("Insufficient balance"));
        type(screen, R.id.topup_amnt, "1000");
        // From wallet 2, a transfer of 1000 raises Sharma Telecom's DMR balance from 20000.00 to
        // 21000.00 and leaves its main balance at 50000.00.
        reply = submitAndConfirm(screen, "DT2001");
        assertTrue(reply, reply.contains("transferred to Sharma Telecom"));
        assertEquals(new BigDecimal("21000.00"), member("9000000003").dmrBalance);
        assertEquals(new BigDecimal("50000.00"), member("9000000003").balance);
    }

    @Test
    public void debitGoesAgainstTheWalletShownAndOnlyAfterThePickedFirmsLookup() throws Exception {
        Activity home = loginThroughApp("9000000002", "Suresh@123");
        openEntry(home, R.string.txt_mdebit);
        Activity screen = openNext(home);
        pick(screen, "DT2001", 2);
        // The refusals come in the same order as for the transfer: "." first, then selectWallet
        // once the cancelled pick leaves no wallet.
        pick(screen, "DT2001", 0);
        type(screen, R.id.topup_amnt, ".");
        type(screen, R.id.reason, "Excess topup");
        type(screen, R.id.smspin, "2222");
        assertEquals(screen.getString(R.string.plsentercrectamnt), message(screen, R.id.button));
        type(screen, R.id.topup_amnt, "30000");
        assertEquals(screen.getString(R.string.selectWallet), message(screen, R.id.button));

        pick(screen, "DT2001", 2);
        // A debit of 30000 is refused for insufficient balance. A debit of 500 then lowers the DMR
        // balance from 20000.00 to 19500.00, with the main balance untouched.
        String reply = submitAndConfirm(screen, "DT2001");
        assertTrue(reply, reply.contains("Insufficient balance"));
        type(screen, R.id.topup_amnt, "500");
        reply = submitAndConfirm(screen, "DT2001");
        assertTrue(reply, reply.contains("debited from Sharma Telecom"));
        assertEquals(new BigDecimal("19500.00"), member("9000000003").dmrBalance);
        assertEquals(new BigDecimal("50000.00"), member("9000000003").balance);
    }

    @Test
    public void debitTakesMoneyBack() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_mdebit);
        Activity screen = openNext(home);
        pickRavi(screen);
        type(screen, R.id.topup_amnt, "500");
        type(screen, R.id.reason, "Excess topup");
        type(screen, R.id.smspin, "3333");
        // A debit moves money the other way: 500 takes the retailer from 5000.00 to 4500.00 and
        // gives the distributor 50500.00.
        String reply = submitAndConfirm(screen);
        assertTrue(reply, reply.contains("debited from Ravi Mobile Point"));
        assertEquals(new BigDecimal("50500.00"), member("9000000003").balance);
        assertEquals(new BigDecimal("4500.00"), member("9000000004").balance);
    }

    @Test
    public void voucherEnteredIsFoundInTheVoucherReport() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_voucher);
        Activity entry = openNext(home);
        pickRavi(entry);
        type(entry, R.id.refno, "CASH-777");
        type(entry, R.id.voucher_amount, "750");
        type(entry, R.id.voucher_remarks, "Cash collected");
        // The voucher is sent straight from its button, and the reply follows without a
        // confirmation dialog.
        click(entry, R.id.voucher_button);
        String reply = nextMessage(null);
        assertTrue(reply, reply.contains("entered for Ravi Mobile Point"));

        openEntry(home, R.string.txt_vouchersummary);
        Activity input = openNext(home);
        // The voucher summary entry opens its input screen with activity_name "Homepage"; the
        // dialog its button shows is accepted to reach the report.
        assertEquals("Homepage", input.getIntent().getStringExtra("activity_name"));
        click(input, R.id.btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity report = openNext(input);
        ListView list = (ListView) report.findViewById(R.id.listVoucher);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row must show the amount with two decimals, then two spaces, then the reference
        // number.
        assertTrue(((TextView) row.findViewById(R.id.vch_amount)).getText().toString().contains("750.00  CASH-777"));
    }

    @Test
    public void voucherIsSentOnlyForAFirmPickedWithItsOutstanding() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_voucher);
        Activity entry = openNext(home);
        pickRavi(entry);
        // Picking RT3002 and cancelling its wallet dialog replaces the earlier good pick of RT3001
        // and leaves no wallet.
        pick(entry, "RT3002", 0);
        type(entry, R.id.refno, "CASH-778");
        type(entry, R.id.voucher_amount, "99999999999");
        type(entry, R.id.voucher_remarks, "Cash collected");
        // 99999999999 is refused as an incorrect amount; 750 then reaches the selectWallet
        // refusal.
        assertEquals(entry.getString(R.string.plsentercrectamnt), message(entry, R.id.voucher_button));
        type(entry, R.id.voucher_amount, "750");
        assertEquals(entry.getString(R.string.selectWallet), message(entry, R.id.voucher_button));

        pickRavi(entry);
        assertTrue(message(entry, R.id.voucher_button).contains("entered for Ravi Mobile Point"));
        // After the success message is dismissed, a firm name typed straight into the field, not
        // picked from the suggestions, must be refused, and no voucher with CASH-779 may be
        // stored.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        type(entry, R.id.autoCompleteTextView1, "Anita Communication");
        type(entry, R.id.refno, "CASH-779");
        type(entry, R.id.voucher_amount, "200");
        type(entry, R.id.setVoucherdate, "1/1/2026");
        type(entry, R.id.voucher_remarks, "Cash collected");
        assertEquals("Firm name is not Valid", message(entry, R.id.voucher_button));
        assertTrue(server.state().vouchers.stream().noneMatch(v -> v.refNo.equals("CASH-779")));
    }

    @Test
    public void discountRedeemedRefreshesHomeBalance() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_redeemdiscount);
        // Opening the entry shows a dialog whose remarks field, once present, holds the redeemable
        // discount of 150.00.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.remarks) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("150.00", ((TextView) dialog.findViewById(R.id.remarks)).getText().toString());
        ((TextView) dialog.findViewById(R.id.remarks)).setText(".");
        // btnReject submits the amount in this dialog; "." sets the input layout's error and
        // leaves the dialog open.
        dialog.findViewById(R.id.btnReject).performClick();
        assertEquals(home.getString(R.string.plsenteramnt),
                ((TextInputLayout) dialog.findViewById(R.id.inputlayoutId)).getError().toString());
        ((TextView) dialog.findViewById(R.id.remarks)).setText("100");
        dialog.findViewById(R.id.btnReject).performClick();
        // Redeeming 100 leaves 50.00 of discount and raises the balance from 50000.00 to 50100.00,
        // which the home page then shows.
        waitFor(() -> !dialog.isShowing());
        assertEquals(new BigDecimal("50.00"), member("9000000003").discount);
        assertEquals(new BigDecimal("50100.00"), member("9000000003").balance);
        assertTrue(((TextView) home.findViewById(R.id.txt_bal)).getText().toString().contains("50100.00"));
    }

    @Test
    public void discountRedeemedWhileTheScreenTurnsShowsNoError() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_redeemdiscount);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.remarks) != null);
        // The prefilled 150.00 is submitted, and the home screen is recreated while the request
        // runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnReject).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        recreate(home);
        // The session's discount reaching "0.00" marks the reply as handled.
        waitFor(() -> "0.00".equals(SessionStore.getDiscount()));
        // No new AlertDialog may appear across the recreation, and the whole 150.00 must be
        // redeemed on the server.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(new BigDecimal("0.00"), member("9000000003").discount);
    }
}
