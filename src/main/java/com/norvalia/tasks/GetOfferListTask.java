/*
 * Sends one SOAP request through the app's Volley queue and turns the JSON reply into a list of
 * OfferItem for the callback. execute stores the SOAP method, creates the BasePage used for the
 * body and the progress dialog, resets offers and calls sendRequest. The constructor's operator,
 * box type and connection type go into the request XML. The response listener extracts the JSON
 * from the SOAP text, records STCODE in SessionStore and appends each parsed row after the
 * placeholder. Parse and network failures close the dialog and show an error tagged "165" instead
 * of calling the callback.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.models.OfferItem;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.OfferListCallback;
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
 * Fetches the DTH activation offers of one operator for one box type and connection type. The
 * list starts with a "Select" entry (empty id), which DTHActivation_connection treats as no choice.
 */
public class GetOfferListTask {
    private Context context;
    OfferListCallback callback;
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    /**
     * Null until execute creates it; sendRequest dereferences it at once, so calling sendRequest
     * first throws NullPointerException.
     */
    BasePage page;
    /**
     * These fields but soapBody are static, so all instances share them.
     */
    public static String operatorCode, boxTypeId, connectionTypeId;
    public static String method;
    public static String requestXml;
    public String soapBody;
    /**
     * Holds the raw text of the most recent reply received by any instance.
     */
    public static String lastResponse = "";

    /**
     * Index 0 is always the "Select" placeholder, so real offers start at index 1 and the size is
     * one more than the rows received.
     */
    public static ArrayList<OfferItem> offers;

    public GetOfferListTask(Context context, OfferListCallback callback, String operatorCode, String boxTypeId, String connectionTypeId) {
        this.context = context;
        this.callback = callback;
        // These assignments write static fields, so the request carries whatever values the last
        // constructor stored before sendRequest runs.
        this.operatorCode = operatorCode;
        this.boxTypeId = boxTypeId;
        this.connectionTypeId = connectionTypeId;
    }

    /**
     * Builds an item from four given strings; it is also used for the placeholder, which has an
     * empty id, amount and discount.
     */
    static OfferItem offer(String id, String name, String amount, String discount) {
        OfferItem item = new OfferItem();
        item.setOfferId(id);
        item.setOfferName(name);
        item.setAmount(amount);
        item.setDiscount(discount);
        return item;
    }

    static OfferItem offer(JSONObject child) throws JSONException {
        // getString throws JSONException if OFFERID, OFFERNAME, AMOUNT or DISCOUNT is missing.
        // Android's org.json returns other value types as text, e.g. a numeric AMOUNT 199 becomes
        // "199".
        return offer(child.getString("OFFERID"), child.getString("OFFERNAME"), child.getString("AMOUNT"), child.getString("DISCOUNT"));
    }

    protected void sendRequest() {
        // Built outside the try, so an exception here propagates to execute's caller instead of
        // reaching the catch below.
        requestXml = RequestBuilder.offerListRequest(operatorCode, boxTypeId, connectionTypeId);

        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cancels any other request still queued under this task's tag.
                            AppController.getInstance().getRequestQueue().cancelAll(GetOfferListTask.this);
                            lastResponse = response;
                            // A null or empty reply is ignored: no callback runs and the progress
                            // dialog stays open.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                offers = new ArrayList<>();
                                offers.add(offer("", "Select", "", ""));
                                // Takes the text from the first "{" to the last "}" inclusive.
                                // Without a brace, indexOf gives -1 and substring throws into the
                                // generic catch.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // Stored before any row is parsed, so it stays set even if a
                                    // row fails.
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");

                                    // Array rows are added whatever STCODE is. Example: two rows
                                    // give a list of three, "Select" followed by both offers in
                                    // reply order.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            offers.add(offer(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            offers.add(offer(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    // Runs for every STMSG shape. A single row with an STCODE
                                    // other than "0", or a plain message, leaves only "Select".
                                    page.closeProgressDialog();
                                    callback.onResult(offers);

                                } catch (JSONException e) {
                                    // A row missing a field lands here. Rows parsed before it stay
                                    // in offers, but the callback does not run.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "165" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    // Other failures, such as the substring error, show the same
                                    // message.
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "165" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts arrive here after the retry; the text comes from
                    // BasePage.getErrorMessage.
                    com.android.volley.VolleyLog.e("165", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context, "165", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // The SOAP envelope, encoded with the platform's default charset.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // Allows one retry at most. With multiplier 1.0, Volley doubles the timeout for that
            // retry.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // The tag this is what cancelAll in onResponse matches.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Only failures while building or queueing the request reach here; the dialog closes
            // without a message.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }
    }

    /** Sends the request to the given SOAP method; offers gets a new list holding only "Select". */
    public void execute(String method) {
        GetOfferListTask.method = method;
        page = new BasePage();
        // The placeholder is added here as well, so a screen reading offers during the request
        // already sees "Select" at index 0.
        offers = new ArrayList<>();
        offers.add(offer("", "Select", "", ""));
        // Shown before the request is queued, and closed by each response path except the ignored
        // empty reply.
        page.showProgressDialog(context);
        sendRequest();
    }
}
