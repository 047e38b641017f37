/*
 * Holds one bank account's id, name and account number as plain strings, set and read through
 * getters and setters with no checks; a field that was never set stays null.
 */
package com.norvalia.beans;

/** A bank account a top-up can be paid into. */
public class BankAccount {

    private String bankId;
    private String bankName;
    private String accountNumber;

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }
}
