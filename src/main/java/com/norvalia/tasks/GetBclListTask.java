/*
 * Runs one SOAP request through the app's Volley queue and splits the JSON reply into three kind
 * lists plus a combined list. execute must run first: it stores the SOAP method, creates the
 * BasePage that builds the body and owns the progress dialog, resets the lists and then calls
 * sendRequest. The response listener extracts the JSON from the SOAP text, records STCODE in
 * SessionStore, feeds each row to addItem and passes the combined list to the callback. The kind
 * lists can be read only through the static fields. Parse and network failures close the progress
 * dialog and show an error tagged "166" instead of calling the callback.
 */
package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.models.BclItem;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.BclListCallback;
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
 * Fetches the box types, connection types and languages of one DTH operator in one request. Each
 * row has TYPE ("BOX", "CONN" or "LANG"), ID and NAME, and goes to the list of its kind; the
 * callback gets all rows.
 */
public class GetBclListTask {
    /**
     * Used for the progress dialog, resource strings and error messages.
     */
    private Context context;
    BclListCallback callback;
    /**
     * rootJson, mrResp and stmsgValue are overwritten by each reply this instance receives, and
     * only the response handler uses them.
     */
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
    public static String operatorCode;
    /**
     * Set by execute and read by sendRequest to name the SOAP method in the body.
     */
    public static String method;
    public static String requestXml;
    public String soapBody;
    /**
     * Holds the raw text of the most recent reply received by any instance.
     */
    public static String lastResponse = "";

    /**
     * items collects every row of a known TYPE, so its size equals the sizes of the three kind
     * lists added together.
     */
    public static ArrayList<BclItem> items;
    public static ArrayList<BclItem> boxTypes;
    public static ArrayList<BclItem> connectionTypes;
    public static ArrayList<BclItem> languages;

    public GetBclListTask(Context context, BclListCallback callback, String operatorCode) {
        this.context = context;
        this.callback = callback;
        // This writes the static field. The request uses whatever value the field holds when
        // sendRequest runs, so another constructor call before then changes the operator sent.
        this.operatorCode = operatorCode;
    }

    /** Adds one row to the list of its kind; a row of another kind is skipped. */
    static void addItem(JSONObject child) throws JSONException {
        // getString throws JSONException when TYPE, ID or NAME is missing, before anything is
        // added to a list.
        String type = child.getString("TYPE");
        String id = child.getString("ID");
        String name = child.getString("NAME");
        BclItem item = new BclItem();
        // Matching ignores case, so "box" and "Box" both count as a box type. Example: rows of
        // TYPE BOX, LANG and "PKG" give boxTypes 1, languages 1, connectionTypes 0 and items 2.
        if (type.equalsIgnoreCase("BOX")) {
            item.setBoxId(id);
            item.setBoxName(name);
            boxTypes.add(item);
        } else if (type.equalsIgnoreCase("CONN")) {
            item.setConnectionId(id);
            item.setConnectionName(name);
            connectionTypes.add(item);
        } else if (type.equalsIgnoreCase("LANG")) {
            item.setLanguageId(id);
            item.setLanguageName(name);
            languages.add(item);
        } else {
            // Returning here also keeps an unknown kind out of items.
            return;
        }
        items.add(item);
    }

    protected void sendRequest() {
        // Built outside the try, so an exception here propagates to execute's caller instead of
        // reaching the catch below.
        requestXml = RequestBuilder.bclListRequest(operatorCode);

        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cancels any other request still queued under this task's tag before
                            // the reply is handled.
                            AppController.getInstance().getRequestQueue().cancelAll(GetBclListTask.this);
                            lastResponse = response;
                            // A null or empty reply is ignored: the callback never runs and the
                            // progress dialog stays open.
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills lists of its own, so another task's reply never adds to them.
                                items = new ArrayList<>();
                                boxTypes = new ArrayList<>();
                                connectionTypes = new ArrayList<>();
                                languages = new ArrayList<>();
                                // Keeps the text from the first "{" to the last "}" inclusive.
                                // With no brace, indexOf gives -1, substring throws and the
                                // generic catch shows the error.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    // Stored before any row is parsed, so it stays set even if a
                                    // later row fails.
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");

                                    // Array rows are added whatever STCODE is.
                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            addItem(array.getJSONObject(j));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            addItem(mrResp.getJSONObject("STMSG"));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message, and the
                                        // callback gets empty lists.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    // Runs for every STMSG shape, so the callback may get an empty
                                    // list.
                                    page.closeProgressDialog();
                                    callback.onResult(items);

                                } catch (JSONException e) {
                                    // A row missing a field lands here. Rows parsed before it stay
                                    // in the static lists, but the callback does not run.
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "166" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                } catch (Exception e) {
                                    // Catches other failures, such as the substring error above,
                                    // and shows the same message.
                                    com.crash.reporting.CrashReporter.logException(e);
                                    e.printStackTrace();
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "166" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors and timeouts arrive here after the retry set below; the
                    // message text comes from BasePage.getErrorMessage.
                    com.android.volley.VolleyLog.e("166", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    String message = page.getErrorMessage(context, "166", error);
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
                    // application/soap+xml is the SOAP 1.2 media type.
                    return "application/soap+xml";
                }
            };

            // Allows one retry at most. With multiplier 1.0, Volley doubles the timeout for that
            // retry, e.g. 30000 ms becomes 60000 ms.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            // Tagging the request with this task is what lets cancelAll in onResponse match it.
            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Only failures while building or queueing the request reach here; the dialog closes,
            // but no message is shown.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
            page.closeProgressDialog();
        }
    }

    /** Sends the request to the given SOAP method with new, empty lists. */
    public void execute(String method) {
        GetBclListTask.method = method;
        page = new BasePage();
        // The lists are emptied before the dialog shows, so a screen reading them during the
        // request sees them empty.
        items = new ArrayList<>();
        boxTypes = new ArrayList<>();
        connectionTypes = new ArrayList<>();
        languages = new ArrayList<>();
        // Shown before the request is queued, and closed by each response path except the ignored
        // empty reply.
        page.showProgressDialog(context);
        sendRequest();
    }
}
