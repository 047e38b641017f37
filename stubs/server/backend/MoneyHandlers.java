// Stand-in for the app's back end, which cannot be had: the handlers of balance transfers to and
// from child members, discount redemption, wallet payments, member outstanding, the ledgers and
// the transaction reports. Each checks its input and reads or changes the state.
package backend;

import backend.BackendServer.Reply;
import backend.State.Member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static backend.Handlers.check;
import static backend.Handlers.need;
import static backend.Handlers.opt;
import static backend.Handlers.wallet;
import static backend.Handlers.within;

public class MoneyHandlers {

    /** Ledger rows of this wallet number are the members' discount ledger. */
    static final int DISCOUNT_LEDGER = 3;

    static void register(BackendServer s) {
        State st = s.state();
        s.handle("TopupTransfer", (me, r) -> topupTransfer(st, me, r));
        s.handle("MemberDebit", (me, r) -> memberDebit(st, me, r));
        s.handle("RedeemDiscount", (me, r) -> redeemDiscount(st, me, r));
        s.handle("WalletPayment", (me, r) -> walletPayment(st, me, r));
        s.handle("GetMemberOutstanding", (me, r) -> memberOutstanding(st, me, r));
        s.handle("GetMemberLedger", (me, r) -> memberLedger(st, me, r));
        s.handle("GetMemberDiscLedger", (me, r) -> memberDiscLedger(st, me, r));
        s.handle("GetLastRecharge", (me, r) -> lastRecharge(st, me));
        s.handle("GetTransactionReport", (me, r) -> transactionReport(st, me, r));
        s.handle("GetTransactionStatus", (me, r) -> transactionStatus(st, me, r));
    }

    // ---- helpers ----

    /** A child member of me named by code, id or firm name; refused when there is none. */
    static Member child(State st, Member me, String name) {
        for (Member c : st.children(me.id)) {
            if (c.code.equalsIgnoreCase(name) || c.id.equals(name) || c.firmName.equalsIgnoreCase(name)) return c;
        }
        throw new State.Refused("Member not found.");
    }

    /** The reply of a balance task: its message and the member's balances after it. */
    static Map<String, Object> balances(Member me, String message) {
        return Json.obj("MESSAGE", message, "BALANCE", State.format(me.balance), "DMRBAL", State.format(me.dmrBalance),
                "DISCOUNT", State.format(me.discount));
    }

    /** Records a transfer whose money has moved. */
    static void transfer(State st, String id, String kind, Member me, Member child, int wallet, BigDecimal amount, String remarks) {
        State.Transfer t = new State.Transfer();
        t.id = id;
        t.kind = kind;
        t.fromId = me.id;
        t.toId = child.id;
        t.wallet = wallet;
        t.date = State.today();
        t.amount = amount;
        t.remarks = remarks;
        st.transfers.add(t);
    }

    // ---- money ----

    /**
     * Moves the amount from me's wallet to the child's same wallet, a ledger row each; VOUCHER "1"
     * also records the amount as received from the child.
     */
    static Reply topupTransfer(State st, Member me, Map<String, String> r) {
        Member c = child(st, me, need(r, "MEMBERCODE", "Please select a member"));
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        int w = wallet(me, opt(r, "WALLET"));
        check(w == 1 || c.walletCount == 2, c.firmName + " has no DMR wallet");
        String id = st.newId("TT");
        st.debit(me, w, amount, "Topup to " + c.firmName + " (" + id + ")");
        st.credit(c, w, amount, "Topup from " + me.firmName + " (" + id + ")");
        transfer(st, id, "TRANSFER", me, c, w, amount, "");
        String message = "Rs " + State.format(amount) + " transferred to " + c.firmName + ". Transaction Id " + id;
        if ("1".equals(opt(r, "VOUCHER"))) {
            State.Voucher v = new State.Voucher();
            v.id = st.newId("V");
            v.memberId = me.id;
            v.childId = c.id;
            v.refNo = id;
            v.amount = amount;
            v.date = State.today();
            v.remarks = "Paid with topup " + id;
            v.wallet = w;
            st.vouchers.add(v);
            message += ". Voucher " + v.id + " entered";
        }
        return Reply.ok(balances(me, message));
    }

    /** Takes the amount back from the child's wallet into me's same wallet, with the reason; a ledger row each. */
    static Reply memberDebit(State st, Member me, Map<String, String> r) {
        Member c = child(st, me, need(r, "MEMBERCODE", "Please select a member"));
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        int w = wallet(me, opt(r, "WALLET"));
        check(w == 1 || c.walletCount == 2, c.firmName + " has no DMR wallet");
        String reason = need(r, "REASON", "Please enter reason");
        check(c.balance(w).compareTo(amount) >= 0, "Insufficient balance of " + c.firmName);
        String id = st.newId("MD");
        st.debit(c, w, amount, "Debit by " + me.firmName + ": " + reason + " (" + id + ")");
        st.credit(me, w, amount, "Debit from " + c.firmName + ": " + reason + " (" + id + ")");
        transfer(st, id, "DEBIT", me, c, w, amount, reason);
        return Reply.ok(balances(me, "Rs " + State.format(amount) + " debited from " + c.firmName + ". Transaction Id " + id));
    }

