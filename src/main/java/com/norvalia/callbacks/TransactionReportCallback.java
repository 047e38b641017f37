/*
 * Receives the transaction report's rows once the request has finished.
 */
package com.norvalia.callbacks;

import com.norvalia.model.RechargeItem;

import java.util.ArrayList;

public interface TransactionReportCallback {
    void onResult(ArrayList<RechargeItem> transactions);
}
