/*
 * Plain holder of one top-up request's twelve fields, all kept as strings. Each setter stores its
 * argument unchanged and each getter returns it, with no parsing, checking or defaults.
 */
package com.norvalia.model;

/** A pending top-up request addressed to the session member, one row of TopupRequestListTask. */
public class TopupRequestItem {

    /**
     * Every field is null until its setter runs, so a getter called before that returns null.
     */
    private String orderId;
    private String memberCode;
    private String firmName;
    private String mobileNumber;
    /**
     * The amount is text exactly as set, so arithmetic needs parsing first, e.g.
     * Double.parseDouble("250.00") gives 250.0, and a blank value throws NumberFormatException.
     */
    private String amount;
    /**
     * The date is kept in whatever format the setter received, so comparing two requestDate values
     * compares text, not time.
     */
    private String requestDate;
    private String paymentMode;
    private String bankName;
    /**
     * Kept as a string, which preserves leading zeros such as "0012" that a numeric type would
     * drop.
     */
    private String accountNumber;
    private String remarks;
    private String wallet;
    private String transferCode;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public void setMemberCode(String memberCode) {
        this.memberCode = memberCode;
    }

    public String getFirmName() {
        return firmName;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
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

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getWallet() {
        return wallet;
    }

    public void setWallet(String wallet) {
        this.wallet = wallet;
    }

    public String getTransferCode() {
        return transferCode;
    }

    public void setTransferCode(String transferCode) {
        this.transferCode = transferCode;
    }
}