    /** Moves the amount from me's discount into the regular wallet; a row in each ledger. */
    static Reply redeemDiscount(State st, Member me, Map<String, String> r) {
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        check(me.discount.compareTo(amount) >= 0, "Amount not more than " + State.format(me.discount));
        String id = st.newId("RD");
        me.discount = me.discount.subtract(amount);
        State.LedgerRow row = new State.LedgerRow();
        row.memberId = me.id;
        row.wallet = DISCOUNT_LEDGER;
        row.date = State.today();
        row.particulars = "Redeemed to wallet (" + id + ")";
        row.credit = BigDecimal.ZERO.setScale(2);
        row.debit = amount;
        row.balance = me.discount;
        st.ledger.add(row);
        st.credit(me, 1, amount, "Discount redeemed (" + id + ")");
        return Reply.ok(balances(me, "Rs " + State.format(amount) + " of discount added to your balance"));
    }

    /** A payment for a customer's mobile from the regular wallet, recorded as a successful recharge. */
    static Reply walletPayment(State st, Member me, Map<String, String> r) {
        String mobile = opt(r, "CUSTMOB");
        check(Handlers.isMobile(mobile), "Mobile number must have 10 digits");
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        State.Transaction t = new State.Transaction();
        t.id = st.newId("RC");
        st.debit(me, 1, amount, "Wallet payment " + mobile + " (" + t.id + ")");
        t.kind = "RECHARGE";
        t.memberId = me.id;
        t.date = State.today();
        t.serviceId = "";
        t.customerId = mobile;
        t.billNo = "";
        t.customerName = "";
        t.customerMobile = mobile;
        t.customerEmail = "";
        t.amount = amount;
        t.status = "SUCCESS";
        t.detail = opt(r, "AREA") + "|" + opt(r, "AUTHCODE");
        st.transactions.add(t);
        return Reply.ok(balances(me, "Payment of Rs " + State.format(amount) + " for " + mobile + " successful. Transaction Id " + t.id));
    }

    // ---- reports ----

    /**
     * Per child member (one by MEMBERCODE, or all): balance in the wallet, refill (accepted top-up
     * requests and transfers), received (vouchers), debit, outstanding = refill - received - debit,
     * and the total outstanding on every row.
     */
    static Reply memberOutstanding(State st, Member me, Map<String, String> r) {
        String code = opt(r, "MEMBERCODE");
        int w = wallet(me, opt(r, "WALLET"));
        List<Member> members = code.isEmpty() ? st.children(me.id) : Collections.singletonList(child(st, me, code));
        List<Map<String, Object>> rows = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO.setScale(2);
        for (Member c : members) {
            BigDecimal refill = BigDecimal.ZERO.setScale(2), received = refill, debit = refill;
            for (State.TopupRequest t : st.topupRequests) {
                if (t.memberId.equals(c.id) && t.toId.equals(me.id) && t.wallet == w && "ACCEPTED".equals(t.status)) refill = refill.add(t.amount);
            }
            for (State.Transfer t : st.transfers) {
                if (!t.fromId.equals(me.id) || !t.toId.equals(c.id) || t.wallet != w) continue;
                if (t.kind.equals("DEBIT")) debit = debit.add(t.amount);
                else refill = refill.add(t.amount);
            }
            for (State.Voucher v : st.vouchers) {
                if (v.memberId.equals(me.id) && v.childId.equals(c.id) && v.wallet == w) received = received.add(v.amount);
            }
            BigDecimal outstanding = refill.subtract(received).subtract(debit);
            total = total.add(outstanding);
            rows.add(Json.obj("MEMBERID", c.id, "MEMBERCODE", c.code, "FIRMNAME", c.firmName, "MOBILENO", c.mobile,
                    "BALANCE", State.format(c.balance(w)), "REFILL", State.format(refill), "RECEIVED", State.format(received),
                    "DEBIT", State.format(debit), "OUTSTANDING", State.format(outstanding)));
        }
        for (Map<String, Object> row : rows) row.put("TOTALOUTSTANDING", State.format(total));
        return Reply.rows(rows, "No Record Found");
    }

