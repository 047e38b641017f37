/*
 * Builds a voucher report request from the static date, member and wallet fields, posts it as SOAP
 * to the service endpoint through the app's Volley queue, and turns the reply into
 * VoucherReportModel items read under the caller's key names. The constructor only stores its
 * arguments. sendRequest(method) shows the progress dialog, builds the body, and queues the
 * request tagged with this task. On a parsed reply the list goes to the listener's
 * onReportReceived. On a parse failure or a network error the dialog closes and a message with
 * code "164" is shown instead, and the listener is not called.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.model.VoucherReportModel;
import com.norvalia.data.UrlConfig;
import com.norvalia.listener.VoucherReportListener;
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
 * Fetches the vouchers the session member entered between two d/M/yyyy dates, for one child
 * member (its code, "" for all) and one wallet. Each row's fields are read under the keys the
 * caller gives. VoucherReports lists voucherReports afterwards.
 */
public class VoucherReportTask {
    /**
     * Used for the progress dialog, string resources and the messages shown on failure.
     */
    private Context context;
    VoucherReportListener listener;
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    /**
     * Null until sendRequest creates it; every reply and error path closes its progress dialog.
     */
    BasePage page;
    /**
     * These fields but soapBody are static, so all instances share them.
     */
    public static String fromDate, toDate, memberCode;
    public static int wallet;
    /**
     * Key names under which voucher reads each row field; the caller chooses them to match the
     * reply's rows.
     */
    public static String voucherNoKey, memberCodeKey, firmNameKey, voucherDateKey, refNoKey, amountKey, remarksKey;
    public static String requestXml;
    public String soapBody;
    /**
     * Holds the most recent raw reply, whichever instance received it.
     */
    public static String lastResponse = "";

    /**
     * Null until the first sendRequest; after that each sendRequest and each non-empty reply
     * replace it with a new list rather than clearing the old one.
     */
    public static ArrayList<VoucherReportModel> voucherReports;

    /**
     * Note the argument order: the listener sits between the dates and the member code. No request
     * is made until sendRequest runs.
     */
    public VoucherReportTask(Context context, String fromDate, String toDate, VoucherReportListener listener,
                             String memberCode, int wallet, String voucherNoKey, String memberCodeKey,
                             String firmNameKey, String voucherDateKey, String refNoKey, String amountKey,
                             String remarksKey) {
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.listener = listener;
        this.memberCode = memberCode;
        this.wallet = wallet;
        this.voucherNoKey = voucherNoKey;
        this.memberCodeKey = memberCodeKey;
        this.firmNameKey = firmNameKey;
        this.voucherDateKey = voucherDateKey;
        this.refNoKey = refNoKey;
        this.amountKey = amountKey;
        this.remarksKey = remarksKey;
    }

    /**
     * Maps one row. A missing key makes getString throw, which reaches the reply handler's
     * JSONException branch.
     */
    static VoucherReportModel voucher(JSONObject child) throws JSONException {
        VoucherReportModel item = new VoucherReportModel();
        item.setVoucherNo(child.getString(voucherNoKey));
        item.setMemberCode(child.getString(memberCodeKey));
        item.setFirmName(child.getString(firmNameKey));
        item.setVoucherDate(child.getString(voucherDateKey));
        item.setRefNo(child.getString(refNoKey));
        item.setAmount(child.getString(amountKey));
        item.setRemarks(child.getString(remarksKey));
        return item;
    }

    /** Sends the request to the given SOAP method; voucherReports gets a new, empty list first. */
    public void sendRequest(String method) {
        page = new BasePage();
        // Until a reply is parsed the list stays empty, so a failed request leaves voucherReports
        // empty.
        voucherReports = new ArrayList<>();
        page.showProgressDialog(context);

        // Reads the static fields, so it uses the values of the most recently constructed
        // instance.
        requestXml = RequestBuilder.voucherReportRequest(fromDate, toDate, memberCode, wallet);

        // Kept per instance because getBody reads it later, when Volley actually sends the
        // request.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Drops any other requests still queued under this task's tag.
                            AppController.getInstance().getRequestQueue().cancelAll(VoucherReportTask.this);
                            lastResponse = response;
                            // A null or empty reply does nothing: no callback runs and the
                            // progress dialog stays open.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                voucherReports = new ArrayList<>();
                                // The JSON is cut from the first "{" to the last "}" inclusive, so
                                // a reply such as <r>{"MRRESP":{...}}</r> yields {"MRRESP":{...}}.
                                // A reply with no "{" makes substring throw, which the generic
                                // catch handles.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    // Stored before any row is parsed, so it is set even when
                                    // parsing fails later.
                                    final String statusCode = mrResp.getString("STCODE");
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");

                                    // Array rows are added whatever STCODE says.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            // An element that is not an object throws
                                            // JSONException, which stops the loop.
                                            voucherReports.add(voucher(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            // With any other STCODE the listener gets an empty
                                            // list.
                                            voucherReports.add(voucher(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message, and the
                                        // listener gets an empty list.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    // Runs for every STMSG shape, so the list handed on may be
                                    // empty.
                                    page.closeProgressDialog();
                                    listener.onReportReceived(voucherReports);

                                } catch (JSONException e) {
                                    // Rows parsed before the failing one stay in voucherReports,
                                    // but the listener is not called.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "164" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    // Catches any other failure, such as a reply with no braces,
                                    // and shows the same message.
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "164" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures end here: the text comes from page.getErrorMessage,
                    // and the listener is not called.
                    com.android.volley.VolleyLog.e("164", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context, "164", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // Encodes with the platform default charset.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    // This is the SOAP 1.2 media type.
                    return "application/soap+xml";
                }
            };

            // Volley's DefaultRetryPolicy with one retry and a backoff of 1.0 allows two attempts,
            // and it grows the timeout by itself times the multiplier; a 10000 ms timeout would
            // become 20000 ms for the retry.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // Tagged with this task, so the cancelAll(this) in onResponse matches it.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // A failure while building or queuing only closes the dialog; no message is shown and
            // the listener is not called.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }
    }
}
