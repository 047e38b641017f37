/*
 * Drives the top-up request, payment choice, offline bill, DTH activation and KYC screens through
 * their real widgets after logging in as the RAVI member. Each test then checks two things: the
 * message dialogs the screens show, and what the server's state recorded. Helpers open a HomePage
 * menu entry and wait for the next non-progress dialog, read its message and press its positive
 * button. `file` and `jpeg` write picked proofs into the cache directory, so the screens read real
 * bytes. The failed-payment test shows a balance of 5000.00, and each debiting test expects that
 * figure less its own amount.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backend.State;

import com.norvalia.AppConfig;
import com.norvalia.BackendTest;
import com.norvalia.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.Map;

/**
 * The top-up request, payment, offline bill, DTH activation and KYC screens against the back end
 * stand-in. Picked pictures are decoded for real (native graphics).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestScreensTest extends BackendTest {

    /**
     * Mobile number of the member every test logs in as, always with the password "Ravi@1234".
     */
    private static final String RAVI = "9000000004";

    /** Opens the HomePage entry with the label. */
    private static Activity open(Activity home, int label) throws Exception {
        // `home` must be a HomePage, or the cast below throws. The menu position is found from the
        // label's text in `entryNames`, so reordering the menu does not break the tests. A label
        // missing from the list gives index -1.
        ListView menu = home.findViewById(R.id.home_menu);
        menu.performItemClick(null, ((HomePage) home).entryNames.indexOf(home.getString(label)), 0);
        // The click only records the started intent, and `openNext` builds that activity.
        return openNext(home);
    }

    /** Waits for a message dialog (platform or support) newer than the one given. */
    private static Dialog nextDialog(Dialog before) {
        // Progress dialogs shown while a request runs are skipped, so the wait ends only on the
        // reply or the refusal message. Passing null accepts any dialog, which is how each test
        // waits for its first message.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog) {
        // Reads the standard message view, which both platform and support alert dialogs use.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Only support-library dialogs work here. A platform AlertDialog would fail the cast with a
     * ClassCastException.
     */
    private static void pressOk(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Uri file(Context context, String name, byte[] data) throws Exception {
        // The file goes into the app's cache directory, so the screen can open the returned file
        // Uri like a real picker result.
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return Uri.fromFile(file);
    }

    private static Uri jpeg(Context context, String name) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Encodes a 4x4 black RGB image with the JVM's ImageIO. Under native graphics mode the
        // screen then decodes it as a genuine JPEG.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return file(context, name, out.toByteArray());
    }

    /** Fills a Bank Deposit request to the parent's first bank, up to the proof. */
    private static void fillDeposit(Activity screen, String amount) {
        Spinner modes = screen.findViewById(R.id.paymentOption);
        // The payment modes load asynchronously. Six entries means the list has arrived, and only
        // then can position 2 be selected.
        waitFor(() -> modes.getAdapter().getCount() == 6);
        modes.setSelection(2);
        Spinner banks = screen.findViewById(R.id.bankOption);
        // The bank spinner gets its adapter only after a mode is chosen, hence the null check
        // before counting its three entries.
        waitFor(() -> banks.getAdapter() != null && banks.getAdapter().getCount() == 3);
        banks.setSelection(1);
        type(screen, R.id.amount, amount);
        type(screen, R.id.remarks, "Deposit slip");
    }

    /** Submits the form, confirms, and returns the reply shown. */
    private static String submitTopup(Activity screen) {
        // The current dialog is noted first, so the confirmation found next is the one this click
        // raises.
        Dialog before = ShadowDialog.getLatestDialog();
        click(screen, R.id.buttonSubmit);
        Dialog confirm = nextDialog(before);
        // The confirmation must name the parent as recipient before OK is pressed. Its reply is
        // the dialog that follows it.
        assertTrue(text(confirm).contains("Request To : Parent"));
        pressOk(confirm);
        return text(nextDialog(confirm));
    }

    private State.TopupRequest lastTopup() {
        // Takes the newest recorded top-up request. It throws if the server recorded none.
        return server.state().topupRequests.get(server.state().topupRequests.size() - 1);
    }

    @Test
    public void topupRequestIsSentWithAPdfProof() throws Exception {
        Activity screen = open(loginThroughApp(RAVI, "Ravi@1234"), R.string.topuprequest);
        // An eleven-digit amount is entered first, to see it refused with the "correct amount"
        // message before anything is sent.
        fillDeposit(screen, "99999999999");
        click(screen, R.id.buttonSubmit);
        assertEquals(screen.getString(R.string.plsentercrectamnt), text(nextDialog(null)));
        type(screen, R.id.amount, "1500");
        // The read permission is granted up front. Item 0 of the chooser then starts a pick whose
        // intent type is PDF.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, R.id.receipt_image);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("application/pdf", pick.intent.getType());
        byte[] pdf = "%PDF-1.4 deposit slip".getBytes("UTF-8");
        // Hands the screen a real PDF file as the pick's result. The screen shows the picked
        // file's name in `txt_proof1`.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file(screen, "proof.pdf", pdf)));
        assertEquals("proof.pdf", ((TextView) screen.findViewById(R.id.txt_proof1)).getText().toString());

        String reply = submitTopup(screen);
        assertTrue(reply, reply.startsWith("Topup request of Rs 1500.00 sent to Parent"));
        State.TopupRequest sent = lastTopup();
        // These are the ids the server stored for the recipient, bank and payment mode. The
        // payment mode id matches spinner position 2.
        assertEquals("3", sent.toId);
        assertEquals("4", sent.bankId);
        assertEquals("2", sent.payModeId);
        assertEquals("pdf", sent.proofType);
        assertEquals("proof.pdf", sent.proofName);
    }

    @Test
    public void topupRequestIsSentWithAnImageProofAndTheModesComeFromTheLocalTable() throws Exception {
        Activity home = loginThroughApp(RAVI, "Ravi@1234");
        // The first opening waits for the modes to arrive from the server.
        Spinner firstModes = open(home, R.string.topuprequest).findViewById(R.id.paymentOption);
        waitFor(() -> firstModes.getAdapter().getCount() == 6);
        Activity screen = open(home, R.string.topuprequest);
        // The second screen is checked at once, with no wait. That only passes if the six modes
        // are read from the local table filled by the first opening.
        assertEquals(6, ((Spinner) screen.findViewById(R.id.paymentOption)).getAdapter().getCount());

        fillDeposit(screen, "800");
        // Tapping the proof label opens the same chooser. Item 1 is the image pick, which uses
        // `AppConfig.imageRequestCode`.
        click(screen, R.id.txt_proof1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(AppConfig.imageRequestCode, pick.requestCode);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(jpeg(screen, "receipt.jpg")));
        // A decoded picture makes `receipt_image` visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.receipt_image).getVisibility());

        String reply = submitTopup(screen);
        assertTrue(reply, reply.startsWith("Topup request of Rs 800.00 sent to Parent"));
        // The proof type is stored as "jpeg" while the name keeps the file's ".jpg" extension.
        assertEquals("jpeg", lastTopup().proofType);
        assertEquals("receipt.jpg", lastTopup().proofName);
    }

    @Test
    public void walletPaymentIsPaidFromTheWallet() throws Exception {
        TopupRequest screen = (TopupRequest) open(loginThroughApp(RAVI, "Ravi@1234"), R.string.topuprequest);
        waitFor(() -> ((Spinner) screen.findViewById(R.id.paymentOption)).getAdapter().getCount() == 6);
        // The payment choice is called directly for a mobile and amount 100. Mode spinner loading
        // is awaited first so the screen is settled.
        screen.showPaymentOptions(screen, "9812345678", 100, "Pune", "WalletPayment", "A1");
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the wallet option.
        shadowOf(options).clickOnItem(0);
        String reply = text(nextDialog(options));
        assertTrue(reply, reply.startsWith("Payment of Rs 100.00 for 9812345678 successful"));
        // Trace: the starting balance of 5000.00 less the 100 paid gives 4900.00.
        assertEquals(new BigDecimal("4900.00"), server.state().memberByMobile(RAVI).balance);
    }

    @Test
    public void onlinePaymentFailsAndIsReported() throws Exception {
        TopupRequest screen = (TopupRequest) open(loginThroughApp(RAVI, "Ravi@1234"), R.string.topuprequest);
        waitFor(() -> ((Spinner) screen.findViewById(R.id.paymentOption)).getAdapter().getCount() == 6);
        screen.showPaymentOptions(screen, "9812345678", 100, "Pune", "WalletPayment", "A1");
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the online gateway. Its failure is reported in a dialog naming an order id
        // that starts with "PG".
        shadowOf(options).clickOnItem(1);
        String reply = text(nextDialog(options));
        assertTrue(reply, reply.contains("Payment of Rs 100.00 for order PG") && reply.contains("failed"));
        assertEquals(1, server.state().paymentFailures.size());
        // The failure is recorded once and nothing is debited, so the balance stays 5000.00.
        assertEquals(new BigDecimal("5000.00"), server.state().memberByMobile(RAVI).balance);
    }

    @Test
    public void offlineBillIsPaidAndABadMobileNumberRefused() throws Exception {
        Activity options = open(loginThroughApp(RAVI, "Ravi@1234"), R.string.offlineservices);
        ListView list = options.findViewById(R.id.list_report);
        // Clicks the first offline service with its real row view, then opens the bill form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity form = openNext(options);
        Spinner services = form.findViewById(R.id.oService);
        assertEquals(3, services.getAdapter().getCount());
        services.setSelection(1);
        // Selecting service position 1 sets the shared `selectedServiceCode` asynchronously, so
        // the test waits until it reads "MSEB".
        waitFor(() -> "MSEB".equals(BaseActivity.selectedServiceCode));
        type(form, R.id.cust_id_no, "CU100");
        type(form, R.id.bill_no, "B55");
        type(form, R.id.name, "Sunil");
        type(form, R.id.mobile, "98765");
        // Two refusals are checked in order: first the oversized amount, then the five-digit
        // mobile once the amount is 750.
        type(form, R.id.amnt, "99999999999");
        type(form, R.id.smspin, "4444");
        click(form, R.id.btnoservices);
        Dialog wrongAmount = nextDialog(null);
        assertEquals(form.getString(R.string.plsentercrectamnt), text(wrongAmount));
        type(form, R.id.amnt, "750");
        click(form, R.id.btnoservices);
        Dialog refused = nextDialog(wrongAmount);
        assertEquals("Please enter 10 digit mobile number.", text(refused));
        // The count is taken before the accepted payment, so index `before` is the transaction
        // this payment adds.
        int before = server.state().transactions.size();

        type(form, R.id.mobile, "9876543210");
        click(form, R.id.btnoservices);
        String reply = text(nextDialog(refused));
        assertTrue(reply, reply.startsWith("Bill payment of Rs 750.00 for MSEB Electricity accepted"));
        assertEquals("9876543210", server.state().transactions.get(before).customerMobile);
        // Trace: 5000.00 less the bill of 750 gives 4250.00.
        assertEquals(new BigDecimal("4250.00"), server.state().memberByMobile(RAVI).balance);
    }

    @Test
    public void dthConnectionIsActivatedAndTheChoicesReset() throws Exception {
        // The DTH screens need both storage permissions, granted before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity connection = open(loginThroughApp(RAVI, "Ravi@1234"), R.string.dth_activation);
        Spinner operators = connection.findViewById(R.id.oprList);
        assertEquals(3, operators.getAdapter().getCount());
        operators.setSelection(1);
        Spinner offers = connection.findViewById(R.id.offerPack);
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 2);
        // Lets outstanding replies finish before the offer is picked, so a late reply cannot
        // replace the offer list after the selection.
        waitForReplies();
        offers.setSelection(1);
        waitFor(() -> connection.findViewById(R.id.offer_layout).getVisibility() == View.VISIBLE);
        click(connection, R.id.one);
        click(connection, R.id.btn_next);

        ShadowActivity.IntentForResult next = shadowOf(connection).getNextStartedActivityForResult();
        // Robolectric only records the started intent. The customer screen is built from that
        // intent so it receives the chosen offer.
        Activity customer = Robolectric.buildActivity(DTHActivation_customer.class, next.intent).setup().get();
        type(customer, R.id.fname, "Kiran");
        type(customer, R.id.lname, "Joshi");
        type(customer, R.id.mobile, "9876500001");
        type(customer, R.id.pincode, "411001");
        type(customer, R.id.address, "5 Lake Road");
        type(customer, R.id.city, "Pune");
        ((Spinner) customer.findViewById(R.id.state)).setSelection(1);
        click(customer, R.id.btn_submit);
        Dialog done = nextDialog(null);
        // Trace: the activation debits 1449.00, so 5000.00 becomes 3551.00.
        assertTrue(text(done), text(done).contains("placed. Rs 1449.00 debited"));
        pressOk(done);
        waitFor(customer::isFinishing);
        // Passes the customer screen's result code back by hand. The connection screen then clears
        // the shared offer, count and box list and drops the box type adapter.
        shadowOf(connection).receiveResult(next.intent, shadowOf(customer).getResultCode(), null);

        assertEquals("", GlobalVariables.offerId);
        assertEquals("", GlobalVariables.connectionCount);
        assertNull(GlobalVariables.boxTypeList);
        assertNull(((Spinner) connection.findViewById(R.id.boxType)).getAdapter());
        assertEquals(new BigDecimal("3551.00"), server.state().memberByMobile(RAVI).balance);

        // An offer picked for another box or connection type does not go on.
        operators.setSelection(1);
        waitFor(() -> offers.getAdapter() != null && offers.getAdapter().getCount() == 2);
        waitForReplies();
        offers.setSelection(1);
        waitFor(() -> connection.findViewById(R.id.offer_layout).getVisibility() == View.VISIBLE);
        ((Spinner) connection.findViewById(R.id.boxType)).setSelection(1);
        waitFor(() -> connection.findViewById(R.id.offer_layout).getVisibility() == View.GONE);
        click(connection, R.id.one);
        click(connection, R.id.btn_next);
        Dialog refused = nextDialog(done);
        assertEquals("Please Select All Details", text(refused));
        offers.setSelection(1);
        waitFor(() -> connection.findViewById(R.id.offer_layout).getVisibility() == View.VISIBLE);
        ((Spinner) connection.findViewById(R.id.connectionType)).setSelection(1);
        waitFor(() -> offers.getAdapter() == null);
        click(connection, R.id.btn_next);
        assertEquals("Please Select All Details", text(nextDialog(refused)));
    }

    @Test
    public void kycIsSentWithAPickedImageAndRefusedWithoutAPan() throws Exception {
        Activity kyc = open(loginThroughApp(RAVI, "Ravi@1234"), R.string.kyc_upload);
        type(kyc, R.id.proof_aadhaarcard_no, "123412341234");
        // An Aadhaar number alone is refused until a PAN is entered.
        click(kyc, R.id.submitBtn);
        Dialog refused = nextDialog(null);
        assertEquals("Enter Pan Number", text(refused));

        click(kyc, R.id.proof_pancard_image);
        // Item 1 of the chooser is the gallery pick, which must use ACTION_PICK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(kyc).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(kyc).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(jpeg(kyc, "pan.jpg")));

        type(kyc, R.id.proof_pancard_no, "ABCDE1234F");
        click(kyc, R.id.submitBtn);
        Dialog done = nextDialog(refused);
        assertEquals("KYC documents of Ravi Mobile Point uploaded successfully", text(done));
        Map<String, String> record = server.state().kyc.get(server.state().kyc.size() - 1);
        // The stored record carries the member id and the picked image's format.
        assertEquals("4", record.get("MEMBERID"));
        assertEquals("jpg", record.get("PANFMT"));

        // Second submission with new numbers and no new pick. Its record keeps the new PAN, but
        // the format is empty, so the earlier picture is not sent again.
        type(kyc, R.id.proof_pancard_no, "ABCDE1234G");
        type(kyc, R.id.proof_aadhaarcard_no, "123412341235");
        click(kyc, R.id.submitBtn);
        nextDialog(done);
        record = server.state().kyc.get(server.state().kyc.size() - 1);
        assertEquals("ABCDE1234G", record.get("PANNO"));
        assertEquals("", record.get("PANFMT"));
    }
}
