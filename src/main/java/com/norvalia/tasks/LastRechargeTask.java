/*
 * Fetches the member's recent transactions through a SOAP POST to service.asmx and hands them to a
 * RechargeListListener as RechargeItems. execute stores the SOAP method, shows a progress dialog
 * and calls sendRequest, which wraps RequestBuilder.lastRechargeRequest in a SOAP body and queues
 * a Volley request tagged with this task. The JSON inside the reply is read under MRRESP: STCODE
 * goes to SessionStore, and STMSG becomes rows through parseRow, using the field keys the
 * constructor stored in shared static fields. Each caught failure closes the progress dialog and
 * is logged to the crash reporter; reply and network failures also show an error tagged 171.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.RechargeItem;
import com.norvalia.listeners.RechargeListListener;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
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
 * Fetches the member's most recent transactions into rechargeList and hands them to the listener.
 * The caller names the keys of each row's fields.
 */
public class LastRechargeTask {
    private Context context;
    RechargeListListener listener;
    /**
     * rootJson, mrResp and stmsgValue hold the parts of the latest reply, overwritten by each
     * onResponse.
     */
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    BasePage page;
    /**
     * These fields but soapBody are static, so all instances share them. A second task built
     * before this one's reply arrives replaces the keys it reads.
     */
    public static String method;
    public static String requestXml;
    public String soapBody;
    public static String lastResponse = "";
    public static String transactionNoKey, serviceNameKey, customerNoKey, amountKey, statusKey,
            dateKey, operatorIdKey, statusMessageKey, serviceIdKey, serviceTypeKey;

    public static ArrayList<RechargeItem> rechargeList = new ArrayList<>();

    /**
     * Although written through this, the ten keys land in static fields, so the static parseRow
     * reads whichever keys the latest constructor stored.
     */
    public LastRechargeTask(Context context, RechargeListListener listener, String transactionNoKey, String serviceNameKey, String customerNoKey, String amountKey, String statusKey, String dateKey, String operatorIdKey, String statusMessageKey, String serviceIdKey, String serviceTypeKey) {
        this.context = context;
        this.listener = listener;
        this.transactionNoKey = transactionNoKey;
        this.serviceNameKey = serviceNameKey;
        this.customerNoKey = customerNoKey;
        this.amountKey = amountKey;
        this.statusKey = statusKey;
        this.dateKey = dateKey;
        this.operatorIdKey = operatorIdKey;
        this.statusMessageKey = statusMessageKey;
        this.serviceIdKey = serviceIdKey;
        this.serviceTypeKey = serviceTypeKey;
    }

    protected void sendRequest() {
        requestXml = RequestBuilder.lastRechargeRequest();

        // method is the static field execute sets, so it is the one given to the most recent
        // execute.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Drops any request still queued under this task's tag, which
                            // addToRequestQueue gives it below.
                            AppController.getInstance().getRequestQueue().cancelAll(LastRechargeTask.this);
                            lastResponse = response;
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                rechargeList = new ArrayList<>();
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    SessionStore.setStatusCode(statusCode);

                                    stmsgValue = mrResp.get("STMSG");

                                    // An array means every element is a row, whatever STCODE says;
                                    // a single object is one row only when STCODE is "0"; anything
                                    // else, such as a plain message, goes to SessionStore and
                                    // leaves the list empty.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            rechargeList.add(parseRow(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        if (statusCode.equals("0")) {
                                            rechargeList.add(parseRow(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    // The listener gets the list even when it is empty, as after a
                                    // plain-text STMSG or a single-object STMSG with a nonzero
                                    // STCODE.
                                    listener.onListLoaded(rechargeList);

                                } catch (JSONException e) {
                                    // A row missing any field throws here. Rows parsed before it
                                    // stay in the list, but the listener is not called.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    // The 171 prefix marks this task in the message, as it does in
                                    // the network error path below.
                                    BasePage.showMessage(context, "171" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "171" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("171", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    // getErrorMessage on the page turns the Volley error into the text shown, with
                    // the same 171 code.
                    String message = page.getErrorMessage(context, "171", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // getBytes with no charset encodes the body in the platform's default charset.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // Each attempt waits AppConfig.requestTimeout (30000 ms by default), with one retry;
            // Volley grows the timeout by itself times the multiplier, so the retry waits 30000 +
            // 30000 × 1.0 = 60000 ms.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // The tag this task is what lets the cancelAll in onResponse find this request.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }

    }

    /** Every named key must be in the row, or getString throws. */
    static RechargeItem parseRow(JSONObject child) throws JSONException {
        RechargeItem rs = new RechargeItem();
        rs.setTransactionNo(child.getString(transactionNoKey));
        rs.setServiceName(child.getString(serviceNameKey));
        rs.setCustomerNo(child.getString(customerNoKey));
        rs.setAmount(child.getString(amountKey));
        rs.setStatus(child.getString(statusKey));
        rs.setTransactionDate(child.getString(dateKey));
        rs.setOperatorId(child.getString(operatorIdKey));
        rs.setStatusMessage(child.getString(statusMessageKey));
        rs.setServiceId(child.getString(serviceIdKey));
        rs.setServiceType(child.getString(serviceTypeKey));
        return rs;
    }

    /**
     * method, page and the list must all be set here before sendRequest reads them.
     */
    public void execute(String method) {
        LastRechargeTask.method = method;
        page = new BasePage();
        // Clearing the list here means anything reading rechargeList while the request is in
        // flight sees an empty list rather than the previous reply's rows.
        rechargeList = new ArrayList<>();
        // The dialog shown here is closed by a parsed reply or by any of the catches.
        page.showProgressDialog(context);
        sendRequest();
    }
}
