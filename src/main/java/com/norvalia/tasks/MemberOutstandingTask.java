package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.OutstandingItem;
import com.norvalia.listeners.MemberOutstandingListener;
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
 * Fetches the balance and outstanding of one child member (or of all, with memberCode "") in one
 * wallet into OutstandingData and hands the rows to the listener. The caller names the keys of
 * the row fields; the balance always comes from BALANCE and the total from TOTALOUTSTANDING.
 */
public class MemberOutstandingTask {
    private Context context;
    MemberOutstandingListener listener;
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
    public static String memberCode;
    public static int wallet;
    public static String memberIdKey, memberCodeKey, firmNameKey, refillKey, receivedKey, debitKey, outstandingKey;
    /** The two keys the caller does not supply. Every row must contain them, or parsing stops. */
    public static String balanceKey = "BALANCE";
    public static String totalKey = "TOTALOUTSTANDING";

    public MemberOutstandingTask(Context context, MemberOutstandingListener listener, String memberCode, int wallet, String memberIdKey, String memberCodeKey, String firmNameKey, String refillKey, String receivedKey, String debitKey, String outstandingKey) {
        this.context = context;
        this.listener = listener;
        this.memberCode = memberCode;
        this.wallet = wallet;
        this.memberIdKey = memberIdKey;
        this.memberCodeKey = memberCodeKey;
        this.firmNameKey = firmNameKey;
        this.refillKey = refillKey;
        this.receivedKey = receivedKey;
        this.debitKey = debitKey;
        this.outstandingKey = outstandingKey;
    }

    protected void sendRequest() {
        requestXml = RequestBuilder.memberOutstandingRequest(memberCode, String.valueOf(wallet));

        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppController.getInstance().getRequestQueue().cancelAll(MemberOutstandingTask.this);
                            lastResponse = response;
                            // A null or empty response does nothing: no callback runs and the
                            // progress dialog stays open.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                OutstandingData.outstandingList = new ArrayList<>();
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // The code is stored before any row is parsed, so it is set
                                    // even when parsing fails later.
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");

                                    // Array rows are added whatever STCODE says.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            OutstandingData.outstandingList.add(parseRow(array.getJSONObject(j)));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0". Otherwise
                                        // the listener gets an empty list.
                                        if (statusCode.equals("0")) {
                                            OutstandingData.outstandingList.add(parseRow(mrResp.getJSONObject("STMSG")));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message, and the
                                        // listener gets an empty list.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    // This runs for every STMSG shape, so the list may be empty.
                                    listener.onResult(OutstandingData.outstandingList);

                                } catch (JSONException e) {
                                    // A row missing any field throws here. Rows parsed before it
                                    // stay in the list, but the listener is not called.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "211" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "211" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("211", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context, "211", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }

    }

    /** Every named key must be in the row, or getString throws. The row's total becomes OutstandingData.totalOutstanding. */
    static OutstandingItem parseRow(JSONObject child) throws JSONException {
        OutstandingItem rs = new OutstandingItem();
        rs.setMemberId(child.getString(memberIdKey));
        rs.setMemberCode(child.getString(memberCodeKey));
        rs.setFirmName(child.getString(firmNameKey));
        rs.setBalance(child.getString(balanceKey));
        rs.setRefill(child.getString(refillKey));
        rs.setReceived(child.getString(receivedKey));
        rs.setDebit(child.getString(debitKey));
        rs.setOutstanding(child.getString(outstandingKey));
        OutstandingData.totalOutstanding = child.getString(totalKey);
        return rs;
    }

    /**
     * method, page and the list must all be set here before sendRequest reads them.
     */
    public void execute(String method) {
        MemberOutstandingTask.method = method;
        page = new BasePage();
        OutstandingData.outstandingList = new ArrayList<>();
        OutstandingData.totalOutstanding = "0.00";
        page.showProgressDialog(context);
        sendRequest();
    }
}
