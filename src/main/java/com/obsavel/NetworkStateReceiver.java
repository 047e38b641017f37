/*
 * Reacts to connectivity broadcasts. When a network is connected and a stored token exists but is
 * not marked as sent, it sends a local "token_send" broadcast with success_dialog and progressNeed
 * both set to false. Without connectivity it only logs.
 */
package com.obsavel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.norvalia.HelperLib.SessionManage;

public class NetworkStateReceiver extends BroadcastReceiver {
    SessionManage sessionManage;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored.
        if (intent.getExtras() != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                // Only the CONNECTED state counts. Connecting, or no active network, goes to the
                // else branch, which logs only when the broadcast marks no connectivity.
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    // A new SessionManage is created on each connected broadcast, reading stored
                    // token state through the given context.
                    sessionManage = new SessionManage(context);
                    // Once connected, ask for the stored token to be sent if it has not been yet
                    if (!sessionManage.getToken().isEmpty() && !sessionManage.isTokenSent()) {
                        Intent device_register_local = new Intent("token_send");
                        device_register_local.putExtra("success_dialog", false);
                        device_register_local.putExtra("progressNeed", false);
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // app's process.
                        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(device_register_local);
                    }

                } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                    Log.d("NetworkStateReceiver", "There's no network connectivity");
                }
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                com.crash.reporting.CrashReporter.logException(ne);
            } catch (Exception e) {
                e.printStackTrace();
                com.crash.reporting.CrashReporter.logException(e);
            }
        }

    }
}
