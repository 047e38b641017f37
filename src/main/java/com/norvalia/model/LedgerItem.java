/*
 * Holds one ledger row's date, particulars, credit, debit and running balance as strings exactly
 * as set. A static list shared across the app stands beside the rows.
 */
package com.norvalia.model;

import java.util.ArrayList;

/** One ledger row. The static list holds the rows of the last MyLedger report. */
public class LedgerItem {

    private String transactionDate;
    private String particulars;
    private String creditAmount;
    private String debitAmount;
    private String balance;

    /**
     * Starts as an empty list, not null, so reading it before any report has set it gives zero
     * rows.
     */
    private static ArrayList<LedgerItem> ledgerList = new ArrayList<>();

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getParticulars() {
        return particulars;
    }

    public void setParticulars(String particulars) {
        this.particulars = particulars;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(String debitAmount) {
        this.debitAmount = debitAmount;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public static ArrayList<LedgerItem> getLedgerList() {
        return ledgerList;
    }

    /**
     * Replaces the reference rather than copying the contents, so later changes to the caller's
     * list show through getLedgerList. Passing null makes getLedgerList return null.
     */
    public static void setLedgerList(ArrayList<LedgerItem> list) {
        ledgerList = list;
    }
}
