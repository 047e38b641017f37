/*
 * Receives the looked-up transactions' status rows as one list.
 */
package com.norvalia.callbacks;

import com.norvalia.model.RechargeItem;

import java.util.ArrayList;

public interface TransactionStatusCallback {
    void onResult(ArrayList<RechargeItem> transactionList);
}
