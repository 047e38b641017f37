/*
 * Receives the recharge rows as one list once they load.
 */
package com.norvalia.listeners;

import com.norvalia.model.RechargeItem;

import java.util.ArrayList;

public interface RechargeListListener {
    void onListLoaded(ArrayList<RechargeItem> rechargeList);
}
