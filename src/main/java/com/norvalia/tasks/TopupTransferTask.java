/*
 * Sends one balance-changing request to the SOAP service and reports its STCODE to a
 * TopupResponseListener. execute stores the method name, creates the BasePage that owns the
 * progress dialog and calls sendRequest, which picks the request builder by method and queues a
 * Volley POST. The reply row's message and, on success with update set, the new balance and
 * discount are written to SessionStore before the listener gets the code. Inputs and keys live in
 * static fields written by the constructor, so the most recently built task decides what a pending
 * reply reads. Failures show an error tagged 161.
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
import com.norvalia.listeners.TopupResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four balance tasks: TopupTransfer, MemberDebit, RedeemDiscount and the wallet payment
 * (any other method name). The reply row carries the message under MESSAGE and the member's new
 * balances under the keys the caller names (and DMRBAL); with update "TRUE" they go into
 * SessionStore. The listener gets the status code.
 */
public class TopupTransferTask {
    private Context context;
    TopupResponseListener listener;
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    BasePage page;
    /**
     * These fields but soapBody are static, so all instances share them.
     */
    public static String memberCode;
    public static double amount;
    public static int wallet;
    public static String remarks;
    public static String extra;
    public static String balanceKey;
    public static String discountKey;
    /**
     * Compared case-insensitively with "TRUE", so "true" also works; null or any other text leaves
     * the balances untouched.
     */
    public static String update;
    /**
     * Fixed key, unlike balanceKey and discountKey, which the constructor sets.
     */
    public static String messageKey = "MESSAGE";
    /**
     * Optional in the row: without it, "0.00" is stored as the second part of the balance.
     */
    public static String dmrBalanceKey = "DMRBAL";
    /**
     * Set only by execute; sendRequest switches on it and also passes it as the SOAP method name.
     */
    public static String method;
    public static String requestXml;
    public String soapBody;
    public static String lastResponse = "";

    /**
     * memberCode is the child member (the customer's mobile for a wallet payment), remarks the
     * voucher flag of TopupTransfer, the reason of MemberDebit or the area of a wallet payment,
     * extra the authorisation code of a wallet payment.
     */
    public TopupTransferTask(Context context, TopupResponseListener listener, String memberCode, double amount, int wallet, String remarks, String extra, String balanceKey, String discountKey, String update) {
        this.context = context;
        this.listener = listener;
        // These writes go to static fields, so constructing another task overwrites every value a
        // pending request or reply of this one reads.
        this.memberCode = memberCode;
        this.amount = amount;
        this.wallet = wallet;
        this.remarks = remarks;
        this.extra = extra;
        this.balanceKey = balanceKey;
        this.discountKey = discountKey;
        this.update = update;
    }

    protected void sendRequest() {
        // Double.toString formatting: 150 becomes "150.0" and 12500000 becomes "1.25E7", because
        // values of 10^7 and above use exponent form.
        String amountText = String.valueOf(amount);
        // A null method makes the String switch throw NullPointerException outside the try, so
        // execute must set it first.
        switch (method) {
            case "TopupTransfer":
                requestXml = RequestBuilder.topupTransferRequest(memberCode, amountText, String.valueOf(wallet), remarks);
                break;
            case "MemberDebit":
                requestXml = RequestBuilder.memberDebitRequest(memberCode, amountText, String.valueOf(wallet), remarks);
                break;
            case "RedeemDiscount":
                // RedeemDiscount sends only the amount; memberCode, wallet and remarks are not
                // used.
                requestXml = RequestBuilder.redeemDiscountRequest(amountText);
                break;
            default:
                // Every name not matched above lands here, so "Topup", for example, builds a
                // wallet payment request.
                requestXml = RequestBuilder.walletPaymentRequest(memberCode, amountText, remarks, extra);
                break;
        }

        // page comes from execute; without it this call throws NullPointerException.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // cancelAll with this task as the tag drops its other pending requests
                            // from the shared queue.
                            AppController.getInstance().getRequestQueue().cancelAll(TopupTransferTask.this);
                            lastResponse = response;
                            // A null or empty reply skips all handling, so the dialog is not
                            // closed here and the listener is not called.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // The substring keeps the text from the first '{' to the last '}'
                                // inclusive; a reply without braces makes substring throw and ends
                                // in the general catch.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // STCODE is saved before STMSG is read, so it stays in
                                    // SessionStore even if the row fails to parse.
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array (its first row is
                                    // read), a single row object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");
                                    JSONObject child = null;
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        // An empty array leaves child null: no message is stored,
                                        // yet the listener still receives the code.
                                        if (array.length() > 0) {
                                            child = array.getJSONObject(0);
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        child = mrResp.getJSONObject("STMSG");
                                    } else {
                                        // In this shape no balances are read, even when STCODE is
                                        // "0".
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    if (child != null) {
                                        // messageKey must be in the row; without it JSONException
                                        // skips the balance update and the listener.
                                        SessionStore.setResponseMessage(child.getString(messageKey));
                                        // The new balances are taken only on success and only
                                        // when the caller asks for it.
                                        if (statusCode.equals("0") && "TRUE".equalsIgnoreCase(update)) {
                                            // The two balances are joined by "|": a balance of
                                            // 250.00 with no DMRBAL gives "250.00|0.00".
                                            SessionStore.setBalance(child.getString(balanceKey) + "|" + child.optString(dmrBalanceKey, "0.00"));
                                            // Runs after setBalance, so a missing discount key
                                            // throws with the new balance already stored and the
                                            // listener not called.
                                            SessionStore.setDiscount(child.getString(discountKey));
                                        }
                                    }

                                    page.closeProgressDialog();
                                    // Only the code reaches the listener; the message and balances
                                    // are read from SessionStore.
                                    listener.onResponse(statusCode);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    // Code 161 is prefixed to the generic error text, and the
                                    // listener is not called.
                                    BasePage.showMessage(context, "161" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    // Catches the non-JSON failures, such as a reply with no
                                    // braces.
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "161" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("161", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    // getErrorMessage builds the shown text from the Volley error and code 161.
                    String message = page.getErrorMessage(context, "161", error);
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
            // listener call.
            page.closeProgressDialog();
        }

    }

    /** Sends the request of the named method ("TopupTransfer", "MemberDebit", "RedeemDiscount", or the wallet payment's). */
    public void execute(String method) {
        // Stored statically before sendRequest's switch reads it.
        TopupTransferTask.method = method;
        // Creating page here, before sendRequest, is what lets sendRequest call buildSoapRequest
        // and the callbacks close the dialog.
        page = new BasePage();
        // The dialog is shown before the request body is built, so every later step runs with it
        // open.
        page.showProgressDialog(context);
        sendRequest();
    }
}
