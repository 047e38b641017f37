/*
 * Fetches the member's per-service discounts when the screen is created and shows each one as a
 * text row in a plain list. loadMatrix posts the SOAP request. Its success callback parses the
 * reply, stores the status code in SessionStore and fills rows through the shared adapter. Each
 * failure path (no network, a non-zero code, a parse error or a transport error) goes through
 * fail, which ends the screen.
 */
package com.obsavel;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvalia.BasePage;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the member's discount on each service (GetDiscountMatrix). On a failure code it leaves the
 * message in SessionStore and finishes with RESULT_CANCELED, which ReportList shows.
 */
public class DiscountMatrix extends BaseActivity {

    /**
     * Backs the adapter. Rows are appended in the reply's order and never cleared, since the
     * request runs only from onCreate.
     */
    final ArrayList<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportlist);

        android.support.v7.app.ActionBar bar = getSupportActionBar();
        assert bar != null;
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.discount_matrix) + "</font>"));

        // The adapter wraps rows itself, so appending to rows and then calling
        // notifyDataSetChanged is enough to redraw the list.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ((ListView) findViewById(R.id.list_report)).setAdapter(adapter);
        loadMatrix();
    }

    private void loadMatrix() {
        if (!isNetworkAvailable(this)) {
            fail(getResources().getString(R.string.checkinternet));
            return;
        }
        showProgressDialog(this);
        postSoapRequest(RequestBuilder.discountMatrixRequest(), "GetDiscountMatrix", "DiscountMatrix_Req",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        BasePage.closeProgressDialog();
                        try {
                            // The JSON is cut out of the raw reply from the first "{" to the last
                            // "}". A reply with no brace makes substring throw, which lands in the
                            // catch below.
                            JSONObject resp = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1))
                                    .getJSONObject("MRRESP");
                            SessionStore.setStatusCode(resp.getString("STCODE"));
                            if (!SessionStore.getStatusCode().equals("0")) {
                                fail(resp.getString("STMSG"));
                                return;
                            }
                            // STMSG is taken as either an array or a single object, and wrapping a
                            // lone object keeps the loop the same. For example,
                            // {SERVICENAME:"X",DPATTERN:"P",DISCOUNT:"2"} becomes the one row "X
                            // (P)  2 %".
                            Object stmsg = resp.get("STMSG");
                            JSONArray list = stmsg instanceof JSONArray ? (JSONArray) stmsg : new JSONArray().put(stmsg);
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject row = list.getJSONObject(i);
                                rows.add(row.getString("SERVICENAME") + "  (" + row.getString("DPATTERN") + ")  "
                                        + row.getString("DISCOUNT") + " %");
                            }
                            adapter.notifyDataSetChanged();
                            // The screen stays open on success; only fail finishes it.
                            setResult(RESULT_OK);
                        } catch (Exception e) {
                            com.crash.reporting.CrashReporter.logException(e);
                            fail("DiscountMatrix  " + getResources().getString(R.string.error_occured));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BasePage.closeProgressDialog();
                fail(getErrorMessage(DiscountMatrix.this, "DiscountMatrix", error));
            }
        });
    }

    /** Leaves the message for ReportList and closes with RESULT_CANCELED. */
    private void fail(String message) {
        SessionStore.setResponseMessage(message);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSessionTimer();
    }
}
