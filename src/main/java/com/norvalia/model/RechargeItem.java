/*
 * Holds one transaction row, filled through setters and passed in lists to RechargeListListener,
 * TransactionReportCallback and TransactionStatusCallback. It keeps the transaction number, the
 * service id, name and type, the customer number, amount, status and status message, date and
 * operator id. All of these are strings kept as set, so amount and date are neither parsed nor
 * checked here. Each field stays null until its setter runs, and with no equals of its own, two
 * rows with the same transaction number stay distinct items in a list.
 */
package com.norvalia.model;

/** One transaction row (recharge, bill, DTH order or wallet payment) of the recharge and transaction reports. */
public class RechargeItem {

    private String transactionNo;
    private String serviceName;
    private String customerNo;
    private String amount;
    /**
     * Status and statusMessage are separate fields; setting one leaves the other unchanged.
     */
    private String status;
    private String transactionDate;
    private String operatorId;
    private String statusMessage;
    private String serviceId;
    private String serviceType;

    public String getTransactionNo() {
        return transactionNo;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public void setCustomerNo(String customerNo) {
        this.customerNo = customerNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
