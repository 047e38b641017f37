/*
 * Shared base screen that holds app-wide static settings and helpers for payment choice, wallet
 * choice, file viewing, logout and news loading, and ties two local broadcast receivers to the
 * activity lifecycle. The drawer-menu receiver is registered in onCreate and removed in onDestroy,
 * while the token receiver is active only between onResume and onPause. Payment starts at
 * showPaymentOptions, which routes to payFromWallet or processOnlinePayment, and their listeners
 * read the outcome from SessionStore's status code and message rather than from the result string.
 * payFromWallet and showWalletSelection cast the passed context to RetryListener, and openFile and
 * logout cast it to Activity, so callers must pass an activity that implements these.
 */
package com.obsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.SessionManage;
import com.norvalia.SoapBuilder;
import com.norvalia.data.UrlConfig;
import com.norvalia.model.RechargeItem;
import com.norvalia.model.SessionStore;
import com.norvalia.listeners.RechargeListListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.tasks.LastRechargeTask;
import com.norvalia.tasks.NewsListTask;
import com.norvalia.tasks.TaskRequest;
import com.norvalia.tasks.TopupTransferTask;
import com.obsavel.callback.RetryListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.payment.gateway.PaymentGateway;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends BasePage {

    public static String supportPhone = "9999999999";
    public static String appCode = "B";
    public static String databaseName = "SampleShop24";
    public static String databasePath = "/data/data/com.sampleshop24/databases/";
    public static String selectedServiceCode;
    /**
     * Holds the last text delivered to loadNewsList and starts empty, so it keeps the previous
     * news while the device is offline.
     */
    public static String newsText = "";
    static String serverBaseUrl = "http://www.softvendor.example/";
    static String statusMessage = "";
    /**
     * One-based wallet index. The dialog preselects item walletSelection-1, and a tap on index i
     * stores i+1, so the default 1 checks the first wallet and a tap on the third title stores 3.
     */
    static int walletSelection = 1;
    /**
     * Static so the item listener created inside showPaymentOptions can dismiss the dialog; each
     * call replaces the reference with the newly built dialog.
     */
    static AlertDialog paymentDialog;
    public static Boolean isWalletEnabled = true;
    public static Boolean isOnlinePaymentEnabled = true;
    public static Boolean isNetworkCheckEnabled = true;
    public static Boolean isDebugMode = false;
    String userMobile;
    SessionManage sessionManager;
    CountDownTimer sessionTimer = null;
    /**
     * Turns the NetworkStateReceiver component on at the package-manager level, and DONT_KILL_APP
     * keeps the running process alive while its state changes. The setting persists across
     * restarts until disableNetworkReceiver turns it off again, which logout does.
     */
    public static void enableNetworkReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }
    public static void disableNetworkReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Hides the soft keyboard through the focused view's window token; without a focused view
     * there is no token to pass, so nothing is done.
     */
    public void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows a single-choice dialog with nothing preselected (-1). Item 0 pays from the wallet with
     * the caller's payTask, while item 1 always goes online with the fixed task name
     * PGPaymentProcess, and either tap dismisses the dialog straight after the payment call
     * starts. The wallet label reads the balance once, when the dialog is built.
     */
    public void showPaymentOptions(final Context context, final String Mobileno, final double Amount, final String Area, final String payTask, final String AuthCode) {

        final CharSequence[] items = {"Wallet Rs " + SessionStore.getBalance(), "Online Payment"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select Payment Option");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemIndex) {
                switch(itemIndex) {
                    case 0 :
                        payFromWallet(context, Mobileno, Amount, Area, payTask, AuthCode);
                        break;
                    case 1 :
                        processOnlinePayment(context, Mobileno, Amount, Area, "PGPaymentProcess",AuthCode);
                        break;
                }
                paymentDialog.dismiss();
            }
        });
        paymentDialog = builder.create();
        paymentDialog.show();

    }

    public void openFile(File file, Context context) {

        try {
            Uri path = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (file.toString().contains(".jpeg")) {
                intent.setDataAndType(path, "image/*");
            } else if (file.toString().contains(".jpg")) {
                intent.setDataAndType(path, "image/*");
            } else if (file.toString().contains(".png")) {
                intent.setDataAndType(path, "image/*");
            } else if (file.toString().contains(".pdf")) {
                intent.setDataAndType(path, "application/pdf");
            } else {
                intent.setData(path);
            }
            ((Activity) context).startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showMessage(context, "File supported application is not installed in your device", R.drawable.error);
            com.crash.reporting.CrashReporter.logException(e);
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            showMessage(context, context.getResources().getString(R.string.error_occured), R.drawable.error);
            com.crash.reporting.CrashReporter.logException(e1);
        }
    }

    /**
     * Starts a wallet transfer through TopupTransferTask when the network is up. On status code
     * "0" it closes the progress dialog and shows the server message with an OK button that asks
     * the screen to refresh itself through RetryListener. Any other code resets the wallet choice
     * with selectWallet(0) and shows the message as an error. Offline, only a short toast appears.
     */
    public void payFromWallet(final Context context, String Mobileno, double Amount, String Area, String paywallTask, String AuthCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        try {
            if (BasePage.isNetworkAvailable(context)) {
                new TopupTransferTask(context, new TopupResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        if (SessionStore.getStatusCode().equals("0")) {
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(SessionStore.getResponseMessage());
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((RetryListener) context).refreshPage();
                                }
                            });
                            BasePage.closeProgressDialog();
                            builder.show();
                        } else {
                            ((RetryListener) context).selectWallet(0);
                            BasePage.showMessage(context, SessionStore.getResponseMessage(),R.drawable.error);
                        }
                    }
                }, Mobileno, Amount,0, Area, AuthCode,"BALANCE","DISCOUNT","TRUE").execute(paywallTask);
            } else {
                Toast.makeText(context, getResources().getString(R.string.checkinternet), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
        }
    }

    /**
     * Shows a non-cancelable wallet picker. Taps only update walletSelection, and the choice
     * reaches the screen through RetryListener.selectWallet only on OK; for example, picking the
     * second title and pressing OK calls selectWallet(2). Cancel resets the static value to 1
     * without notifying the screen, so the next dialog preselects either the last confirmed wallet
     * or the first one.
     */
    public void showWalletSelection(final Context context, CharSequence[] walletTitles) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Wallet Selection");
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((RetryListener)context).selectWallet(walletSelection);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                walletSelection = 1;
                dialog.dismiss();
            }
        });
        builder.setSingleChoiceItems(walletTitles, walletSelection-1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemIndex) {
                walletSelection = itemIndex+1;
            }
        });
        builder.create().show();
    }

    /**
     * Builds a fresh order id from "PG" followed by the current epoch milliseconds, so two
     * payments started in the same millisecond would share an id.
     */
    public void processOnlinePayment(final Context context, String Mobileno, double Amount, String Area, String paywallTask, String AuthCode) {
        // An unpaid order is reported to the back end as PGTransactionFail, and its message is
        // shown.
        PaymentGateway.pay(context, "PG" + System.currentTimeMillis(), Amount, new PaymentGateway.PaymentListener() {
            @Override
            public void onPaymentResult(String orderId, boolean paid) {
                // A paid result needs no follow-up here, so the callback returns at once.
                if (paid) return;
                new TaskRequest(context, new TopupResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        BasePage.showMessage(context, SessionStore.getResponseMessage(), R.drawable.error);
                    }
                }, orderId, String.valueOf(Amount)).execute("PGTransactionFail");
            }
        });
    }

    /**
     * Cancelling only a non-null timer makes this call harmless before any timer exists and when
     * it is called more than once.
     */
    public void stopSessionTimer() {
        if (sessionTimer != null) sessionTimer.cancel();
    }

    /**
     * Clears local data before the request is sent, then posts the logout envelope under the
     * request tag "Logout". The success and error paths do the same teardown: drop
     * AppConfig.loginSession, disable the network receiver, cancel queued "Logout" requests, stop
     * the session timer and open LoginEnquiryTab. The user is therefore signed out locally whether
     * or not the server answers.
     */
    public void logout(final Context context) {

        final String requestXml = SoapBuilder.logoutRequest();
        clearLocalData(context);
        String loginURL = UrlConfig.getBaseUrl() + "service.asmx/DoLogout";
        StringRequest strReq = new StringRequest(Request.Method.POST, loginURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(context, "Logging Out ... " , Toast.LENGTH_SHORT).show();
                        Log.d("PayUMoneySDK Sample", response);
                        AppConfig.loginSession = null;
                        disableNetworkReceiver(context);
                        // Cancelling by the "Logout" tag drops any other pending logout request,
                        // such as one from a repeated tap.
                        AppController.getInstance().getRequestQueue().cancelAll("Logout");
                        stopSessionTimer();
                        Intent myIntent = new Intent(context, LoginEnquiryTab.class);
                        // NEW_TASK allows the start from a context outside an activity task, and
                        // CLEAR_TOP removes screens stacked above an existing LoginEnquiryTab.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(myIntent);
                        ((Activity)context).finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                VolleyLog.e("PayUMoneySDK Sample", "Error: " + error.getMessage());
                AppConfig.loginSession = null;
                disableNetworkReceiver(context);
                AppController.getInstance().getRequestQueue().cancelAll("Logout");
                stopSessionTimer();
                Intent myIntent = new Intent(context, LoginEnquiryTab.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(myIntent);
                ((Activity)context).finish();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppConfig.requestParam, requestXml);
                return params;
            }
        };
        // Allows one retry. With a backoff multiplier of 1.0 Volley adds the current timeout to
        // itself, so a 5000 ms first attempt is retried with 10000 ms.
        strReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0F));
        AppController.getInstance().addToRequestQueue(strReq, "Logout");
    }

    /**
     * Fetches news only when online, stores it in the static newsText and writes it to HomePage's
     * static text view, which must already be set up by HomePage. Any failure goes to the crash
     * reporter.
     */
    public void loadNewsList(Context context) {
        try {
            if (BasePage.isNetworkAvailable(context)) {
                new NewsListTask(BaseActivity.this, new TopupResponseListener() {
                    @Override
                    public void onResponse(String result) {
                        newsText = result;
                        HomePage.newsTextView.setText(newsText);
                    }
                }).execute("GetNewsList");
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, because Android applies it when the
        // window and its views are created.
        setTheme(themeStyle(this));
        super.onCreate(savedInstanceState);
        // The instanceof check installs CrashHandler only once, so activities created later
        // neither replace nor wrap an existing handler.
        if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof com.obsavel.util.CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new com.obsavel.util.CrashHandler(this, "BaseActivity"));
        }
        // Paired with onDestroy, so drawer commands are received for the whole life of the
        // activity, including while it is paused.
        registerLocalReceiver(BaseActivity.this, drawerMenuReceiver,"drawer_menu");
    }

    @Override
    protected void onDestroy() {
        unregisterLocalReceiver(BaseActivity.this, drawerMenuReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Paired with onResume, so token broadcasts reach only the screen currently in the
        // foreground.
        unregisterLocalReceiver(BaseActivity.this,tokenReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        registerLocalReceiver(BaseActivity.this, tokenReceiver,"token_send");
        super.onResume();
    }

    // Stores the current FCM token and hands it on with the flags from the broadcast
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            // A new SessionManage is created for each broadcast and kept in the sessionManager
            // field, and the token stored is whatever Firebase returns at that moment.
            sessionManager = new SessionManage(mContext);
            sessionManager.setFcmToken(FirebaseInstanceId.getInstance().getToken());
            try {
                // Both boolean extras default to false when the broadcast leaves them out.
                BaseActivity.this.sendFcmToken(BaseActivity.this,sessionManager, intent.getBooleanExtra("success_dialog", false), intent.getBooleanExtra("progressNeed", false));

            } catch (Exception e) {
                e.printStackTrace();
                com.crash.reporting.CrashReporter.logException(e);
                showMessage(BaseActivity.this, getResources().getString(R.string.error_occured), R.drawable.error);
            }

        }
    };

    /**
     * Maps the "menu_name" extra to an action by comparing it with string resources and with the
     * chat label from SessionStore. Each navigating branch closes the drawer if there is one,
     * starts the target screen and finishes this activity. The logout entry delegates to logout,
     * and the mini-statement entry loads the last recharges first.
     */
    BroadcastReceiver drawerMenuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context mContext, Intent intent) {
            String strMenuName = intent.getStringExtra("menu_name");
            if(strMenuName.equals(getResources().getString(R.string.home_page))){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                Intent myIntent = new Intent(mContext, HomePage.class);
                startActivity(myIntent);
                // The slide animation must be set straight after startActivity to apply to this
                // transition; the notification branch sets none, so it uses the default animation.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
            if(strMenuName.equals(getResources().getString(R.string.trnstatus))){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                Intent myIntent = new Intent(mContext, TransactionStatus.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
            if(strMenuName.equals(getResources().getString(R.string.contactus))){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                Intent myIntent = new Intent(mContext, ContactUs.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
            if(strMenuName.equals(SessionStore.getChatMenuName())){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                Intent myIntent = new Intent(mContext, Chat_main_Activity.class);
                startActivity(myIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                finish();
            }
            if(strMenuName.equals(getResources().getString(R.string.notification_txt))){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                Intent myIntent = new Intent(mContext, NotificationList.class);
                startActivity(myIntent);
                finish();
            }
            if(strMenuName.equals(getResources().getString(R.string.btn_logout))){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                logout(BaseActivity.this);
            }
            if(strMenuName.equals(getResources().getString(R.string.ministatement))){
                if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.START);
                try {
                    if (BasePage.isNetworkAvailable(BaseActivity.this)) {
                        new LastRechargeTask(BaseActivity.this, new RechargeListListener() {
                            @Override
                            public void onListLoaded(ArrayList<RechargeItem> rechargeList) {
                                // Success comes from SessionStore's status code, not from the list
                                // passed in. On "0", LastRecharge opens with returnPage set to
                                // home; otherwise the server message is shown and this screen
                                // stays.
                                if(SessionStore.getStatusCode().equals("0")) {

                                    Intent myIntent = new Intent(mContext, LastRecharge.class);
                                    myIntent.putExtra("returnPage","home");
                                    startActivity(myIntent);
                                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                                    finish();

                                } else {
                                    BasePage.showMessage(mContext, SessionStore.getResponseMessage(), R.drawable.error);
                                }
                            }
                        },"TRNNO","SERNAME","CUSTNO","AMT","STATUS","TRNDATE","OPRID","STATUSMSG","SERID","SERTYPE").execute("GetLastRecharge");
                    } else {
                        // Offline, the task is never started and only an error message appears.
                        BasePage.showMessage(mContext, getResources().getString(R.string.checkinternet), R.drawable.error);
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    com.crash.reporting.CrashReporter.logException(e);
                }
            }
        }
    };

}
