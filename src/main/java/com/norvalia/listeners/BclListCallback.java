/*
 * Receives the loaded BclItem rows as one list when done.
 */
package com.norvalia.listeners;

import com.norvalia.models.BclItem;

import java.util.ArrayList;

public interface BclListCallback {
    void onResult(ArrayList<BclItem> items);
}
