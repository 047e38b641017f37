/*
 * Sends one of many single-result SOAP operations, picked by name, and reports the returned STCODE
 * to a TopupResponseListener. Each constructor fills a different group of static request fields.
 * execute then stores the operation name, creates the BasePage for the progress dialog and calls
 * buildAndSend. buildAndSend picks the RequestBuilder call for that name, wraps the XML in a SOAP
 * envelope and queues a Volley POST. The response callback extracts the JSON, writes STCODE and
 * STMSG into static fields and SessionStore, closes the dialog and passes the code on.
 */
package com.norvalia.tasks;

import android.content.Context;
import android.util.Log;

import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.R;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;
import com.norvalia.data.UrlConfig;
import com.norvalia.listeners.TopupResponseListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class TaskRequest {
    private Context context;
    /**
     * Null until execute runs; buildAndSend and the callbacks use it to build the envelope and
     * close the dialog.
     */
    BasePage page;
    /**
     * Every field below but soapBody and listener is static, so all instances share them. A value left by
     * an earlier task is reused by any task whose constructor does not set it.
     */
    public static String taskName;
    public static String mobileNo;
    public static String password;
    public static String deviceKey;
    public static String pinCode;
    public static String ticketId;
    public static String requestXml;
    public static String ownerId;
    public static String accountNo;
    public static String reference;
    public static String amount;
    public static String remark;
    public static String recipient;
    public static String txnRef;
    public static String extraParam;
    public String soapBody;
    /**
     * Each reply overwrites these three shared fields, so after several replies they hold the
     * values of whichever arrived last.
     */
    public static String responseBody;
    public static String statusCode;
    public static String message;
    TopupResponseListener listener;
    /**
     * Read only by EditMyProfile and ECOM_ProductBuy and set only by the third constructor.
     */
    public static String tariff;

    public static String custName;
    public static String custMobile;
    public static String custEmail;
    public static String custAddress;
    public static String bookingRef;

    /**
     * Sets only mobileNo and password, the inputs of ChangePassword, ChangeSMSPin,
     * ComplaintRegister, ChangeMobileNo, PGTransactionFail, UB_BillPayment and the HRTC_ and EKO_
     * operations. DeleteVoucherEntry, HRTC_TicketStatus, HRTC_ConfirmBook and
     * EKO_TransactionInquiry read mobileNo only.
     */
    public TaskRequest(Context context, TopupResponseListener listener, String mobileNo, String password) {
        this.context = context;
        this.mobileNo = mobileNo;
        this.password = password;

        this.listener = listener;
    }

    /**
     * Fills the fields read by MemberRegistration, DA_TransactionRequest and TopupRequest; of
     * these three only DA_TransactionRequest reads ticketId and recipient. Its parameters put
     * amount before reference, the reverse of the third constructor.
     */
    public TaskRequest(Context context, TopupResponseListener listener, String custName, String custMobile, String custEmail, String custAddress, String bookingRef, String ownerId, String accountNo, String amount, String reference, String deviceKey, String ticketId, String pinCode, String remark, String recipient) {
        this.context = context;
        this.listener = listener;
        this.custName = custName;
        this.custMobile = custMobile;
        this.custEmail = custEmail;
        this.custAddress = custAddress;
        this.bookingRef = bookingRef;
        this.ownerId = ownerId;
        this.accountNo = accountNo;
        this.amount = amount;
        this.reference = reference;
        this.deviceKey = deviceKey;
        this.ticketId = ticketId;
        this.pinCode = pinCode;
        this.remark = remark;
        this.recipient = recipient;
    }

    /**
     * Fills the fields read by OfflineBillPay, MemberVoucherEntry, EditMyProfile and
     * ECOM_ProductBuy. TopupRequestAction reads only fields that both this and the customer
     * constructor set.
     */
    public TaskRequest(Context context, TopupResponseListener listener, String accountNo, String reference, String amount, String remark, String recipient, String txnRef, String extraParam, String tariff) {
        this.context = context;
        this.listener = listener;
        this.accountNo = accountNo;
        this.reference = reference;
        this.amount = amount;
        this.remark = remark;
        this.recipient = recipient;
        this.txnRef = txnRef;
        this.extraParam = extraParam;
        this.tariff = tariff;
    }

    protected void buildAndSend() {

        // taskName must be non-null, since a switch on a null String throws NullPointerException,
        // here outside the try. Names match exactly and case-sensitively. A name with no case
        // leaves requestXml as the shared value from an earlier call, or null if none has run.
        switch (taskName) {
            case "ChangePassword":
                requestXml = RequestBuilder.changePasswordRequest(mobileNo, password);
                break;
            case "ChangeSMSPin":
                requestXml = RequestBuilder.changeSmsPinRequest(mobileNo, password);
                break;
            case "MemberRegistration":
                requestXml = RequestBuilder.memberRegistrationRequest(custName, custMobile, custEmail, custAddress, bookingRef, ownerId, accountNo, amount, reference, deviceKey,pinCode,remark);
                break;
            case "ComplaintRegister":
                requestXml = RequestBuilder.complaintRegisterRequest(mobileNo, password);
                break;
            case "ChangeMobileNo":
                requestXml = RequestBuilder.changeMobileNoRequest(mobileNo, password);
                break;
            case "OfflineBillPay":
                requestXml = RequestBuilder.offlineBillPayRequest(accountNo, reference, amount, remark, recipient, txnRef, extraParam);
                break;
            case "DeleteVoucherEntry":
                requestXml = RequestBuilder.deleteVoucherEntryRequest(mobileNo);
                break;
            case "MemberVoucherEntry":
                requestXml = RequestBuilder.memberVoucherEntryRequest(accountNo, reference, amount, remark, recipient, txnRef);
                break;
            case "EditMyProfile":
                requestXml = RequestBuilder.editProfileRequest(accountNo, reference, amount, remark, recipient, txnRef, extraParam, tariff);
                break;
            case "DA_TransactionRequest":
                requestXml = RequestBuilder.daTransactionRequest(custName, custMobile, custEmail, custAddress, bookingRef, ownerId, accountNo, amount, reference, deviceKey, ticketId, pinCode, remark, recipient);
                break;
            case "HRTC_TicketStatus":
                requestXml = RequestBuilder.ticketStatusRequest("HCBK", mobileNo);
                break;
            case "HRTC_TicketCancel":
                requestXml = RequestBuilder.ticketCancelRequest(mobileNo, password);
                break;
            case "HRTC_ConfirmBook":
                requestXml = RequestBuilder.confirmBookRequest(mobileNo);
                break;
            case "HRTC_SeatBlockTimeOut":
                requestXml = RequestBuilder.seatBlockTimeoutRequest(mobileNo, password);
                break;
            case "PGTransactionFail":
                requestXml = RequestBuilder.pgTransactionFailRequest(mobileNo, password);
                break;
            case "TopupRequest":
                requestXml = RequestBuilder.topupRequest(custName, custMobile, custEmail, custAddress, bookingRef, ownerId, accountNo, amount, reference, deviceKey);
                break;
            case "TopupRequestAction":
                requestXml = RequestBuilder.topupActionRequest(accountNo, reference, amount, remark, recipient);
                break;
            case "ClickToCallRequest":
                // Both click-to-call operations use the same builder and read no stored input;
                // only the code passed differs.
                requestXml = RequestBuilder.clickToCallRequest("CTCR");
                break;
            case "GetClickToCallCounter":
                requestXml = RequestBuilder.clickToCallRequest("GCTCC");
                break;
            case "ECOM_ProductBuy":
                requestXml = RequestBuilder.productBuyRequest(accountNo, reference, amount, remark, recipient, txnRef, extraParam, tariff);
                break;
            case "EKO_RecipientHVTEnroll":
                requestXml = RequestBuilder.recipientEnrollRequest("ERHVTE", mobileNo, password);
                break;
            case "EKO_TransactionInquiry":
                requestXml = RequestBuilder.transactionInquiryRequest("ETINQ", mobileNo);
                break;
            case "EKO_TransactionRefund":
                requestXml = RequestBuilder.transactionRefundRequest("ETREF", mobileNo, password);
                break;
            case "UB_BillPayment":
                requestXml = RequestBuilder.billPaymentRequest("UBBP", mobileNo, password);
                break;
        }

        // The operation name is also passed as the SOAP method name for the envelope.
        soapBody = page.buildSoapRequest(requestXml, taskName);

        try {
            String url = UrlConfig.getBaseUrl() + "service.asmx";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("821", response);
                            // This clears only the requests this instance queued.
                            AppController.getInstance().getRequestQueue().cancelAll(TaskRequest.this);
                            responseBody = response;
                            // A null or empty reply skips all handling: the dialog stays shown and
                            // the listener is not called.
                            if (responseBody != null && !responseBody.isEmpty()) {
                                // Only the text from the first "{" through the last "}" is parsed.
                                // A reply with no "{" gives index -1, substring throws, and the
                                // catch below shows the "821" error.
                                try {
                                    // the JSON payload sits inside the SOAP response
                                    JSONObject jsonObject = new JSONObject(responseBody.substring(responseBody.indexOf("{"), responseBody.lastIndexOf("}") + 1));
                                    Log.d("jsonObject asynctask2", "" + jsonObject);

                                    JSONObject mrResp = jsonObject.getJSONObject("MRRESP");
                                    statusCode = mrResp.getString("STCODE");
                                    // If STMSG is missing, getString throws after statusCode is
                                    // already overwritten but before SessionStore or the listener
                                    // sees anything.
                                    message = mrResp.getString("STMSG");
                                    SessionStore.setResponseMessage(message);
                                    SessionStore.setStatusCode(statusCode);
                                    page.closeProgressDialog();
                                    // The listener gets only the code; the message is left in
                                    // SessionStore and the static message field.
                                    listener.onResponse(statusCode);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    e.printStackTrace();
                                    com.crash.reporting.CrashReporter.logException(e);
                                    page.closeProgressDialog();
                                    BasePage.showMessage(context, "821" + "  " + context.getResources().getString(R.string.error_occured), R.drawable.error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    com.android.volley.VolleyLog.e("821", "Error: " + error.getMessage());
                    com.crash.reporting.CrashReporter.logException(error);
                    page.closeProgressDialog();
                    // The local message hides the static field of the same name, so a network
                    // error leaves the static message from the last reply unchanged.
                    String message = page.getErrorMessage(context,"821", error);
                    BasePage.showMessage(context, message, R.drawable.error);

                }
            }) {
                @Override
                public byte[] getBody() {
                    // This reads this instance's body at send time.
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };

            // The timeout is AppConfig.requestTimeout in milliseconds with one retry. Volley adds
            // timeout times 1.0 before retrying, so 15000 gives 15 s and then 30 s.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0f));

            AppController.getInstance().addToRequestQueue(postRequest,
                    this);

        } catch (Exception e) {
            // Build and queue failures are only logged and reported; the dialog stays open and no
            // callback runs.
            e.printStackTrace();
            com.crash.reporting.CrashReporter.logException(e);
        }
    }
    /**
     * Writes the shared static taskName, so every instance sees this name; a new BasePage is made
     * on each call.
     */
    public void execute(String taskName){
        this.taskName = taskName;
        page = new BasePage();
        page.showProgressDialog(context);
        buildAndSend();
    }
}
