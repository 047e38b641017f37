/*
 * Posts a SOAP request built from a mobile number and password to the service with Volley and
 * turns the JSON inside the reply into CompanyStatus items for a CompanyStatusListener. start
 * stores the SOAP method and creates the BasePage that shows and later closes the progress dialog.
 * It also creates a fresh results list, then calls sendRequest, which needs all three. The
 * response callback records STCODE in SessionStore and reads each item's fields under the keys
 * given to the constructor. A parsed reply ends with the dialog closed and the listener called;
 * parse or network failures show an error message instead.
 */
package com.norvalia.tasks;

import android.content.Context;
import android.util.Log;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.data.CompanyStatus;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.CompanyStatusListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyStatusRequest {

    private Context context;
    /**
     * These fields belong to each instance, so a new instance leaves the credentials and keys an
     * earlier one will send or read alone.
     */
    public String requestXml;
    public String method;
    public String soapBody;
    public String responseBody ="";
    public String mobileNo ="", password ="";
    BasePage page;
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    CompanyStatusListener listener;
    /**
     * Static and fixed, unlike the other keys, so every instance reads the remark from a field
     * named "REPLY" whatever keys it was built with.
     */
    public static String replyKey = "REPLY";
    /**
     * Each key names the JSON field that one CompanyStatus property comes from. A key missing from
     * an item makes getString throw, and the callback's catch shows the error instead of calling
     * the listener.
     */
    public String nameKey, codeKey, statusKey,
            dateKey, amountKey;

    /**
     * Static, so all instances share these holders. Each parsed item overwrites all six before
     * they are copied into a new CompanyStatus, and afterwards they hold the last item's values.
     */
    public static String name, code, status,
            date, amountText, remark;
    public CompanyStatus currentItem;

    public ArrayList<CompanyStatus> results;

    public CompanyStatusRequest(Context context,

                                String mobileNo, String password,
                                CompanyStatusListener listener,
                                String nameKey, String codeKey, String statusKey,
                                String dateKey, String amountKey) {

        this.context = context;
        this.mobileNo = mobileNo;
        this.password = password;
        this.nameKey = nameKey;
        this.codeKey = codeKey;
        this.statusKey = statusKey;
        this.dateKey = dateKey;
        this.amountKey = amountKey;
        this.listener = listener;

    }

    protected void sendRequest() {

            // Every parsed item gets its own new CompanyStatus, so the one made here is never
            // added to results.
            currentItem = new CompanyStatus();
            // buildSoapRequest below runs outside the try, so if start has not created page the
            // NullPointerException reaches the caller.
            requestXml = RequestBuilder.companyStatusRequest(mobileNo, password);
            // method is set by start, so start must run first.
            soapBody = page.buildSoapRequest(requestXml, method);
        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("921", response);
                            // This clears only the requests this instance queued.
                            AppController.getInstance().getRequestQueue().cancelAll(CompanyStatusRequest.this);
                            responseBody = response;
                            // A null or empty reply skips all handling: the dialog stays shown and
                            // the listener is not called.
                            if (responseBody != null && !responseBody.isEmpty()) {
                                // The JSON is cut from the first "{" to the last "}" inclusive, so
                                // for a reply <r>{"MRRESP":{}}</r> only {"MRRESP":{}} is parsed.
                                // With no "{" the start index is -1, substring throws, and the
                                // catch below handles it.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(responseBody.substring(responseBody.indexOf("{"), responseBody
                                            .lastIndexOf("}") + 1));
                                    Log.d("jsonObject  group2", "" + rootJson);

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    SessionStore.setStatusCode(statusCode);

                                    // The runtime type of STMSG picks the branch. An array gives
                                    // one item per element, an object gives one item only when
                                    // STCODE is "0", and anything else is stored as the response
                                    // message.
                                    stmsgValue = mrResp.get("STMSG");

                                    if (stmsgValue instanceof JSONArray)
                                    {
                                        JSONArray array = mrResp.getJSONArray("STMSG");


                                        // Items are added in array order; if one lacks a key the
                                        // loop stops, earlier items stay in results and the
                                        // listener is not called.
                                        for (int j = 0; j < array.length(); j++) {
                                            JSONObject child = array.getJSONObject(j);


                                            name = child.getString(nameKey);
                                            code = child.getString(codeKey);
                                            status = child.getString(statusKey);
                                            date = child.getString(dateKey);
                                            amountText = child.getString(amountKey);
                                            remark = child.getString(replyKey);

                                            currentItem = new CompanyStatus();

                                            currentItem.setName(name);
                                            currentItem.setCode(code);
                                            currentItem.setStatus(status);
                                            currentItem.setDate(date);
                                            currentItem.setAmount(amountText);
                                            currentItem.setRemark(remark);
                                            results.add(currentItem);
                                        }

                                    } else if (stmsgValue instanceof JSONObject){
                                        // An object STMSG with any other code adds nothing and
                                        // stores no message, yet the listener still runs with the
                                        // empty list.
                                        if (statusCode.equals("0"))
                                        {
                                            JSONObject child = mrResp.getJSONObject("STMSG");
                                            name = child.getString(nameKey);
                                            code = child.getString(codeKey);
                                            status = child.getString(statusKey);
                                            date = child.getString(dateKey);
                                            amountText = child.getString(amountKey);
                                            remark = child.getString(replyKey);
                                            currentItem = new CompanyStatus();

                                            currentItem.setName(name);
                                            currentItem.setCode(code);
                                            currentItem.setStatus(status);
                                            currentItem.setDate(date);
                                            currentItem.setAmount(amountText);
                                            currentItem.setRemark(remark);
                                            results.add(currentItem);
                                        }

                                    } else {
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }
                                    page.closeProgressDialog();
                                    listener.onStatusLoaded(results);

                                } catch (Exception e) {
                                    // Covers JSON errors, the substring failure and exceptions
                                    // thrown by the listener itself, all shown with the same "921"
                                    // text.
                                    e.printStackTrace();
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "921" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley calls this for network failures and non-2xx status codes once the
                    // retry is used up; the listener is not called on this path.
                    com.android.volley.VolleyLog.e("921", "Error: " + error.getMessage());

                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context,"921", error);
                    BasePage.showMessage(context, message, R.drawable.error);

                }
            }) {

                @Override
                public byte[] getBody() {
                    // This reads this instance's body when Volley sends.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // The timeout comes from AppConfig.requestTimeout in milliseconds, with one retry.
            // Volley adds the timeout times the 1.0 multiplier before retrying, so 30000 gives 30
            // s for the first try and 60 s for the retry.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Build and queue failures are only logged and reported; the dialog start showed stays
            // open and no callback runs.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
        }
    }

    /**
     * Each call replaces page and results, so a reply to an earlier call fills the newer list and
     * closes the newer dialog.
     */
    public void start(String method){
        this.method = method;
        page = new BasePage();
        page.showProgressDialog(context);
        results = new ArrayList<CompanyStatus>();
        sendRequest();

    }
}
