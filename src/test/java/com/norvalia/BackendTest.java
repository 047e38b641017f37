package com.norvalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.norvalia.data.UrlConfig;
import com.norvalia.model.SessionStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Starts the back end stand-in for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected BackendServer server;

    @Before
    public void startBackend() {
        server = BackendServer.start();
        UrlConfig.setBaseUrl(server.baseUrl());
    }

    @After
    public void stopBackend() {
        BasePage.closeProgressDialog();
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
}
