/*
 * Holds one row of the offline report, passed in lists to OfflineReportListener: transaction id
 * and date, customer mobile, amount, status text and service name. Every value is a string kept
 * exactly as the setter received it, so the amount is never parsed and the date keeps whatever
 * format it arrived in. Each field stays null until its setter runs.
 */
package com.norvalia.data;

public class OfflineReportItem {

    private String transactionId;
    private String transactionDate;
    private String customerMobile;
    private String amount;
    private String statusText;
    private String serviceName;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getCustomerMobile() {
        return customerMobile;
    }

    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
