/*
 * Posts a SOAP request for the notification list through Volley and turns the JSON inside the
 * reply into display strings for a ListCallback. start stores the method name in a static field,
 * creates the BasePage that shows the progress dialog and builds the envelope, and then calls
 * sendRequest, which queues the POST. The response listener cuts the JSON object out of the SOAP
 * text, saves STCODE in SessionStore, formats rows with notificationText and passes the list to
 * the callback. Parse failures and network errors close the dialog and show an error tagged "162"
 * without calling the callback.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
import com.norvalia.callbacks.ListCallback;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the session member's notifications and hands them to the callback as text lines: date
 * and title, then the message on the next line.
 */
public class NotificationTask {
    private Context context;
    ListCallback callback;
    /**
     * Set by the response listener from the latest reply: rootJson is the whole JSON object,
     * mrResp its MRRESP member, and stmsgValue the raw STMSG value.
     */
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    /**
     * Created by start and used by sendRequest and both listeners, so sendRequest must not run
     * before start.
     */
    BasePage page;
    /**
     * These fields but soapBody are static, so all instances share them.
     */
    public static String method;
    public static String requestXml;
    public String soapBody;
    public static String lastResponse = "";

    /**
     * Replaced by start and again by each non-empty reply; the callback receives whichever list
     * object is current at that moment.
     */
    public static ArrayList<String> notifications;

    public NotificationTask(Context context, ListCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** One notification row as a line of the list. */
    static String notificationText(JSONObject row) throws JSONException {
        // Example: a row {"NTDATE":"D","TITLE":"T","MESSAGE":"M"} gives "D  T\nM". A missing key
        // makes getString throw, which ends the whole reply in the error path.
        return row.getString("NTDATE") + "  " + row.getString("TITLE") + "\n" + row.getString("MESSAGE");
    }

    protected void sendRequest() {
        requestXml = RequestBuilder.notificationListRequest();

        // Wraps the request XML in the SOAP envelope for the method name start stored.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Volley's cancelAll(tag) drops any request still queued under this
                            // task as tag once a reply has arrived.
                            AppController.getInstance().getRequestQueue().cancelAll(NotificationTask.this);
                            lastResponse = response;
                            // A null or empty reply does nothing: the callback is not called and
                            // the progress dialog stays open.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                notifications = new ArrayList<>();
                                // Example: for a reply "<r>{"MRRESP":{...}}</r>" the substring
                                // runs from the first '{' to the last '}' inclusive. A reply with
                                // no braces makes substring throw, and the second catch handles
                                // that.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // STCODE is saved before STMSG is read, so it stays in
                                    // SessionStore even if a row fails to parse afterwards.
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");

                                    // Array rows are all kept whatever STCODE says; an empty array
                                    // gives an empty list.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            notifications.add(notificationText(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            notifications.add(notificationText(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message, and the
                                        // callback gets an empty list.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    // Reached for all three STMSG shapes; a single row with a
                                    // non-zero STCODE, or a plain message, gives an empty list.
                                    callback.onResult(notifications);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "162" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "162" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failure: logs under the "162" tag, closes the dialog and shows the
                    // text page.getErrorMessage builds for this error; the callback is not called.
                    com.android.volley.VolleyLog.e("162", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context, "162", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // Encoded with the platform default charset, which is UTF-8 on Android.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // AppConfig.requestTimeout is the first timeout in milliseconds. One retry is allowed,
            // and with a 1.0 multiplier Volley gives that retry twice the first timeout.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // The second argument is this task, the same object the response listener passes to
            // cancelAll.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Only failures while building or queueing the request end up here; the dialog is
            // closed, but no message is shown.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }

    }

    /** Sends the request to the given SOAP method with a new, empty list. */
    public void start(String method) {
        // Static, so every NotificationTask shares it; sendRequest reads it right after this.
        NotificationTask.method = method;
        page = new BasePage();
        // Cleared before the request goes out, so until a reply arrives, readers of notifications
        // see an empty list.
        notifications = new ArrayList<>();
        page.showProgressDialog(context);
        sendRequest();
    }
}
