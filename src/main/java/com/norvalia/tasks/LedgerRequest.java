/*
 * Builds a SOAP request for one of two ledger methods, posts it through the Volley queue held by
 * AppController, and turns the JSON inside the reply into LedgerItem rows. A call to send sets the
 * method, a new BasePage and an empty list, shows a progress dialog and then runs sendRequest. The
 * reply callback cuts the JSON out of the SOAP text and stores STCODE in SessionStore. It builds
 * rows from STMSG and passes them to the listener. Parse and network failures close the dialog and
 * show an error tagged 201.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.SoapBuilder;
import com.norvalia.model.LedgerItem;
import com.norvalia.listeners.LedgerListener;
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
 * Fetches ledger rows between two dates into ledgerList and hands them to the listener:
 * GetMemberLedger for the member's own ledger (memberId "") or a child member's (firm name, code or
 * id) in one wallet, GetMemberDiscLedger for the member's discount ledger. The caller names the
 * keys of each row's fields.
 */
public class LedgerRequest {
    private Context context;
    LedgerListener listener;
    JSONObject rootJson;
    JSONObject mrResp;
    /**
     * Holds the raw STMSG value; its runtime type decides which of the three parsing branches
     * runs.
     */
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
    public static String fromDate, toDate, memberId;
    public static int wallet;
    public static String dateKey, particularsKey, creditKey, debitKey, balanceKey;

    public static ArrayList<LedgerItem> ledgerList = new ArrayList<>();

    /**
     * Apart from context and listener, the assignments through this write static fields, so each
     * new task changes the dates, member, wallet and keys for every instance.
     */
    public LedgerRequest(Context context, String fromDate, String toDate, LedgerListener listener, String memberId, int wallet, String dateKey, String particularsKey, String creditKey, String debitKey, String balanceKey) {
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.listener = listener;
        this.memberId = memberId;
        this.wallet = wallet;
        this.dateKey = dateKey;
        this.particularsKey = particularsKey;
        this.creditKey = creditKey;
        this.debitKey = debitKey;
        this.balanceKey = balanceKey;
    }

    /**
     * method must already be non-null, because equals is called on it; page must be set too. send
     * sets both before calling this.
     */
    protected void sendRequest() {
        // Any name other than GetMemberDiscLedger goes to the SoapBuilder request, which also
        // takes memberId and wallet; the discount request takes only the dates.
        if (method.equals("GetMemberDiscLedger")) {
            requestXml = RequestBuilder.memberDiscLedgerRequest(fromDate, toDate);
        } else {
            requestXml = SoapBuilder.memberLedgerRequest(fromDate, toDate, memberId, wallet);
        }

        // Kept per instance because getBody reads it later, when Volley actually sends the
        // request.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Passes this task as the tag to cancelAll, which drops requests
                            // queued under that tag.
                            AppController.getInstance().getRequestQueue().cancelAll(LedgerRequest.this);
                            lastResponse = response;
                            // A null or empty reply is ignored. The dialog stays open and the
                            // listener is not called.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                ledgerList = new ArrayList<>();
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // Stored before any row is parsed, so the status code is saved
                                    // even when a row fails.
                                    SessionStore.setStatusCode(statusCode);

                                    stmsgValue = mrResp.get("STMSG");

                                    // An array is parsed in full whatever STCODE says. A single
                                    // object is kept only when STCODE is "0". Any other value,
                                    // such as a string, becomes the response message, and the
                                    // listener gets an empty list.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            ledgerList.add(parseRow(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        if (statusCode.equals("0")) {
                                            ledgerList.add(parseRow(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    // The listener receives the static list itself; a later reply
                                    // puts a new list in its place rather than clearing this one.
                                    listener.onLedgerReceived(ledgerList);

                                } catch (JSONException e) {
                                    // A row missing any field throws here. Rows parsed before it
                                    // stay in the list, but the listener is not called.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "201" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "201" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("201", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    // The text shown comes from BasePage, built from code 201 and the Volley
                    // error.
                    String message = page.getErrorMessage(context, "201", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // String.getBytes with no argument encodes using the platform default charset.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // Uses the timeout from AppConfig, one retry and a backoff multiplier of 1.0, so the
            // retry waits for the same timeout as the first try.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // A failure while building or queueing the request closes the dialog but shows no
            // message.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }

    }

    /** Every named key must be in the row, or getString throws. */
    static LedgerItem parseRow(JSONObject child) throws JSONException {
        LedgerItem rs = new LedgerItem();
        // getString turns a numeric value into text, so an amount of 12.5 is stored as "12.5".
        rs.setTransactionDate(child.getString(dateKey));
        rs.setParticulars(child.getString(particularsKey));
        rs.setCreditAmount(child.getString(creditKey));
        rs.setDebitAmount(child.getString(debitKey));
        rs.setBalance(child.getString(balanceKey));
        return rs;
    }

    /**
     * method, page and the list must all be set here before sendRequest reads them.
     */
    public void send(String method) {
        // Written to the static field, so the most recent send decides which method every
        // instance's sendRequest builds.
        LedgerRequest.method = method;
        page = new BasePage();
        // A new list replaces the old one, so a list already handed to a listener keeps its rows.
        ledgerList = new ArrayList<>();
        page.showProgressDialog(context);
        sendRequest();
    }
}
