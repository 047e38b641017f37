// Stand-in for an outside e-commerce module that is not served: openOrderStatus asks the back end
// for the member's orders (GetOrderStatus) and shows them in a dialog list.
package com.ecommerce.modulelib;

import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvalia.BasePage;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.obsavel.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class EcommerceModule {

    public static void openOrderStatus(final Context context) {
        String xml = "<MRREQ><REQTYPE>ORDST</REQTYPE><MOBILENO>" + RequestBuilder.escape(SessionStore.getMobileNumber())
                + "</MOBILENO><SMSPWD>" + RequestBuilder.escape(SessionStore.getPassword()) + "</SMSPWD></MRREQ>";
        BasePage.showProgressDialog(context);
        BasePage.postSoapRequest(xml, "GetOrderStatus", "ecom_order_status",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        BasePage.closeProgressDialog();
                        try {
                            JSONObject resp = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1))
                                    .getJSONObject("MRRESP");
                            Object stmsg = resp.get("STMSG");
                            if (!resp.getString("STCODE").equals("0") || !(stmsg instanceof JSONObject || stmsg instanceof JSONArray)) {
                                BasePage.showMessage(context, resp.getString("STMSG"), R.drawable.error);
                                return;
                            }
                            JSONArray rows = stmsg instanceof JSONArray ? (JSONArray) stmsg : new JSONArray().put(stmsg);
                            ArrayList<String> orders = new ArrayList<>();
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject o = rows.getJSONObject(i);
                                orders.add(o.getString("ORDERID") + "  " + o.getString("ORDERDATE") + "\n" + o.getString("PRODUCTNAME")
                                        + "  Rs " + o.getString("AMOUNT") + "  " + o.getString("STATUS"));
                            }
                            new AlertDialog.Builder(context).setTitle(R.string.prod_ord_status)
                                    .setItems(orders.toArray(new String[0]), null).setPositiveButton("OK", null).show();
                        } catch (Exception e) {
                            BasePage.showMessage(context, context.getResources().getString(R.string.error_occured), R.drawable.error);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                BasePage.closeProgressDialog();
                BasePage.showMessage(context, BasePage.getErrorMessage(context, "ECOM", error), R.drawable.error);
            }
        });
    }
}
