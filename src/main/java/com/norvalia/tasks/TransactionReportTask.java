/*
 * Requests a transaction report of kind TRNREP for a date range, operator and status from the SOAP
 * service and turns each reply row into a RechargeItem. callService sets the method, the BasePage
 * that owns the progress dialog and an empty list, then sendRequest queues a Volley POST. The
 * reply handler cuts the JSON out of the SOAP text, stores STCODE in SessionStore and maps STMSG
 * rows through parseRow, which reads each field under a key name held in static fields. The
 * callback gets the list only when the whole reply parses; otherwise an error tagged 181 is shown.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.RechargeItem;
import com.norvalia.callbacks.TransactionReportCallback;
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
 * Fetches the member's transactions between two dates for one operator and one status into
 * transactions and hands them to the callback. The caller names the keys of each row's fields.
 */
public class TransactionReportTask {
    private Context context;
    TransactionReportCallback listener;
    JSONObject rootJson;
    JSONObject mrResp;
    /**
     * Raw STMSG value, kept so its JSON type can be tested before it is re-read with a typed
     * getter.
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
    /**
     * Passed unchanged to reportRequest; no format check is made on the dates here.
     */
    public static String fromDate, toDate, operatorId, statusId;
    /**
     * One key per RechargeItem field; parseRow reads all ten.
     */
    public static String transactionNoKey, dateKey, customerMobileKey, amountKey, statusKey,
            serviceNameKey, serviceIdKey, serviceTypeKey, operatorIdKey, statusMessageKey;

    /**
     * Replaced by a new list in callService and again when a reply arrives; the callback receives
     * the reply's list.
     */
    public static ArrayList<RechargeItem> transactions = new ArrayList<>();

    /** operatorId "" and statusId "" ask for every operator and every status. */
    public TransactionReportTask(Context context, TransactionReportCallback listener, String fromDate, String toDate, String operatorId, String statusId, String transactionNoKey, String dateKey, String customerMobileKey, String amountKey, String statusKey, String serviceNameKey, String serviceIdKey, String serviceTypeKey, String operatorIdKey, String statusMessageKey) {
        // Only stores values; nothing is sent until callService.
        this.context = context;
        this.listener = listener;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.operatorId = operatorId;
        this.statusId = statusId;
        this.transactionNoKey = transactionNoKey;
        this.dateKey = dateKey;
        this.customerMobileKey = customerMobileKey;
        this.amountKey = amountKey;
        this.statusKey = statusKey;
        this.serviceNameKey = serviceNameKey;
        this.serviceIdKey = serviceIdKey;
        this.serviceTypeKey = serviceTypeKey;
        this.operatorIdKey = operatorIdKey;
        this.statusMessageKey = statusMessageKey;
    }

    protected void sendRequest() {
        // TRNREP picks the report kind; the filters follow in the order from, to, operator,
        // status.
        requestXml = RequestBuilder.reportRequest("TRNREP", fromDate, toDate, operatorId, statusId);

        // page comes from callService; without it this call throws NullPointerException.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // cancelAll with this task as the tag drops its other pending requests
                            // from the shared queue.
                            AppController.getInstance().getRequestQueue().cancelAll(TransactionReportTask.this);
                            lastResponse = response;
                            // A null or empty reply skips all handling, so the dialog is not
                            // closed here and the callback is not called.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                transactions = new ArrayList<>();
                                // The substring keeps the text from the first '{' to the last '}'
                                // inclusive; a reply without braces makes substring throw and ends
                                // in the general catch.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // STCODE is saved before any row is parsed, so it survives a
                                    // row that fails.
                                    SessionStore.setStatusCode(statusCode);

                                    stmsgValue = mrResp.get("STMSG");

                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        // Array rows are taken in reply order whatever STCODE
                                        // says; an empty array gives an empty list.
                                        for (int j = 0; j < array.length(); j++) {
                                            transactions.add(parseRow(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row with a non-zero code is dropped, so the
                                        // callback gets an empty list.
                                        if (statusCode.equals("0")) {
                                            transactions.add(parseRow(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        // A plain STMSG is a message, not data: it goes to
                                        // SessionStore and the callback gets an empty list.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    // The callback receives the static list itself, the same
                                    // object other readers of transactions see until the next call
                                    // replaces it.
                                    listener.onResult(transactions);

                                } catch (JSONException e) {
                                    // A row missing any field throws here. Rows parsed before it
                                    // stay in the list, but the listener is not called.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    // Code 181 is prefixed to the generic error text, and the
                                    // callback is not called.
                                    BasePage.showMessage(context, "181" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    // Catches the non-JSON failures, such as a reply with no
                                    // braces.
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "181" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("181", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    // getErrorMessage builds the shown text from the Volley error and code 181;
                    // timeouts arrive here after the one retry.
                    String message = page.getErrorMessage(context, "181", error);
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

            // One retry; with multiplier 1.0 Volley doubles the timeout, so T becomes 2T for the
            // second attempt.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // This task is passed along with the request, the same object onResponse hands to
            // cancelAll.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            // A failure while building or queueing closes the dialog with no message and no
            // callback.
            page.closeProgressDialog();
        }

    }

    /** Every named key must be in the row, or getString throws. */
    static RechargeItem parseRow(JSONObject child) throws JSONException {
        // Reads with whichever keys the latest constructor stored in the static fields.
        RechargeItem rs = new RechargeItem();
        rs.setTransactionNo(child.getString(transactionNoKey));
        rs.setTransactionDate(child.getString(dateKey));
        rs.setCustomerNo(child.getString(customerMobileKey));
        // getString turns a numeric JSON value into text, so an amount of 250.5 becomes "250.5".
        rs.setAmount(child.getString(amountKey));
        rs.setStatus(child.getString(statusKey));
        rs.setServiceName(child.getString(serviceNameKey));
        rs.setServiceId(child.getString(serviceIdKey));
        rs.setServiceType(child.getString(serviceTypeKey));
        rs.setOperatorId(child.getString(operatorIdKey));
        // The status message is the one field that TransactionStatusTask's rows do not carry.
        rs.setStatusMessage(child.getString(statusMessageKey));
        return rs;
    }

    /**
     * method, page and the list must all be set here before sendRequest reads them.
     */
    public void callService(String method) {
        // Stored statically; sendRequest passes it to buildSoapRequest as the SOAP method name.
        TransactionReportTask.method = method;
        page = new BasePage();
        // Emptying the list before sending means readers of transactions during the request see no
        // rows from an earlier report.
        transactions = new ArrayList<>();
        // The dialog is shown before the request body is built; the reply or error callback closes
        // it.
        page.showProgressDialog(context);
        sendRequest();
    }
}
