/*
 * Receives the ledger rows for a report in one list.
 */
package com.norvalia.listeners;

import com.norvalia.model.LedgerItem;

import java.util.ArrayList;

public interface LedgerListener {
    void onLedgerReceived(ArrayList<LedgerItem> ledgerList);
}