    /** The ledger of me (MEMBERID "") or of a child member, in one wallet, within the dates, oldest first. */
    static Reply memberLedger(State st, Member me, Map<String, String> r) {
        String name = opt(r, "MEMBERID");
        Member m = name.isEmpty() ? me : child(st, me, name);
        return ledgerRows(st, m, wallet(m, opt(r, "WALLET")), r);
    }

    static Reply memberDiscLedger(State st, Member me, Map<String, String> r) {
        return ledgerRows(st, me, DISCOUNT_LEDGER, r);
    }

    static Reply ledgerRows(State st, Member m, int wallet, Map<String, String> r) {
        List<State.LedgerRow> found = new ArrayList<>();
        for (State.LedgerRow row : st.ledger) {
            if (row.memberId.equals(m.id) && row.wallet == wallet && within(row.date, r)) found.add(row);
        }
        found.sort(Comparator.comparing((State.LedgerRow row) -> row.date));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.LedgerRow row : found) {
            rows.add(Json.obj("TRNDATE", State.format(row.date), "PARTICULARS", row.particulars,
                    "CRAMT", State.format(row.credit), "DRAMT", State.format(row.debit), "BALANCE", State.format(row.balance)));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /** me's transactions, newest first. */
    static List<State.Transaction> transactions(State st, Member me) {
        List<State.Transaction> found = new ArrayList<>();
        for (State.Transaction t : st.transactions) if (t.memberId.equals(me.id)) found.add(t);
        Collections.reverse(found);
        found.sort(Comparator.comparing((State.Transaction t) -> t.date).reversed());
        return found;
    }

    static String statusMessage(String status) {
        switch (status) {
            case "SUCCESS": return "Transaction successful";
            case "PENDING": return "Transaction pending";
            default: return "Transaction failed";
        }
    }

    static String serviceName(State.Service s, State.Transaction t) {
        return s != null ? s.name : "RECHARGE".equals(t.kind) ? "Mobile Recharge" : t.serviceId;
    }

    /** The ten latest transactions of me. */
    static Reply lastRecharge(State st, Member me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Transaction t : transactions(st, me)) {
            if (rows.size() == 10) break;
            State.Service s = st.service(t.serviceId);
            rows.add(Json.obj("TRNNO", t.id, "SERNAME", serviceName(s, t),
                    "CUSTNO", t.customerId.isEmpty() ? t.customerMobile : t.customerId, "AMT", State.format(t.amount),
                    "STATUS", t.status, "TRNDATE", State.format(t.date), "OPRID", s == null ? "" : s.operatorId,
                    "STATUSMSG", statusMessage(t.status), "SERID", t.serviceId, "SERTYPE", s == null ? "" : s.type));
        }
        return Reply.rows(rows, "No Record Found");
    }

    static Map<String, Object> transactionRow(State st, State.Transaction t) {
        State.Service s = st.service(t.serviceId);
        return Json.obj("TRNNO", t.id, "TRNDATE", State.format(t.date), "CUSTOMERMOBILE", t.customerMobile,
                "AMOUNT", State.format(t.amount), "STATUSTEXT", t.status, "SERVICENAME", serviceName(s, t),
                "SERVICEID", t.serviceId, "SERVICETYPE", s == null ? "" : s.type, "OPRID", s == null ? "" : s.operatorId,
                "STATUSMSG", statusMessage(t.status));
    }

    /**
     * me's transactions within the dates, for one operator (SERVICEID: operator id, service id or
     * SMS code; "" or "0" for all) and one status ("" for all), newest first.
     */
    static Reply transactionReport(State st, Member me, Map<String, String> r) {
        String operator = opt(r, "SERVICEID"), status = opt(r, "STATUS");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Transaction t : transactions(st, me)) {
            if (!within(t.date, r)) continue;
            State.Service s = st.service(t.serviceId);
            if (!operator.isEmpty() && !operator.equals("0") && !(t.serviceId.equals(operator)
                    || (s != null && (s.operatorId.equals(operator) || s.smsCode.equalsIgnoreCase(operator))))) continue;
            if (!status.isEmpty() && !t.status.equalsIgnoreCase(status)) continue;
            rows.add(transactionRow(st, t));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /** me's transactions with the number TRNNO or the customer mobile CUSTMOB; exactly one is given. */
    static Reply transactionStatus(State st, Member me, Map<String, String> r) {
        String number = opt(r, "TRNNO"), mobile = opt(r, "CUSTMOB");
        check(number.isEmpty() != mobile.isEmpty(), "Please enter transaction number or customer mobile");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Transaction t : transactions(st, me)) {
            if (number.isEmpty() ? t.customerMobile.equals(mobile) : t.id.equalsIgnoreCase(number)) rows.add(transactionRow(st, t));
        }
        return Reply.rows(rows, "No Record Found");
    }
}
