package com.norvalia.tasks;

import android.content.Context;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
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
 * Fetches the news items into NewsData.newsItems and hands the listener the news text: the items
 * joined into one line for the home page ticker. It runs in the background, so no progress dialog
 * and no error dialog are shown.
 */
public class NewsListTask {
    private Context context;
    TopupResponseListener listener;
    JSONObject rootJson;
    JSONObject mrResp;
    Object stmsgValue;
    BasePage page;
    /**
     * These fields but soapBody are static, so all instances share them.
     */
    public static String method;
    public static String requestXml;
    public String soapBody;
    public static String lastResponse = "";
    public static String newsText = "";
    /** Put between two items in the news text. */
    public static String separator = "   |   ";

    public NewsListTask(Context context, TopupResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected void sendRequest() {
        requestXml = RequestBuilder.newsListRequest();

        soapBody = page.buildSoapRequest(requestXml, method);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppController.getInstance().getRequestQueue().cancelAll(NewsListTask.this);
                            lastResponse = response;
                            if (lastResponse != null && !lastResponse.isEmpty()) {
                                // Each reply fills a list of its own, so another task's reply never adds to it.
                                NewsData.newsItems = new ArrayList<>();
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    rootJson = new JSONObject(lastResponse.substring(lastResponse.indexOf("{"), lastResponse
                                            .lastIndexOf("}") + 1));

                                    mrResp = rootJson.getJSONObject("MRRESP");
                                    final String statusCode = mrResp.getString("STCODE");
                                    SessionStore.setStatusCode(statusCode);

                                    // STMSG comes in three shapes: an array of rows, a single row
                                    // object, or a plain message.
                                    stmsgValue = mrResp.get("STMSG");

                                    if (stmsgValue instanceof JSONArray) {
                                        JSONArray array = mrResp.getJSONArray("STMSG");
                                        for (int j = 0; j < array.length(); j++) {
                                            NewsData.newsItems.add(array.getJSONObject(j).getString("NEWS"));
                                        }
                                    } else if (stmsgValue instanceof JSONObject) {
                                        // A single row is taken only when STCODE is "0".
                                        if (statusCode.equals("0")) {
                                            NewsData.newsItems.add(mrResp.getJSONObject("STMSG").getString("NEWS"));
                                        }
                                    } else {
                                        // A plain STMSG is kept as the response message, and the
                                        // listener gets an empty text.
                                        SessionStore.setResponseMessage(mrResp.getString("STMSG"));
                                    }

                                    StringBuilder text = new StringBuilder();
                                    for (String item : NewsData.newsItems) {
                                        if (text.length() > 0) {
                                            text.append(separator);
                                        }
                                        text.append(item);
                                    }
                                    newsText = text.toString();
                                    listener.onResponse(newsText);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("161", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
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
        }

    }

    /**
     * Sends the request to the given SOAP method. NewsData.newsItems gets a new list, so a list
     * already shown keeps its items.
     */
    public void execute(String method) {
        NewsListTask.method = method;
        page = new BasePage();
        NewsData.newsItems = new ArrayList<>();
        sendRequest();
    }
}
