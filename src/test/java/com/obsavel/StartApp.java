package com.obsavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvalia.BackendTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command, not a test (surefire runs it only when named):
 * mvn -B test -Dtest=StartApp -Dmobile=9000000004 -Dpassword=Ravi@1234
 * starts the back end stand-in, opens the app from its launcher intent, logs in (answering the
 * OTP the back end sent, as the member would from the SMS) and prints the screen it lands on.
 */
public class StartApp extends BackendTest {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obsavel");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Activity login = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        String mobile = System.getProperty("mobile", "9000000004");
        type(login, R.id.mobile, mobile);
        type(login, R.id.password, System.getProperty("password", "Ravi@1234"));
        click(login, R.id.btn_login);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (shadowOf(login).peekNextStartedActivity() == null && dialog.findViewById(R.id.otp) != null) {
            ((TextView) dialog.findViewById(R.id.otp)).setText(server.state().memberByMobile(mobile).otp);
            dialog.findViewById(R.id.btnAccept).performClick();
        } else if (shadowOf(login).peekNextStartedActivity() == null) {
            System.out.println("Login refused: " + shadowOf((android.app.AlertDialog) dialog).getMessage());
            return;
        }
        Activity home = openNext(login);
        waitFor(() -> !HomePage.newsTextView.getText().toString().isEmpty());
        System.out.println("== " + home.getTitle());
        print(home.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
