/*
 * Sends an OFFTRNREP request for a date range, operator and status as SOAP through Volley and maps
 * the JSON in the reply to OfflineReportItem rows. The four filters come from the constructor;
 * start adds the SOAP method and the BasePage whose dialog the response and error paths close. The
 * reply callback writes STCODE into SessionStore before the listener runs, and also writes the
 * STMSG text when STMSG is neither a list nor an object. Empty replies, parse errors, network
 * errors and queueing failures all close the dialog, and all but the last show an error message.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.data.OfflineReportItem;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.OfflineReportListener;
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
 * Fetches the offline transaction report and hands the parsed rows to the listener. Call start,
 * not sendRequest. start creates the page and result list that sendRequest and its callbacks use;
 * each reply then fills a new list of its own.
 */
public class OfflineReportTask {
    private Context context;
    OfflineReportListener listener;
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    /**
     * Refers to the row being filled; each row gets a new object, so after a reply it is the last
     * row added.
     */
    public OfflineReportItem rs;
    BasePage page;
    /**
     * These fields belong to each task, so a second task built before this one's request goes out
     * leaves what this one sends alone.
     */
    public String fromDate;
    public String toDate;
    public String operatorId;
    public String statusId;
    public String method;
    public String requestXml;
    public String soapBody;
    public String lastResponse = "";

    /**
     * Static, so every task shares one reference. start and each non-empty reply replace it, and
     * the listener is handed the list the current reply filled.
     */
    public static ArrayList<OfflineReportItem> offlineReports;

    public OfflineReportTask(Context context, OfflineReportListener listener, String fromDate, String toDate, String operatorId, String statusId) {
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.operatorId = operatorId;
        this.statusId = statusId;
        this.listener = listener;
    }

    protected void sendRequest() {
        // Only the report type "OFFTRNREP" is fixed; the four filters are the only inputs that
        // vary.
        requestXml = RequestBuilder.reportRequest("OFFTRNREP", fromDate, toDate, operatorId, statusId);

        // This runs outside the try below, so a failure here reaches the caller of start and
        // leaves the dialog open. page is null if start has not run.
        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // cancelAll drops only the requests this task queued. The tag must be
                            // the one given to addToRequestQueue.
                            AppController.getInstance().getRequestQueue().cancelAll(OfflineReportTask.this);
                            lastResponse = response;
                            // A null or empty response closes the dialog and shows an error; no
                            // callback runs.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                offlineReports = new ArrayList<>();
                                // For a reply such as <r>{"MRRESP":{}}</r> the text from the first
                                // "{" through the last "}" is parsed. A reply with no "{" makes
                                // substring throw, which the general catch handles.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // Saved for every parsed reply, so SessionStore holds the
                                    // latest code even when no rows result.
                                    SessionStore.setStatusCode(statusCode);

                                    stmsgValue = mrResp.get("STMSG");

                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        // Each element needs TRNID, TRNDATE, CSTMOB, AMT, STTEXT
                                        // and SERNAME. A missing one throws, keeps the earlier
                                        // rows in offlineReports and skips the listener.
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject child = array.getJSONObject(j);
                                            rs = new OfflineReportItem();

                                            rs.setTransactionId(child.getString("TRNID"));
                                            rs.setTransactionDate(child.getString("TRNDATE"));
                                            rs.setCustomerMobile(child.getString("CSTMOB"));
                                            rs.setAmount(child.getString("AMT"));
                                            rs.setStatusText(child.getString("STTEXT"));
                                            rs.setServiceName(child.getString("SERNAME"));
                                            offlineReports.add(rs);
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {

                                        // With a non-zero code an object STMSG adds no row and
                                        // stores no message, but the listener still gets the empty
                                        // list.
                                        if (statusCode.equals("0")) {
                                            JSONObject child = mrResp.getJSONObject("STMSG");
                                            rs = new OfflineReportItem();
                                            rs.setTransactionId(child.getString("TRNID"));
                                            rs.setTransactionDate(child.getString("TRNDATE"));
                                            rs.setCustomerMobile(child.getString("CSTMOB"));
                                            rs.setAmount(child.getString("AMT"));
                                            rs.setStatusText(child.getString("STTEXT"));
                                            rs.setServiceName(child.getString("SERNAME"));
                                            offlineReports.add(rs);
                                        }
                                    } else {
                                        // The list stays empty here; the listener still runs and
                                        // the text is left in SessionStore.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    page.closeProgressDialog();
                                    listener.onReportLoaded(offlineReports);

                                } catch (JSONException e) {
                                    // Malformed JSON and missing keys land here. The next catch
                                    // takes other failures, such as the substring on a reply
                                    // without braces or an exception from the listener.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "151" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "151" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            } else {
                                page.closeProgressDialog();
                                BasePage.showMessage(context, "151" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("151", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context,"151", error);
                    BasePage.showMessage(context, message, R.drawable.error);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // This reads this task's body when Volley sends the request, encoding it with
                    // the platform default charset.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // The timeout is AppConfig.requestTimeout in milliseconds with one retry. Volley adds
            // timeout times 1.0 before the retry, so 20000 gives 20 s and then 40 s.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // The task itself is the tag, matching the cancelAll call in onResponse.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            // Closes the dialog start showed, but shows no message and calls no listener.
            page.closeProgressDialog();
        }

    }
    /**
     * method, page and offlineReports must all be set here before sendRequest reads them.
     */
    public void start(String method){
        this.method = method;
        page = new BasePage();
        offlineReports = new ArrayList<>();
        page.showProgressDialog(context);
        sendRequest();
    }
}
