package com.norvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.norvalia.model.SessionStore;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Helpers shared by every screen and task. The static ones take the caller's context and never
 * use this, because tasks call them on a new BasePage().
 */
public class BasePage extends AppCompatActivity {

    public DrawerLayout drawerLayout;
    public static HashMap<String, Integer> paymentModeMap;
    /** The reason the last validation failed. */
    public static String validationMessage = "";
    private static ProgressDialog progressDialog;

    /** A dialog with the app's name as title, the message and an icon. */
    public static void showMessage(Context context, String message, int icon) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showProgressDialog(Context context) {
        closeProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /** Wraps the request XML, escaped, as the sRequest of a SOAP 1.2 call of the method. */
    public static String buildSoapRequest(String xml, String method) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><" + method + " xmlns=\"http://tempuri.org/\"><sRequest>" + RequestBuilder.escape(xml) + "</sRequest></" + method + ">"
                + "</soap12:Body></soap12:Envelope>";
    }

    /** The text shown for a failed request, prefixed by the caller's tag. */
    public static String getErrorMessage(Context context, String tag, VolleyError error) {
        int reason;
        boolean retry = true;
        if (error instanceof TimeoutError) {
            reason = R.string.timeout;
        } else if (error instanceof NoConnectionError) {
            reason = R.string.checkinternet;
            retry = false;
        } else if (error instanceof AuthFailureError) {
            reason = R.string.networkAuth;
        } else if (error instanceof ServerError) {
            reason = R.string.serverError;
        } else if (error instanceof NetworkError) {
            reason = R.string.networkError;
        } else {
            reason = R.string.error_occured;
        }
        String message = tag + "  " + context.getResources().getString(reason);
        return retry ? message + " " + context.getResources().getString(R.string.tryAgain) : message;
    }

    /**
     * False, with a message, when the from date is after the to date or either is after today.
     * Months are 1-based.
     */
    public static boolean validateDateRange(Context context, int fromMonth, int fromYear, int fromDay, int toMonth, int toYear, int toDay, String mode) {
        Calendar now = Calendar.getInstance();
        int today = dateKey(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        int from = dateKey(fromYear, fromMonth, fromDay);
        int to = dateKey(toYear, toMonth, toDay);
        if (from > today || to > today) {
            validationMessage = "Date must not be after today";
        } else if (from > to) {
            validationMessage = "From date must not be after To date";
        } else {
            return true;
        }
        showMessage(context, validationMessage, R.drawable.error);
        return false;
    }

    private static int dateKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    /** The SMS PIN must be the member's four digits; validationMessage says why it is not. */
    public static boolean validateSmsPin(Context context, String pin) {
        if (pin == null || pin.length() == 0) {
            validationMessage = context.getResources().getString(R.string.plsentersmspin);
        } else if (pin.length() != 4) {
            validationMessage = context.getResources().getString(R.string.plsdigitsmspin);
        } else if (!pin.equals(SessionStore.getSmsPin())) {
            validationMessage = "Invalid SMS PIN";
        } else {
            return true;
        }
        return false;
    }
}
