/*
 * Holds one row of the member outstanding report, passed in lists to MemberOutstandingListener:
 * the member's id, code and firm name, then the balance, refill, received, debit and outstanding
 * amounts. Every amount is a string as the setter received it, so nothing here adds the amounts up
 * or checks that outstanding agrees with the others. Fields stay null until set.
 */
package com.norvalia.model;

/** One child member's balance and outstanding in one wallet. */
public class OutstandingItem {

    private String memberId;
    private String memberCode;
    private String firmName;
    private String balance;
    private String refill;
    private String received;
    private String debit;
    /**
     * Kept exactly as set and never derived here from refill, received or debit.
     */
    private String outstanding;

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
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

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getRefill() {
        return refill;
    }

    public void setRefill(String refill) {
        this.refill = refill;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public String getDebit() {
        return debit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getOutstanding() {
        return outstanding;
    }

    public void setOutstanding(String outstanding) {
        this.outstanding = outstanding;
    }
}
