/*
 * Receives each member's outstanding rows in one list when loaded.
 */
package com.norvalia.listeners;

import com.norvalia.model.OutstandingItem;

import java.util.ArrayList;

public interface MemberOutstandingListener {
    void onResult(ArrayList<OutstandingItem> outstandingList);
}
