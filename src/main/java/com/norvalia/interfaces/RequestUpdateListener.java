package com.norvalia.interfaces;

/** Told when a top-up request has been accepted or rejected; the reply is in SessionStore. */
public interface RequestUpdateListener {
    void onRequestUpdated();
}
