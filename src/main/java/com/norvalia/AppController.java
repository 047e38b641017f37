/*
 * Keeps the running Application as a static instance set in onCreate, and one Volley request queue
 * created on first use. Requests are tagged and added to that shared queue, so getInstance only
 * returns non-null after onCreate.
 */
package com.norvalia;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, Object tag) {
        // A null or empty tag falls back to TAG, so every request queued here carries a tag that
        // cancelAll can match.
        req.setTag(tag == null || "".equals(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
