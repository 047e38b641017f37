package com.norvalia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.BackendServer;

import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.data.UrlConfig;
import com.norvalia.model.SessionStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Starts the back end stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected BackendServer server;
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    @Before
    public void startBackend() throws Exception {
        // The support library keeps one broadcast manager per process; each test gets a new one.
        java.lang.reflect.Field manager = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        server = BackendServer.start();
        UrlConfig.setBaseUrl(server.baseUrl());
    }

    @After
    public void stopBackend() {
        BasePage.closeProgressDialog();
        screens.clear();
        server.stop();
    }

    /** Runs the main looper until the condition holds; replies arrive on it. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until no request of the app is left unanswered. */
    protected static void waitForReplies() {
        waitFor(() -> {
            int[] unanswered = {0};
            AppController.getInstance().getRequestQueue().cancelAll(request -> {
                unanswered[0]++;
                return false;  // counts the request, cancels none
            });
            return unanswered[0] == 0;
        });
    }

    /** Fills the session the way a login does, for tests of parts that run behind the login. */
    protected void loginAs(String mobile, String password) throws Exception {
        String request = SoapBuilder.loginRequest(mobile, password);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "service.asmx/DoLogin").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("sRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes("UTF-8"));
        }
        String reply;
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            reply = scanner.useDelimiter("\\A").next();
        }
        JSONObject resp = new JSONObject(reply.substring(reply.indexOf("{"), reply.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
        SessionStore.setSession(resp.getJSONObject("STMSG"), password);
    }

    /** The screen the activity started last, opened as the app would open it. */
    protected static Activity openNext(Activity from) throws ClassNotFoundException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (from.isFinishing() && screens.containsKey(from)) screens.remove(from).pause().stop().destroy();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(screen, intent);
    }

    /** Destroys every screen opened so far, as leaving the app would. */
    protected static void closeAll() {
        for (ActivityController<? extends Activity> screen : screens.values()) screen.pause().stop().destroy();
        screens.clear();
    }

    /** Opens a screen; openNext later destroys it once it has finished. */
    protected static Activity launch(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Builds the screen again from its saved state, as turning the device would. */
    protected static Activity recreate(Activity screen) {
        ActivityController<? extends Activity> controller = screens.remove(screen).recreate();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** Waits for a message dialog newer than the one given and returns its text. */
    protected static String nextMessage(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Logs in through the login screen from a device the member used before; returns HomePage. */
    protected Activity loginThroughApp(String mobile, String password) throws Exception {
        new AppDatabaseHelper(RuntimeEnvironment.getApplication()).insertOtpStatus(AppDatabaseHelper.otpStatusTable, mobile, "0");
        Activity login = launch(com.obsavel.LoginEnquiryTab.class, null);
        type(login, com.obsavel.R.id.mobile, mobile);
        type(login, com.obsavel.R.id.password, password);
        click(login, com.obsavel.R.id.btn_login);
        return openNext(login);
    }
}
