/*
 * Sends the device identifier together with the mobile number and password held in SessionStore as
 * an MDI request, posted as SOAP with Volley. The server's STMSG text is passed to a
 * TopupResponseListener. start records the SOAP method, creates the BasePage and optionally shows
 * its dialog before sendRequest runs. The reply callback stores STCODE and STMSG in SessionStore
 * before calling the listener. Parse and network failures close the dialog and show a "701" error
 * instead.
 */
package com.norvalia.tasks;

import android.content.Context;
import android.util.Log;

import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.TopupResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequest {
    Context context;
    TopupResponseListener listener;
    String deviceId;
    String responseText = "";
    JSONObject rootJson;
    JSONObject mrResp;
    String requestXml;
    String soapBody;
    String method;
    /**
     * Null until start runs, and sendRequest uses it before its try.
     */
    BasePage page;
    String statusCode;

    /**
     * Only stores its arguments. The XML is built when start runs, so the credentials are read
     * from SessionStore at that time, not at construction.
     */
    public TokenRequest(Context context, TopupResponseListener listener, String deviceId) {
        this.context = context;
        this.listener = listener;
        this.deviceId = deviceId;
    }

    /**
     * Both SessionStore getters must return non-null, or trim throws NullPointerException. deviceId
     * goes in untrimmed. For deviceId "abc" the request ends with <DEVID>abc</DEVID></MRREQ>.
     */
    public static String buildTokenXml(String deviceId) {
        return "<MRREQ><REQTYPE>MDI</REQTYPE>" +
                "<MOBILENO>" + SessionStore.getMobileNumber().trim() + "</MOBILENO>" +
                "<SMSPWD>" + SessionStore.getPassword().trim() + "</SMSPWD>" +
                "<DEVID>" + deviceId + "</DEVID></MRREQ>";
    }

    protected void sendRequest() {
        requestXml = buildTokenXml(deviceId);
        // The second argument is the method passed to start, so start must run before this.
        soapBody = page.buildSoapRequest(requestXml, method);
        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("701",response);
                            // This clears only the requests this instance queued.
                            AppController.getInstance().getRequestQueue().cancelAll(TokenRequest.this);
                            responseText = response;

                            // A null or empty reply skips all handling: no callback runs and the
                            // dialog is left as it is.
                            if (responseText != null && !responseText.isEmpty()) {
                                // Only the text from the first "{" through the last "}" is parsed.
                                // A reply with no "{" makes substring throw, which the general
                                // catch handles.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(responseText.substring(responseText.indexOf("{"), responseText.lastIndexOf("}") + 1));
                                    Log.d("jsonObject  group2", "" + rootJson);
                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    statusCode = mrResp.getString("STCODE");
                                    // Code and message are saved before the listener runs, so it
                                    // can read both from SessionStore.
                                    SessionStore.setStatusCode(statusCode);
                                    SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    // The listener receives the message text, not the code; the
                                    // code stays available in SessionStore.
                                    listener.onResponse(SessionStore.getResponseMessage());

                                } catch (JSONException e) {
                                    // A malformed reply or missing key closes the dialog and
                                    // shows an error.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context,"701"+"  "+context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context,"701"+"  "+context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("701", "Error: " + error.getMessage());

                    page.closeProgressDialog();
                    // The text shown comes from getErrorMessage, given the context, the "701" code
                    // and the Volley error.
                    String message = page.getErrorMessage(context,"701", error);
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

            // Fixed 60000 ms timeout with one retry. Volley adds the timeout times the 1.0
            // multiplier before retrying, so the first attempt waits 60 s and the retry 120 s.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));

            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Build and queue failures are only logged and reported; a dialog shown by start stays
            // open and no callback runs.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
        }
    }
    /**
     * showProgress only decides whether the progress dialog is shown. The request is always sent.
     */
    public void start(String method, boolean showProgress){
        this.method = method;
        page = new BasePage();
        if (showProgress) {page.showProgressDialog(context);}
        sendRequest();
    }
}
