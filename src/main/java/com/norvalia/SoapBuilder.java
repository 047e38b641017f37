package com.norvalia;

/**
 * Builds the <MRREQ> request XML of the calls made outside TaskRequest: logout, OTP check, bank
 * list, member ledger and KYC upload. Like RequestBuilder, every request carries MOBILENO and
 * SMSPWD of the session and escapes its values.
 */
public class SoapBuilder {

    /** The logout request sent to service.asmx/DoLogout: only the session. */
    public static String logoutRequest() {
        return RequestBuilder.build("LOGOUT");
    }

    /**
     * A list request of type reqType with a list code; for "GBL" (GetBankList) the code is 2 for
     * the parent's bank accounts and 3 for the admin's.
     */
    public static String listRequest(String reqType, int listCode) {
        return RequestBuilder.build(reqType, "LISTTYPE", String.valueOf(listCode));
    }

    /** The login request sent to service.asmx/DoLogin, with the number and password typed in. */
    public static String loginRequest(String mobileNo, String password) {
        return RequestBuilder.buildFor("LOGIN", mobileNo, password);
    }

    /** The OTP typed in, sent to service.asmx/ValidateOTP after the login. */
    public static String createValidateOtpRequest(String otp) {
        return RequestBuilder.build("VOTP", "OTP", otp);
    }

    /**
     * Ledger rows between two d/M/yyyy dates for one wallet (1 regular, 2 DMR). An empty memberId
     * asks for the session member's own ledger.
     */
    public static String memberLedgerRequest(String fromDate, String toDate, String memberId, int wallet) {
        return RequestBuilder.build("MLEDGER", "FROMDATE", fromDate, "TODATE", toDate, "MEMBERID", memberId,
                "WALLET", String.valueOf(wallet));
    }

    /**
     * The KYC proofs of one member: number, Base64 image and image format ("png" or "jpg") of the
     * PAN card, Aadhaar card, driving licence, election card and GST certificate, in that order.
     */
    public static String kycUploadRequest(String reqType, String memberId, String panNo, String panImage, String panFormat,
                                          String aadhaarNo, String aadhaarImage, String aadhaarFormat,
                                          String drivingNo, String drivingImage, String drivingFormat,
                                          String electionNo, String electionImage, String electionFormat,
                                          String gstNo, String gstImage, String gstFormat) {
        return RequestBuilder.build(reqType, "MEMBERID", memberId,
                "PANNO", panNo, "PANIMG", panImage, "PANFMT", panFormat,
                "AADHAARNO", aadhaarNo, "AADHAARIMG", aadhaarImage, "AADHAARFMT", aadhaarFormat,
                "DLNO", drivingNo, "DLIMG", drivingImage, "DLFMT", drivingFormat,
                "VOTERNO", electionNo, "VOTERIMG", electionImage, "VOTERFMT", electionFormat,
                "GSTNO", gstNo, "GSTIMG", gstImage, "GSTFMT", gstFormat);
    }
}
