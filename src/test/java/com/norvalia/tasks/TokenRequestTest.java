/*
 * Checks TokenRequest in three ways. The static buildTokenXml builds an MRREQ request of type MDI
 * from the session's mobile number and SMS password plus the given device value. Two requests
 * started together must both reach their listeners. A reply body without an MRRESP element must
 * end in a message that starts with "701"; for that test, UrlConfig is pointed at a local
 * HttpServer that sends such a body.
 */
package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvalia.BackendTest;
import com.norvalia.data.UrlConfig;
import com.obsavel.AlertDialogActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

public class TokenRequestTest extends BackendTest {

    @Test
    public void tokenXmlCarriesTheSessionCredentialsAndTheDevice() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        // The session values come from loginAs, and "abc" goes into DEVID as given.
        assertEquals("<MRREQ><REQTYPE>MDI</REQTYPE><MOBILENO>9000000004</MOBILENO><SMSPWD>Ravi@1234</SMSPWD>"
                + "<DEVID>abc</DEVID></MRREQ>", TokenRequest.buildTokenXml("abc"));
    }

    @Test
    public void tokensSentAtOnceAreAllAnswered() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        String[] replies = new String[2];
        // Both requests start before any waiting, with opposite boolean flags; the test passes
        // once both listeners have run, whatever value they receive.
        new TokenRequest(activity, r -> replies[0] = r, "tokenA").start("RegisterDevice", false);
        new TokenRequest(activity, r -> replies[1] = r, "tokenB").start("RegisterDevice", true);
        waitFor(() -> replies[0] != null && replies[1] != null);
    }

    @Test
    public void aReplyWithoutMrrespClosesTheDialogWithAnError() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        // Port 0 lets the OS choose a free port; the real port is read back through getAddress
        // when the base URL is built.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // The request body is read in full before the reply headers and body are sent.
            exchange.getRequestBody().readAllBytes();
            // The JSON sits inside a string element, with no MRRESP element anywhere in the body.
            byte[] reply = "<string>{\"REPLY\":\"1\"}</string>".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        other.start();
        UrlConfig.setBaseUrl("http://127.0.0.1:" + other.getAddress().getPort() + "/");
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        // The listener does nothing, because the outcome under test is the error message dialog,
        // not a callback.
        new TokenRequest(activity, r -> { }, "tokenA").start("RegisterDevice", true);
        assertTrue(nextMessage(null).startsWith("701"));
        // Stops the local server with a delay of zero seconds.
        other.stop(0);
    }
}
