package com.norvalia;

import com.norvalia.model.SessionStore;

/**
 * Builds the <MRREQ> request XML of the server tasks, one method per call site. Every request
 * carries REQTYPE, then MOBILENO and SMSPWD of the session, then its own fields. Values are
 * XML-escaped; a null value is sent empty.
 */
public class RequestBuilder {

    /**
     * Escapes the five XML special characters; null gives "". For "a<b & c" this returns
     * "a&lt;b &amp; c".
     */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The request of type reqType for the session member. fields holds tag and value pairs, in
     * the order they are written.
     */
    static String build(String reqType, String... fields) {
        return buildFor(reqType, SessionStore.getMobileNumber(), SessionStore.getPassword(), fields);
    }

    /** Like build, with the given mobile number and password instead of the session's. */
    static String buildFor(String reqType, String mobileNo, String password, String... fields) {
        StringBuilder sb = new StringBuilder("<MRREQ><REQTYPE>").append(escape(reqType)).append("</REQTYPE>");
        sb.append("<MOBILENO>").append(escape(mobileNo)).append("</MOBILENO>");
        sb.append("<SMSPWD>").append(escape(password)).append("</SMSPWD>");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append('<').append(fields[i]).append('>').append(escape(fields[i + 1]))
                    .append("</").append(fields[i]).append('>');
        }
        return sb.append("</MRREQ>").toString();
    }

    public static String changePasswordRequest(String oldPassword, String newPassword) {
        return build("CHPWD", "OLDPWD", oldPassword, "NEWPWD", newPassword);
    }

    public static String changeSmsPinRequest(String oldPin, String newPin) {
        return build("CHPIN", "OLDPIN", oldPin, "NEWPIN", newPin);
    }

    public static String changeMobileNoRequest(String oldMobile, String newMobile) {
        return build("CHMOB", "OLDMOB", oldMobile, "NEWMOB", newMobile);
    }

    /**
     * The new-member enquiry of the Enquiry screen. It is sent before any login, so MOBILENO and
     * SMSPWD are usually empty; ENQMOBILE is the enquirer's own number and MEMBERTYPE the id
     * Enquiry.memberTypeId holds ("1" super distributor .. "4" end user).
     */
    public static String memberRegistrationRequest(String firstName, String mobile, String email, String address, String lastName, String firmName, String city, String pincode, String stateId, String memberType, String birthDate, String remarks) {
        return build("MREG", "FNAME", firstName, "ENQMOBILE", mobile, "EMAIL", email, "ADDRESS", address,
                "LNAME", lastName, "FIRMNAME", firmName, "CITY", city, "PINCODE", pincode, "STATEID", stateId,
                "MEMBERTYPE", memberType, "BDATE", birthDate, "REMARKS", remarks);
    }

    /** No screen sends this; the complaint is about one transaction. */
    public static String complaintRegisterRequest(String transactionId, String reason) {
        return build("CMPREG", "TRNID", transactionId, "REASON", reason);
    }

    /**
     * An offline bill (electricity, gas, internet, DTH) paid from the regular wallet. SMSCODE is
     * the service code of the chosen service, CUSTID the consumer number on the bill.
     */
    public static String offlineBillPayRequest(String serviceCode, String customerId, String billNo, String customerName, String customerMobile, String customerEmail, String amount) {
        return build("OFFBP", "SMSCODE", serviceCode, "CUSTID", customerId, "BILLNO", billNo, "CUSTNAME", customerName,
                "CUSTMOB", customerMobile, "CUSTEMAIL", customerEmail, "AMOUNT", amount);
    }

    /** No screen sends this. */
    public static String deleteVoucherEntryRequest(String voucherId) {
        return build("DELVCH", "VOUCHERID", voucherId);
    }

    /**
     * A voucher (payment received) for a child member, named by its firm name. VCHDATE is
     * d/M/yyyy, WALLET "1" regular or "2" DMR.
     */
    public static String memberVoucherEntryRequest(String firmName, String refNo, String amount, String voucherDate, String remarks, String wallet) {
        return build("MVE", "FIRMNAME", firmName, "REFNO", refNo, "AMOUNT", amount, "VCHDATE", voucherDate,
                "REMARKS", remarks, "WALLET", wallet);
    }

    /** The session member's own profile; BDATE is d/M/yyyy. */
    public static String editProfileRequest(String firstName, String lastName, String firmName, String birthDate, String email, String address, String city, String pincode) {
        return build("EDPROF", "FNAME", firstName, "LNAME", lastName, "FIRMNAME", firmName, "BDATE", birthDate,
                "EMAIL", email, "ADDRESS", address, "CITY", city, "PINCODE", pincode);
    }

    /**
     * A DTH activation order: the operator code, box type, connection type, offer, language and
     * number of connections picked on DTHActivation_connection, then the customer's details.
     */
    public static String daTransactionRequest(String operatorCode, String boxTypeId, String connectionTypeId, String offerId, String languageId, String connectionCount, String firstName, String lastName, String address, String pincode, String city, String stateId, String customerMobile, String customerEmail) {
        return build("DATR", "OPCODE", operatorCode, "BOXTYPE", boxTypeId, "CONNTYPE", connectionTypeId, "OFFERID", offerId,
                "LANGID", languageId, "CONNCOUNT", connectionCount, "FNAME", firstName, "LNAME", lastName,
                "ADDRESS", address, "PINCODE", pincode, "CITY", city, "STATEID", stateId,
                "CUSTMOB", customerMobile, "CUSTEMAIL", customerEmail);
    }

    /** No screen sends this (bus tickets). */
    public static String ticketStatusRequest(String reqType, String bookingId) {
        return build(reqType, "BOOKINGID", bookingId);
    }

    /** No screen sends this (bus tickets). */
    public static String ticketCancelRequest(String bookingId, String seats) {
        return build("HCAN", "BOOKINGID", bookingId, "SEATS", seats);
    }

    /** No screen sends this (bus tickets). */
    public static String confirmBookRequest(String bookingId) {
        return build("HCNF", "BOOKINGID", bookingId);
    }

    /** No screen sends this (bus tickets). */
    public static String seatBlockTimeoutRequest(String bookingId, String seats) {
        return build("HSBT", "BOOKINGID", bookingId, "SEATS", seats);
    }

    /** Reports an online (payment gateway) payment that failed: its order id and amount. */
    public static String pgTransactionFailRequest(String orderId, String amount) {
        return build("PGTF", "ORDERID", orderId, "AMOUNT", amount);
    }

    /**
     * A top-up request to the parent (REQTO "1") or the admin ("2"). PAYMODE is the payment mode
     * id, BANKID and ACNO the account paid into (0 and "" when none), and the proof is a file name,
     * its type ("jpeg" or "pdf") and its Base64 data.
     */
    public static String topupRequest(String paymentModeId, String amount, String bankId, String remarks, String wallet, String requestTo, String accountNo, String proofName, String proofType, String proofData) {
        return build("MTR", "PAYMODE", paymentModeId, "AMOUNT", amount, "BANKID", bankId, "REMARKS", remarks,
                "WALLET", wallet, "REQTO", requestTo, "ACNO", accountNo, "PROOFNAME", proofName,
                "PROOFTYPE", proofType, "PROOFDATA", proofData);
    }

    /** The parent's decision on a top-up request: ACTION "1" accepts, "9" rejects. */
    public static String topupActionRequest(String orderId, String amount, String action, String transferCode, String remarks) {
        return build("MTRA", "ORDERID", orderId, "AMOUNT", amount, "ACTION", action, "TRANSFERCODE", transferCode,
                "REMARKS", remarks);
    }

    /** No screen sends this. */
    public static String clickToCallRequest(String reqType) {
        return build(reqType);
    }

    /** No screen sends this. */
    public static String productBuyRequest(String productId, String quantity, String amount, String customerName, String customerMobile, String address, String pincode, String paymentMode) {
        return build("ECPB", "PRODUCTID", productId, "QUANTITY", quantity, "AMOUNT", amount, "CUSTNAME", customerName,
                "CUSTMOB", customerMobile, "ADDRESS", address, "PINCODE", pincode, "PAYMODE", paymentMode);
    }

    /** No screen sends this (money transfer). */
    public static String recipientEnrollRequest(String reqType, String recipientId, String customerMobile) {
        return build(reqType, "RECIPIENTID", recipientId, "CUSTMOB", customerMobile);
    }

    /** No screen sends this (money transfer). */
    public static String transactionInquiryRequest(String reqType, String transactionId) {
        return build(reqType, "TRNID", transactionId);
    }

    /** No screen sends this (money transfer). */
    public static String transactionRefundRequest(String reqType, String transactionId, String otp) {
        return build(reqType, "TRNID", transactionId, "OTP", otp);
    }

    /** No screen sends this (utility bills). */
    public static String billPaymentRequest(String reqType, String customerId, String amount) {
        return build(reqType, "CUSTID", customerId, "AMOUNT", amount);
    }

    /** The status of the own top-up requests of the member with this mobile number and password. */
    public static String companyStatusRequest(String mobileNo, String password) {
        return buildFor("CMPST", mobileNo, password);
    }

    /**
     * A report between two d/M/yyyy dates for one service (SERVICEID, "" for all) and one status
     * ("SUCCESS", "PENDING", "FAILURE", "" for all).
     */
    public static String reportRequest(String reqType, String fromDate, String toDate, String serviceId, String status) {
        return build(reqType, "FROMDATE", fromDate, "TODATE", toDate, "SERVICEID", serviceId, "STATUS", status);
    }

    /** A chat message from the member to support. */
    public static String chatMessageRequest(String message) {
        return build("CHAT", "MESSAGE", message);
    }

    /** The news items shown on the home page ticker. */
    public static String newsListRequest() {
        return build("NEWS");
    }

    /** The notifications for the session member (its own and those sent to all). */
    public static String notificationListRequest() {
        return build("NOTIF");
    }

    /** The payment modes a top-up request may name. */
    public static String paymentModesRequest() {
        return build("GPM");
    }

    /**
     * The vouchers the session member entered between two d/M/yyyy dates, for one child member
     * (its code, "" for all) and one wallet (1 regular, 2 DMR).
     */
    public static String voucherReportRequest(String fromDate, String toDate, String memberCode, int wallet) {
        return build("VCHREP", "FROMDATE", fromDate, "TODATE", toDate, "MEMBERCODE", memberCode,
                "WALLET", String.valueOf(wallet));
    }

    /** The box types, connection types and languages of one DTH operator (its SMS code). */
    public static String bclListRequest(String operatorCode) {
        return build("DABCL", "OPCODE", operatorCode);
    }

    /** The DTH activation offers of one operator for one box type and connection type. */
    public static String offerListRequest(String operatorCode, String boxTypeId, String connectionTypeId) {
        return build("DAOFR", "OPCODE", operatorCode, "BOXTYPE", boxTypeId, "CONNTYPE", connectionTypeId);
    }

    /** The pending top-up requests addressed to the session member. */
    public static String topupRequestListRequest() {
        return build("MTRL");
    }

    /**
     * Money from the session member's wallet (WALLET "1" regular, "2" DMR) to the same wallet of
     * the child member MEMBERCODE; VOUCHER "1" also records the payment as received.
     */
    public static String topupTransferRequest(String memberCode, String amount, String wallet, String voucher) {
        return build("MTT", "MEMBERCODE", memberCode, "AMOUNT", amount, "WALLET", wallet, "VOUCHER", voucher);
    }

    /** Money taken back from the child member MEMBERCODE's wallet into the session member's, with the reason. */
    public static String memberDebitRequest(String memberCode, String amount, String wallet, String reason) {
        return build("MDEB", "MEMBERCODE", memberCode, "AMOUNT", amount, "WALLET", wallet, "REASON", reason);
    }

    /** Moves amount of the session member's discount into its regular wallet. */
    public static String redeemDiscountRequest(String amount) {
        return build("RDISC", "AMOUNT", amount);
    }

    /** A payment for a customer's mobile number (area and authorisation code kept) from the regular wallet. */
    public static String walletPaymentRequest(String customerMobile, String amount, String area, String authCode) {
        return build("WPAY", "CUSTMOB", customerMobile, "AMOUNT", amount, "AREA", area, "AUTHCODE", authCode);
    }

    /** The session member's child members with their balances, as the login lists them. */
    public static String memberListRequest() {
        return build("MLIST");
    }

    /** Balance and outstanding of one child member (code, id or firm name; "" for all) in one wallet. */
    public static String memberOutstandingRequest(String memberCode, String wallet) {
        return build("MOUT", "MEMBERCODE", memberCode, "WALLET", wallet);
    }

    /** The session member's most recent transactions. */
    public static String lastRechargeRequest() {
        return build("LASTRC");
    }

    /** The session member's transactions with one transaction number or one customer mobile. */
    public static String transactionStatusRequest(String transactionNo, String customerMobile) {
        return build("TRNST", "TRNNO", transactionNo, "CUSTMOB", customerMobile);
    }

    /** The session member's discount ledger between two d/M/yyyy dates. */
    public static String memberDiscLedgerRequest(String fromDate, String toDate) {
        return build("MDLEDGER", "FROMDATE", fromDate, "TODATE", toDate);
    }

    /** The session member's discount rows, one a service. */
    public static String discountMatrixRequest() {
        return build("DMATRIX");
    }
}
