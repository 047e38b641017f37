/*
 * Drives LoginEnquiryTab through its mobile field, password field and login button, then follows
 * what the app does next. A known device goes straight to HomePage. A first login gets an OTP
 * dialog, whose code is read from the server's state for that member. A late OTP failure, or a
 * wrong password, must show a message on the login screen and start no activity.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.norvalia.BackendTest;
import com.norvalia.model.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoginTest extends BackendTest {

    /**
     * Returns the login activity itself, so tests can check which activity it started and whether
     * it is finishing.
     */
    private Activity submit(String mobile, String password) {
        Activity login = Robolectric.buildActivity(LoginEnquiryTab.class).setup().get();
        type(login, R.id.mobile, mobile);
        type(login, R.id.password, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void knownDeviceLogsStraightIntoHome() throws Exception {
        // loginThroughApp goes through the whole login and returns the screen it reaches, here
        // HomePage with the firm name and the 50000.00 balance shown.
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        assertTrue(home instanceof HomePage);
        assertEquals("Sharma Telecom", SessionStore.getFirmName());
        assertTrue(((TextView) home.findViewById(R.id.txt_bal)).getText().toString().contains("50000.00"));
    }

    @Test
    public void firstLoginAsksForTheOtpBeforeHome() throws Exception {
        Activity login = submit("9000000004", "Ravi@1234");
        // The wait is for a dialog that contains the otp field, since another dialog may be the
        // latest one before the OTP dialog appears.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        // Nothing has been started yet: HomePage waits until the OTP is accepted.
        assertNull(shadowOf(login).peekNextStartedActivity());
        ((TextView) otp.findViewById(R.id.otp)).setText(server.state().memberByMobile("9000000004").otp);
        otp.findViewById(R.id.btnAccept).performClick();
        // Accepting the correct OTP opens HomePage and finishes the login screen.
        assertTrue(openNext(login) instanceof HomePage);
        assertTrue(login.isFinishing());
    }

    @Test
    public void otpReplyAfterTheDialogIsCancelledIsShownOnTheLoginScreen() {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Replaces the ValidateOTP handler so the server thread waits on the latch, for at most 10
        // seconds, before it fails with "Invalid OTP". The reply can therefore only come after the
        // dialog is cancelled.
        server.handle("ValidateOTP", (me, r) -> {
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return BackendServer.Reply.fail("Invalid OTP");
        });
        Activity login = submit("9000000004", "Ravi@1234");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        ((TextView) otp.findViewById(R.id.otp)).setText("000000");
        otp.findViewById(R.id.btnAccept).performClick();
        // Accept sends the OTP, and Reject then closes the dialog while the reply is still held on
        // the server.
        otp.findViewById(R.id.btnReject).performClick();
        shadowOf(Looper.getMainLooper()).idle();  // the dialog is gone before the reply comes
        // Releases the held reply, which must still appear as a message even though its dialog is
        // gone, and must not open any screen.
        cancelled.countDown();
        assertEquals("Invalid OTP", nextMessage(null));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Both checks need the server's refusal: the message contains "Invalid", and no activity
        // is started.
        Activity login = submit("9000000004", "Wrong@1");
        String message = nextMessage(null);
        assertTrue(message, message.contains("Invalid"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
