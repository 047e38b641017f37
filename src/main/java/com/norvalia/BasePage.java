/*
 * Shared helpers for screens and tasks: dialogs, one progress dialog held in a static field,
 * Volley error text, date and PIN checks, and reads of the member, operator and theme tables
 * cached in AppDatabaseHelper. postSoapRequest wraps request XML in a SOAP 1.2 envelope through
 * buildSoapRequest and queues it on the AppController queue. afterTransaction uses it to refetch
 * the member list, and storeMembers replaces the cached table with the reply. Validation helpers
 * leave their reason in the static validationMessage, which callers read after a false result.
 */
package com.norvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Patterns;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.HelperLib.SessionManage;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.OptionListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.MemberModel;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TokenRequest;
import com.obsavel.TransactionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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
    /**
     * Only one progress dialog is tracked at a time: showProgressDialog replaces it and
     * closeProgressDialog clears it, so a close without a matching show does nothing.
     */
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
        // getSystemService may return null, so a missing manager counts as no network, as does
        // having no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showProgressDialog(Context context) {
        // Closing first means a second show before any close does not leave the earlier dialog
        // stranded on screen with nothing pointing at it.
        closeProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so back cannot dismiss it; it stays until closeProgressDialog runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the field never keeps an old dialog and
        // its context.
        progressDialog = null;
    }

    /** Wraps the request XML, escaped, as the sRequest of a SOAP 1.2 call of the method. */
    public static String buildSoapRequest(String xml, String method) {
        // The XML is escaped so it travels as text inside sRequest rather than as nested elements;
        // method goes in unescaped as the element name.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><" + method + " xmlns=\"http://tempuri.org/\"><sRequest>" + RequestBuilder.escape(xml) + "</sRequest></" + method + ">"
                + "</soap12:Body></soap12:Envelope>";
    }

    /** The text shown for a failed request, prefixed by the caller's tag. */
    public static String getErrorMessage(Context context, String tag, VolleyError error) {
        int reason;
        // Every error kind except a missing connection gets the try-again text.
        boolean retry = true;
        // Order matters: in Volley NoConnectionError is a subclass of NetworkError, so it must be
        // tested before the NetworkError branch or it would get the generic network text and a
        // retry hint.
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
        // For a NoConnectionError with tag "Login" this gives "Login", two spaces, then the
        // checkinternet string, with no try-again text.
        String message = tag + "  " + context.getResources().getString(reason);
        return retry ? message + " " + context.getResources().getString(R.string.tryAgain) : message;
    }

    /**
     * False, with a message, when the from date is after the to date or either is after today.
     * Months are 1-based.
     */
    public static boolean validateDateRange(Context context, int fromMonth, int fromYear, int fromDay, int toMonth, int toYear, int toDay, String mode) {
        Calendar now = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1 to match the 1-based months the caller passes.
        int today = dateKey(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        int from = dateKey(fromYear, fromMonth, fromDay);
        int to = dateKey(toYear, toMonth, toDay);
        // The after-today check comes first, so a range that is both in the future and reversed
        // reports the future date.
        if (from > today || to > today) {
            validationMessage = "Date must not be after today";
        } else if (from > to) {
            validationMessage = "From date must not be after To date";
        } else {
            return true;
        }
        // This check shows its own message, whereas validateSmsPin only sets validationMessage and
        // leaves showing it to the caller.
        showMessage(context, validationMessage, R.drawable.error);
        return false;
    }

    /**
     * Packs a date as yyyymmdd so plain integer comparison orders dates: month 3, day 5 add 305 to
     * year*10000. Months and days stay below 100, so the fields never overlap.
     */
    private static int dateKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    /** The SMS PIN must be the member's four digits; validationMessage says why it is not. */
    public static boolean validateSmsPin(Context context, String pin) {
        // Checks run empty, then length, then match, so validationMessage names the first failure;
        // a five-character PIN gets the length message without any comparison to the stored PIN.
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

    /** Sends the push token to the back end and marks it sent when the back end took it. */
    public void sendFcmToken(final Context context, final SessionManage sessionManage, final boolean successDialog, boolean progressNeed) {
        // Success is read from SessionStore's status code, not from result; only status "0" sets
        // the sent flag, so any other status leaves the flag as it was.
        new TokenRequest(context, new TopupResponseListener() {
            @Override
            public void onResponse(String result) {
                // Called whatever progressNeed was, since closeProgressDialog does nothing when no
                // dialog is showing.
                closeProgressDialog();
                if (SessionStore.getStatusCode().equals("0")) {
                    sessionManage.setTokenSent(true);
                    // successDialog only decides whether the outcome is shown; the sent flag is
                    // set either way.
                    if (successDialog) showMessage(context, result, R.drawable.success);
                } else if (successDialog) {
                    showMessage(context, result, R.drawable.error);
                }
            }
        }, sessionManage.getToken()).start("RegisterDevice", progressNeed);
    }

    public static void registerLocalReceiver(Context context, BroadcastReceiver receiver, String action) {
        // Local broadcasts stay inside this app; pair each register with unregisterLocalReceiver
        // for the same receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Forgets the session and the tables cached from it. */
    public static void clearLocalData(Context context) {
        // ThemeInfo is not among the cleared tables, so the chosen theme outlives clearing the
        // session.
        SessionStore.clearSession();
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.clearTable(AppDatabaseHelper.childUserInfoTable);
        db.clearTable(AppDatabaseHelper.operatorListTable);
        db.clearTable(AppDatabaseHelper.paymentModeTable);
    }

    /**
     * The style of the theme chosen on Change Theme. currentTheme holds its name; when it is null
     * (after a change, or when the app starts) the name is read back from ThemeInfo.
     */
    public static int themeStyle(Context context) {
        // currentTheme works as a cache, so ThemeInfo is only read while it is null.
        if (AppConfig.currentTheme == null) {
            Cursor row = new AppDatabaseHelper(context).queryTable(AppDatabaseHelper.themeInfoTable);
            // An empty ThemeInfo table gives "Default Theme", which the switch below maps to
            // AppTheme.
            AppConfig.currentTheme = row.moveToFirst() ? row.getString(0) : "Default Theme";
            row.close();
        }
        // Any name but the three listed, including "Default Theme", maps to AppTheme.
        switch (AppConfig.currentTheme) {
            case "Theme Red": return R.style.ThemeRed;
            case "Theme Blue": return R.style.ThemeBlue;
            case "Theme Yellow": return R.style.ThemeYellow;
            default: return R.style.AppTheme;
        }
    }

    public static void showRechargeStatus(Context context) {
        context.startActivity(new Intent(context, TransactionStatus.class));
    }

    /** The member's child members cached at login whose firm, code or mobile starts with filter. */
    public static ArrayList<MemberModel> getMemberList(Context context, String filter) {
        ArrayList<MemberModel> members = new ArrayList<>();
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        // A missing table gives an empty list instead of a query error.
        if (!db.tableExists(AppDatabaseHelper.childUserInfoTable)) return members;
        // The filter is bound as a parameter with % appended, so it matches prefixes; an empty
        // filter becomes "%" and returns every cached member.
        Cursor rows = db.getReadableDatabase().rawQuery("select * from " + AppDatabaseHelper.childUserInfoTable
                + " where FirmName like ? or MemberCode like ? or MobileNumber like ?", new String[]{filter + "%", filter + "%", filter + "%"});
        while (rows.moveToNext()) {
            // Columns are looked up by name, so their order in the table does not matter.
            members.add(new MemberModel(rows.getString(rows.getColumnIndex("MemberId")), rows.getString(rows.getColumnIndex("MemberCode")),
                    rows.getString(rows.getColumnIndex("MemberName")), rows.getString(rows.getColumnIndex("FirmName")),
                    rows.getString(rows.getColumnIndex("MobileNumber")), rows.getString(rows.getColumnIndex("Commision")),
                    rows.getString(rows.getColumnIndex("Balance")), rows.getString(rows.getColumnIndex("DMRBal"))));
        }
        rows.close();
        return members;
    }

    /** Every operator / service cached at login, in the order it was stored. */
    public static ArrayList<OperatorModel> getOperatorList(Context context) {
        ArrayList<OperatorModel> operators = new ArrayList<>();
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        // A missing table gives an empty list; no "Select" entry is added here, unlike the
        // four-argument overload.
        if (!db.tableExists(AppDatabaseHelper.operatorListTable)) return operators;
        Cursor rows = db.getReadableDatabase().rawQuery("select * from " + AppDatabaseHelper.operatorListTable, null);
        while (rows.moveToNext()) {
            // UBServices is read as an int; every other column is read as text.
            operators.add(new OperatorModel(rows.getString(rows.getColumnIndex("ServiceID")), rows.getString(rows.getColumnIndex("ServiceName")),
                    rows.getString(rows.getColumnIndex("SMSCode")), rows.getString(rows.getColumnIndex("ServiceType")),
                    rows.getString(rows.getColumnIndex("OperatorID")), rows.getString(rows.getColumnIndex("ServiceMode")),
                    rows.getString(rows.getColumnIndex("PLANS_LINK")), rows.getInt(rows.getColumnIndex("UBServices"))));
        }
        rows.close();
        return operators;
    }

    /**
     * After money moved: reloads the cached member list (GetMemberList) so the members' balances
     * are current. Runs in the background; a failure keeps the old list.
     */
    public static void afterTransaction(final Context context) {
        // The reply is SOAP XML carrying JSON; a STCODE other than "0" returns early and leaves
        // the cached members untouched.
        postSoapRequest(RequestBuilder.memberListRequest(), "GetMemberList", "memberList_Req",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only the text from the first { to the last } is parsed; a reply
                            // without braces makes indexOf give -1, substring throws, and the
                            // catch logs it.
                            JSONObject resp = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
                            if (!resp.getString("STCODE").equals("0")) return;
                            Object stmsg = resp.get("STMSG");
                            // STMSG is handled both as an array and as a lone value; wrapping a
                            // lone value in a one-element array lets storeMembers treat both
                            // alike.
                            storeMembers(context, stmsg instanceof JSONArray ? (JSONArray) stmsg : new JSONArray().put(stmsg));
                        } catch (Exception e) {
                            com.crash.reporting.CrashReporter.logException(e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        com.crash.reporting.CrashReporter.logException(error);
                    }
                });
    }

    /** Replaces the cached child members with the member rows of a reply. */
    public static void storeMembers(Context context, JSONArray rows) throws org.json.JSONException {
        // Every row is parsed before the table is touched, so a row missing a key throws
        // JSONException and the old cache stays; only then is the table cleared and refilled.
        ArrayList<MemberModel> members = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.getJSONObject(i);
            members.add(new MemberModel(m.getString("MEMBERID"), m.getString("MEMBERCODE"), m.getString("MEMBERNAME"), m.getString("FIRMNAME"),
                    m.getString("MOBILENO"), m.getString("COMMISSION"), m.getString("BALANCE"), m.getString("DMRBAL")));
        }
        AppDatabaseHelper db = new AppDatabaseHelper(context);
        db.clearTable(AppDatabaseHelper.childUserInfoTable);
        db.insertMembers(AppDatabaseHelper.childUserInfoTable, members);
    }

    /** POSTs the request XML to the back end as a SOAP call of the method; the reply goes to the listener. */
    public static void postSoapRequest(String xml, String method, String tag, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The body is built once, and the anonymous request hands back the same bytes whenever
        // Volley asks, including on the retry.
        final String body = buildSoapRequest(xml, method);
        StringRequest request = new StringRequest(Request.Method.POST, UrlConfig.getBaseUrl() + "service.asmx", listener, errorListener) {
            @Override
            public byte[] getBody() {
                // getBytes uses the platform default charset, UTF-8 on Android, matching the
                // encoding the envelope declares.
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // application/soap+xml is the SOAP 1.2 content type, matching the soap12 envelope.
                return "application/soap+xml";
            }
        };
        // One retry with backoff multiplier 1.0: Volley adds timeout times multiplier on retry, so
        // with the default 30000 ms the first attempt waits 30000 ms and the retry 60000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));
        // Queued under the caller's tag, so requests sent with one tag can be cancelled together.
        AppController.getInstance().addToRequestQueue(request, tag);
    }

    /** The services of one type and mode cached at login, after a "Select" entry. */
    public ArrayList<OperatorModel> getServiceList(String serviceType, int mode) {
        // Passes this as the context and an empty dialCode; mode becomes text so it can match the
        // stored ServiceMode column.
        return getOperatorList(this, serviceType, String.valueOf(mode), "");
    }

    /**
     * The services of one type and mode (mode "d": DTH activation) cached at login, after a
     * "Select" entry with an empty SMS code. dialCode is the caller's code for its messages.
     */
    public static ArrayList<OperatorModel> getOperatorList(Context context, String serviceType, String mode, String dialCode) {
        ArrayList<OperatorModel> operators = new ArrayList<>();
        // Index 0 is the "Select" placeholder with empty ids, so real services start at index 1.
        operators.add(new OperatorModel("", "Select", "", serviceType, "", mode, "", 0));
        // Type and mode are bound parameters and must both match exactly.
        Cursor rows = new AppDatabaseHelper(context).getReadableDatabase().rawQuery("select * from " + AppDatabaseHelper.operatorListTable
                + " where ServiceType = ? and ServiceMode = ?", new String[]{serviceType, mode});
        while (rows.moveToNext()) {
            operators.add(new OperatorModel(rows.getString(rows.getColumnIndex("ServiceID")), rows.getString(rows.getColumnIndex("ServiceName")),
                    rows.getString(rows.getColumnIndex("SMSCode")), rows.getString(rows.getColumnIndex("ServiceType")),
                    rows.getString(rows.getColumnIndex("OperatorID")), rows.getString(rows.getColumnIndex("ServiceMode")),
                    rows.getString(rows.getColumnIndex("PLANS_LINK")), rows.getInt(rows.getColumnIndex("UBServices"))));
        }
        rows.close();
        return operators;
    }

    public static boolean isEmailValid(String email) {
        // The pattern must match the whole string; a null email throws in matcher.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Returns false at the first permission not granted; no permissions at all gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** A list of the options; the index picked goes to the context's OptionListener.onPickerOption. */
    public static void showPickerDialog(final Context context, CharSequence[] options) {
        // The context must implement OptionListener; the cast runs only on a click, so a context
        // that does not throws ClassCastException then.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((OptionListener) context).onPickerOption(which);
                    }
                })
                .show();
    }

    /** The picture the Uri points at, null when it cannot be read. */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        // try-with-resources closes the stream; a Uri that cannot be opened throws
        // FileNotFoundException, an IOException, and gives null, as does a file decodeStream
        // cannot decode.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            com.crash.reporting.CrashReporter.logException(e);
            return null;
        }
    }

    public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality runs 0 to 100 and is ignored by lossless formats such as PNG.
        bitmap.compress(format, quality, out);
        return encodeBase64(out.toByteArray());
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on one line, without the line breaks Base64 inserts by default,
        // so it can go straight into an XML field.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] readFileBytes(Uri uri, Context context) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks until read returns -1 at the end of the stream.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    /** The name a picked document is shown under, or the last part of its path. */
    public static String getFileName(Uri uri, Context context) {
        // Only content Uris have a display name to query; other schemes go straight to the last
        // path segment.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    // finally closes the cursor even on return; an empty cursor falls through to
                    // the last path segment.
                    if (cursor.moveToFirst()) return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }
}
