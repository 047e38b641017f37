/*
 * Holds one member's ids, names, mobile number, commission and both wallet balances, regular and
 * DMR, as strings that the constructor sets once. There are no setters, so a refreshed balance
 * needs a new instance. The eight string parameters are positional, so swapped arguments still
 * compile.
 */
package com.norvalia.model;

public class MemberModel {

    private String memberId;
    private String memberCode;
    private String memberName;
    private String firmName;
    private String mobileNumber;
    private String commission;
    private String balance;
    /**
     * The DMR wallet balance, kept apart from balance.
     */
    private String dmrBalance;

    public MemberModel(String memberId, String memberCode, String memberName, String firmName, String mobileNumber, String commission, String balance, String dmrBalance) {
        this.memberId = memberId;
        this.memberCode = memberCode;
        this.memberName = memberName;
        this.firmName = firmName;
        this.mobileNumber = mobileNumber;
        this.commission = commission;
        this.balance = balance;
        this.dmrBalance = dmrBalance;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getMemberCode() {
        return memberCode;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getFirmName() {
        return firmName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getCommission() {
        return commission;
    }

    public String getBalance() {
        return balance;
    }

    public String getDmrBalance() {
        return dmrBalance;
    }
}
