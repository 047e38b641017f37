/*
 * Receives a top-up request's reply as one result string.
 */
package com.norvalia.listeners;

public interface TopupResponseListener {
    void onResponse(String result);
}
