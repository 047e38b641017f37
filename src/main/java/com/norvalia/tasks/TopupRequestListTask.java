/*
 * Posts the SOAP top-up request list call through Volley and rebuilds the shared topupRequests
 * list with one TopupRequestItem per row of the JSON inside the reply. execute stores the method
 * name statically, creates the BasePage used for the progress dialog and the envelope, and then
 * calls sendRequest, which depends on both. The response listener extracts the JSON, saves STCODE
 * in SessionStore, refills the list through request(), closes the dialog and notifies the
 * listener. Parse failures and network errors close the dialog and show an error tagged "167"
 * without calling the listener.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.model.TopupRequestItem;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.TopupResponseListener;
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
 * Fetches the pending top-up requests addressed to the session member (method
 * "GetTopupRequestList"). topupRequests is one list for the whole app, emptied and refilled in
 * place, so an adapter built over it shows the new rows after notifyDataSetChanged. The listener
 * gets STCODE; a plain STMSG is in SessionStore.
 */
public class TopupRequestListTask {
    private Context context;
    TopupResponseListener listener;
    /**
     * Overwritten by each reply: rootJson is the extracted JSON object, mrResp its MRRESP member,
     * and stmsgValue the raw STMSG value.
     */
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    /**
     * Set by execute; sendRequest and both listeners dereference it, so execute must come first.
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
     * Final, so screens can hold this reference for good; only its contents change, and only
     * inside the response listener.
     */
    public static final ArrayList<TopupRequestItem> topupRequests = new ArrayList<>();

    public TopupRequestListTask(Context context, TopupResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Copies twelve string values of one STMSG row into a new TopupRequestItem. Every key is read
     * with getString, so a row missing any of them throws JSONException and the reply goes to the
     * error path.
     */
    static TopupRequestItem request(JSONObject child) throws JSONException {
        TopupRequestItem item = new TopupRequestItem();
        item.setOrderId(child.getString("ORDERID"));
        item.setMemberCode(child.getString("MEMBERCODE"));
        item.setFirmName(child.getString("FIRMNAME"));
        item.setMobileNumber(child.getString("MOBILENO"));
        item.setAmount(child.getString("AMOUNT"));
        item.setRequestDate(child.getString("REQDATE"));
        item.setPaymentMode(child.getString("PAYMODE"));
        item.setBankName(child.getString("BANKNAME"));
        item.setAccountNumber(child.getString("ACNO"));
        item.setRemarks(child.getString("REMARKS"));
        item.setWallet(child.getString("WALLET"));
        item.setTransferCode(child.getString("TRANSFERCODE"));
        return item;
    }

    protected void sendRequest() {
        requestXml = RequestBuilder.topupRequestListRequest();

        // Uses the method name execute stored in the static field.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cancels anything still queued under this task as tag once the reply
                            // is in.
                            AppController.getInstance().getRequestQueue().cancelAll(TopupRequestListTask.this);
                            lastResponse = response;
                            // A null or empty reply leaves the list as it was, skips the listener
                            // and keeps the progress dialog open.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Example: a reply "<s>{"MRRESP":{...}}</s>" is cut from the first
                                // '{' to the last '}' inclusive. A reply without braces makes
                                // substring throw into the generic catch.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // Saved before any row is read, so STCODE stays in
                                    // SessionStore even when parsing fails later.
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");
                                    // Cleared only after MRRESP and STCODE parse, so a reply that
                                    // fails earlier leaves the previous rows; a row failing in
                                    // request() leaves the rows added before it.
                                    topupRequests.clear();

                                    // An array is taken whole whatever STCODE says: three rows
                                    // give three items, and an empty array leaves the list empty.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            topupRequests.add(request(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            topupRequests.add(request(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message, and the
                                        // list stays empty.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    // By now topupRequests holds this reply's rows; a single row
                                    // object with a non-zero STCODE, or a plain message, leaves it
                                    // empty.
                                    listener.onResponse(statusCode);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "167" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "167" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failure: logs with tag "167", closes the dialog and shows the text
                    // page.getErrorMessage returns; the list and listener are untouched.
                    com.android.volley.VolleyLog.e("167", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context, "167", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // The SOAP envelope built before queueing, in the platform default charset
                    // (UTF-8 on Android).
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // The first timeout is AppConfig.requestTimeout milliseconds, with one retry; the 1.0
            // multiplier makes Volley double the timeout for that retry.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // Passes this task as the second argument, the object the response listener later
            // gives to cancelAll.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Catches failures while building or queueing; it closes the dialog but shows no
            // message and calls no listener.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }
    }

    /** Sends the request to the given SOAP method, "GetTopupRequestList". */
    public void execute(String method) {
        // Static, so every TopupRequestListTask shares the method name.
        TopupRequestListTask.method = method;
        page = new BasePage();
        // The dialog opens before the request is built and is closed by whichever listener runs,
        // except on an empty reply.
        page.showProgressDialog(context);
        sendRequest();
    }
}
