package com.norvalia.HelperLib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the push token and whether the back end already has it.
 */
public class SessionManage {

    private static final String PREFS = "fcm";
    private final SharedPreferences preferences;

    public SessionManage(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A new token has not been sent yet. */
    public void setFcmToken(String token) {
        if (!token.equals(getToken())) {
            preferences.edit().putString("token", token).putBoolean("sent", false).apply();
        }
    }

    public String getToken() {
        return preferences.getString("token", "");
    }

    public boolean isTokenSent() {
        return preferences.getBoolean("sent", false);
    }

    public void setTokenSent(boolean sent) {
        preferences.edit().putBoolean("sent", sent).apply();
    }
}
