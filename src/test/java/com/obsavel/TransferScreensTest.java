package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.BackendTest;
import com.norvalia.BasePage;

import backend.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** Topup transfer, member debit, voucher entry and report, discount redemption: the distributor and its retailer. */
public class TransferScreensTest extends BackendTest {

    private static void openEntry(Activity home, int label) {
        ListView menu = (ListView) home.findViewById(R.id.home_menu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (home.getString(label).equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no home entry " + home.getString(label));
    }

    /** Types into the firm field, picks the first suggestion, keeps the regular wallet and waits for the outstanding. */
    private static void pickRavi(Activity screen) {
        AutoCompleteTextView firm = (AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextView1);
        firm.setText("RT3001");
        waitFor(() -> firm.getAdapter().getCount() > 0);
        firm.setText(firm.getAdapter().getItem(0).toString(), false);
        firm.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.findViewById(R.id.topup_layout2).getVisibility() == View.VISIBLE);
    }

    /** Submits, confirms and returns the reply shown. */
    private static String submitAndConfirm(Activity screen) {
        click(screen, R.id.button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("RT3001"));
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
        assertEquals("5000.00", ((TextView) screen.findViewById(R.id.topup_bal)).getText().toString());

        type(screen, R.id.smspin, "3333");
        click(screen, R.id.button);
        assertEquals(screen.getString(R.string.plsenteramnt), nextMessage(null));
        assertEquals(new BigDecimal("50000.00"), member("9000000003").balance);

        type(screen, R.id.topup_amnt, "1500");
        String reply = submitAndConfirm(screen);
        assertTrue(reply, reply.contains("transferred to Ravi Mobile Point"));
        assertEquals(new BigDecimal("48500.00"), member("9000000003").balance);
        assertEquals(new BigDecimal("6500.00"), member("9000000004").balance);
        waitFor(() -> BasePage.getMemberList(screen, "RT3001").get(0).getBalance().equals("6500.00"));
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
        click(entry, R.id.voucher_button);
        String reply = nextMessage(null);
        assertTrue(reply, reply.contains("entered for Ravi Mobile Point"));

        openEntry(home, R.string.txt_vouchersummary);
        Activity input = openNext(home);
        assertEquals("Homepage", input.getIntent().getStringExtra("activity_name"));
        click(input, R.id.btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity report = openNext(input);
        ListView list = (ListView) report.findViewById(R.id.listVoucher);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.vch_amount)).getText().toString().contains("750.00  CASH-777"));
    }

    @Test
    public void discountRedeemedRefreshesHomeBalance() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        openEntry(home, R.string.txt_redeemdiscount);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.remarks) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("150.00", ((TextView) dialog.findViewById(R.id.remarks)).getText().toString());
        ((TextView) dialog.findViewById(R.id.remarks)).setText("100");
        dialog.findViewById(R.id.btnReject).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(new BigDecimal("50.00"), member("9000000003").discount);
        assertEquals(new BigDecimal("50100.00"), member("9000000003").balance);
        assertTrue(((TextView) home.findViewById(R.id.txt_bal)).getText().toString().contains("50100.00"));
    }
}
