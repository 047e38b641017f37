/*
 * Loads the payment modes from the SOAP service and publishes them in up to three places: a static
 * list of names handed to the listener, BasePage.paymentModeMap from name to numeric id, and, when
 * saveModes is set, the PaymentMode table through AppDatabaseHelper. sendRequest resets both
 * collections, shows a progress dialog, builds the SOAP envelope and queues a Volley POST. The
 * response handler cuts the JSON out of the SOAP text, records STCODE in SessionStore and walks
 * STMSG, calling addMode for each accepted row. Parse failures and transport errors close the
 * dialog and show an error tagged 163 instead of calling the listener.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.PaymentModesListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the payment modes. Each row's id and name are read under the keys the caller gives; the
 * names go to the listener and, with their ids, into BasePage.paymentModeMap. With saveModes the
 * modes are also stored in the PaymentMode table, so later screens read them from there.
 */
public class PaymentModesTask {
    private Context context;
    PaymentModesListener listener;
    JSONObject rootJson;
    JSONObject mrResp;
    /**
     * Raw STMSG value, kept so its JSON type can be tested before it is re-read with a typed
     * getter.
     */
    Object stmsgValue;
    BasePage page;
    /**
     * Set per task and decides whether the response handler opens an AppDatabaseHelper at all.
     */
    boolean saveModes;
    /**
     * These fields but soapBody are static, so all instances share them.
     */
    public static String idKey, nameKey;
    public static String requestXml;
    public String soapBody;
    /**
     * Written before parsing starts, so it holds the latest reply text of any PaymentModesTask
     * even when that text fails to parse.
     */
    public static String lastResponse = "";

    /**
     * Null until the first sendRequest; the listener receives this same list object, not a copy.
     */
    public static ArrayList<String> paymentModes;

    /**
     * idKey and nameKey are written into the shared static fields, so building a second task
     * before the first reply arrives changes the keys that reply's addMode reads.
     */
    public PaymentModesTask(Context context, PaymentModesListener listener, String idKey, String nameKey, boolean saveModes) {
        this.context = context;
        this.listener = listener;
        this.idKey = idKey;
        this.nameKey = nameKey;
        this.saveModes = saveModes;
    }

    /** Adds one mode to the list and the map, and to the table when saveModes is set. */
    void addMode(JSONObject row, AppDatabaseHelper helper) throws JSONException {
        // The id text is trimmed before parsing, so " 4 " gives 4. A non-numeric id throws
        // NumberFormatException, which the handler's general catch turns into error 163, with the
        // rows added before it kept.
        int id = Integer.parseInt(row.getString(idKey).trim());
        String name = row.getString(nameKey);
        paymentModes.add(name);
        // A name seen twice keeps the later id in the map, while the list holds both copies.
        BasePage.paymentModeMap.put(name, id);
        if (helper != null) {
            // Skipped when the task was built with saveModes false, because the handler then
            // passes a null helper.
            helper.insertPaymentMode(AppDatabaseHelper.paymentModeTable, id, name);
        }
    }

    /**
     * Sends the request to the given SOAP method. paymentModes and BasePage.paymentModeMap are
     * replaced by new, empty ones first.
     */
    public void sendRequest(String method) {
        // A fresh BasePage per call owns this request's progress dialog; both callbacks close the
        // dialog through this same field.
        page = new BasePage();
        paymentModes = new ArrayList<>();
        BasePage.paymentModeMap = new HashMap<>();
        page.showProgressDialog(context);

        // The request body takes no parameters; only the SOAP method name passed to sendRequest
        // varies.
        requestXml = RequestBuilder.paymentModesRequest();

        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // cancelAll with this task as the tag drops its other pending requests
                            // from the shared Volley queue.
                            AppController.getInstance().getRequestQueue().cancelAll(PaymentModesTask.this);
                            lastResponse = response;
                            // A null or empty reply skips all handling, so the dialog is not
                            // closed here and the listener is not called.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills lists of its own, so another task's reply never adds to them.
                                paymentModes = new ArrayList<>();
                                BasePage.paymentModeMap = new HashMap<>();
                                // The substring runs from the first '{' to the last '}' inclusive,
                                // so for a reply like <Result>{"MRRESP":{...}}</Result> only the
                                // braces part is parsed. With no '{' at all, indexOf gives -1,
                                // substring throws, and the general catch reports error 163.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // STCODE is saved before STMSG is read, so it stays in
                                    // SessionStore even when a later row fails to parse.
                                    SessionStore.setStatusCode(statusCode);

                                    stmsgValue = mrResp.get("STMSG");
                                    // One helper serves every row of this reply.
                                    AppDatabaseHelper helper = saveModes ? new AppDatabaseHelper(context) : null;

                                    // Array rows are all taken whatever STCODE says; an empty
                                    // array leaves the list empty.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            addMode(array.getJSONObject(j), helper);
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            addMode(mrResp.getJSONObject("STMSG"), helper);
                                        }
                                    } else {
                                        // A plain STMSG is a message, not data: it goes to
                                        // SessionStore and the listener gets an empty list.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    // Closing the dialog first means the listener runs with the
                                    // dialog already gone.
                                    page.closeProgressDialog();
                                    // Only names reach the listener; their ids are looked up
                                    // through BasePage.paymentModeMap.
                                    listener.onTaskCompleted(paymentModes);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    // Code 163 is prefixed to the generic error text, and the
                                    // listener is not called.
                                    BasePage.showMessage(context, "163" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    // Catches the non-JSON failures, such as a non-numeric id or a
                                    // reply with no braces.
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "163" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("163", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    // getErrorMessage builds the shown text from the Volley error and code 163;
                    // timeouts arrive here after the one retry.
                    String message = page.getErrorMessage(context, "163", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // String.getBytes uses the default charset, which is UTF-8 on Android.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    // application/soap+xml is the SOAP 1.2 media type.
                    return "application/soap+xml";
                }
            };

            // One retry with backoff multiplier 1.0: Volley adds timeout × 1.0 before retrying, so
            // a timeout T becomes 2T for the second attempt.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // This task is passed along with the request, the same object onResponse hands to
            // cancelAll.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            // A failure while building or queueing closes the dialog with no message and no
            // listener call.
            page.closeProgressDialog();
        }
    }
}
