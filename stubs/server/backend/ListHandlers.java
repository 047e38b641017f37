// Stand-in for the app's back end, which cannot be had: the handlers of the lists the app loads
// (news, notifications, payment modes, banks, vouchers, DTH choices and offers, top-up requests,
// discount matrix, orders, members) and of the KYC upload and the chat message.
package backend;

import backend.BackendServer.Reply;
import backend.State.Member;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.Handlers.check;
import static backend.Handlers.need;
import static backend.Handlers.opt;
import static backend.Handlers.within;

public class ListHandlers {

    static void register(BackendServer s) {
        State st = s.state();
        s.handle("GetNewsList", (me, r) -> news(st));
        s.handle("GetNotificationsList", (me, r) -> notifications(st, me));
        s.handle("GetPaymentMode", (me, r) -> paymentModes(st));
        s.handle("GetBankList", (me, r) -> banks(st, me, r));
        s.handle("GetVoucherReport", (me, r) -> voucherReport(st, me, r));
        s.handle("DA_GetBCLList", (me, r) -> bclList(st, r));
        s.handle("DA_GetOfferList", (me, r) -> offerList(st, r));
        s.handle("GetTopupRequestList", (me, r) -> topupRequestList(st, me));
        s.handle("MemberKYCUpload", (me, r) -> kycUpload(st, me, r));
        s.handle("GetDiscountMatrix", (me, r) -> discountMatrix(st, me));
        s.handle("GetOrderStatus", (me, r) -> orderStatus(st, me));
        s.handle("SendChatMessage", (me, r) -> chatMessage(st, me, r));
        s.handle("GetMemberList", (me, r) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Member c : st.children(me.id)) rows.add(Handlers.memberRow(c));
            return Reply.rows(rows, "No Member Found");
        });
    }

    /** The news items, newest first: NEWSDATE, NEWS. */
    static Reply news(State st) {
        List<State.News> found = new ArrayList<>(st.news);
        found.sort(Comparator.comparing((State.News n) -> n.date).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.News n : found) rows.add(Json.obj("NEWSDATE", State.format(n.date), "NEWS", n.text));
        return Reply.rows(rows, "No News Found");
    }

    /** The member's own notifications and those to all, newest first: NTDATE, TITLE, MESSAGE. */
    static Reply notifications(State st, Member me) {
        List<State.Notification> found = new ArrayList<>();
        for (State.Notification n : st.notifications) {
            if (n.memberId.equals("*") || n.memberId.equals(me.id)) found.add(n);
        }
        found.sort(Comparator.comparing((State.Notification n) -> n.date).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Notification n : found) {
            rows.add(Json.obj("NTDATE", State.format(n.date), "TITLE", n.title, "MESSAGE", n.text));
        }
        return Reply.rows(rows, "No Notification Found");
    }

    /** The payment modes: ID, NAME, after a "Select" row (ID 0) that the app's spinner starts with. */
    static Reply paymentModes(State st) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(Json.obj("ID", "0", "NAME", "Select Payment Mode"));
        for (Map.Entry<String, String> e : st.paymentModes.entrySet()) rows.add(Json.obj("ID", e.getKey(), "NAME", e.getValue()));
        return Reply.rows(rows, "No Payment Mode Found");
    }

    /** LISTTYPE 2: the parent's bank accounts, 3: the admin's; rows BANKID, BANKNAME, ACNO after a "Select" row. */
    static Reply banks(State st, Member me, Map<String, String> r) {
        String type = opt(r, "LISTTYPE");
        check(type.equals("2") || type.equals("3"), "Invalid list type");
        Member owner = type.equals("3") ? st.admin() : st.member(me.parentId);
        check(owner != null && owner != me, "No " + (type.equals("3") ? "admin" : "parent") + " bank account found");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Bank b : st.banks) {
            if (b.ownerId.equals(owner.id)) rows.add(Json.obj("BANKID", b.id, "BANKNAME", b.name, "ACNO", b.accountNo));
        }
        // the app's bank spinner starts with a "Select" row (BANKID 0)
        if (!rows.isEmpty()) rows.add(0, Json.obj("BANKID", "0", "BANKNAME", "Select Bank", "ACNO", ""));
        return Reply.rows(rows, "No Bank Found");
    }

    /**
     * The vouchers the member entered, newest first, within the dates, for one child (MEMBERCODE,
     * code or id; "" all) and one wallet: VOUCHERNO, MEMBERCODE, FIRMNAME, VOUCHERDATE, REFNO,
     * AMOUNT, REMARKS.
     */
    static Reply voucherReport(State st, Member me, Map<String, String> r) {
        String code = opt(r, "MEMBERCODE");
        int wallet = Handlers.wallet(me, opt(r, "WALLET"));
        List<State.Voucher> found = new ArrayList<>();
        for (State.Voucher v : st.vouchers) {
            Member child = st.member(v.childId);
            if (!v.memberId.equals(me.id) || v.wallet != wallet || !within(v.date, r)) continue;
            if (!code.isEmpty() && !(v.childId.equals(code) || (child != null && child.code.equalsIgnoreCase(code)))) continue;
            found.add(v);
        }
        found.sort(Comparator.comparing((State.Voucher v) -> v.date).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Voucher v : found) {
            Member child = st.member(v.childId);
            rows.add(Json.obj("VOUCHERNO", v.id, "MEMBERCODE", child == null ? v.childId : child.code,
                    "FIRMNAME", child == null ? "" : child.firmName, "VOUCHERDATE", State.format(v.date),
                    "REFNO", v.refNo, "AMOUNT", State.format(v.amount), "REMARKS", v.remarks));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /** The DTH activation operator (service of mode "d") named by OPCODE, its SMS code or id. */
    static State.Service dthOperator(State st, Map<String, String> r) {
        State.Service s = st.service(opt(r, "OPCODE"));
        check(s != null && "d".equals(s.mode), "Please select operator");
        return s;
    }

    /** Box types, connection types and languages of the operator: TYPE (BOX, CONN, LANG), ID, NAME. */
    static Reply bclList(State st, Map<String, String> r) {
        State.Service s = dthOperator(st, r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Choice c : st.choices) {
            if (c.operatorCode.equalsIgnoreCase(s.smsCode)) rows.add(Json.obj("TYPE", c.kind, "ID", c.id, "NAME", c.name));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /** The operator's offers for the box type and connection type: OFFERID, OFFERNAME, AMOUNT, DISCOUNT. */
    static Reply offerList(State st, Map<String, String> r) {
        State.Service s = dthOperator(st, r);
        String box = opt(r, "BOXTYPE"), conn = opt(r, "CONNTYPE");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Offer o : st.offers) {
            if (o.operatorCode.equalsIgnoreCase(s.smsCode) && o.boxTypeId.equals(box) && o.connectionTypeId.equals(conn)) {
                rows.add(Json.obj("OFFERID", o.id, "OFFERNAME", o.name, "AMOUNT", State.format(o.amount),
                        "DISCOUNT", State.format(o.discount)));
            }
        }
        return Reply.rows(rows, "No Offer Found");
    }

    /**
     * The pending top-up requests addressed to the member (its children's, and for the admin
     * those sent to the admin), oldest first: ORDERID, MEMBERCODE, FIRMNAME, MOBILENO, AMOUNT,
     * REQDATE, PAYMODE (name), BANKNAME, ACNO, REMARKS, WALLET, TRANSFERCODE.
     */
    static Reply topupRequestList(State st, Member me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.TopupRequest t : st.topupRequests) {
            if (!t.toId.equals(me.id) || !"PENDING".equals(t.status)) continue;
            Member from = st.member(t.memberId);
            State.Bank bank = null;
            for (State.Bank b : st.banks) if (b.id.equals(t.bankId)) bank = b;
            rows.add(Json.obj("ORDERID", t.id, "MEMBERCODE", from.code, "FIRMNAME", from.firmName, "MOBILENO", from.mobile,
                    "AMOUNT", State.format(t.amount), "REQDATE", State.format(t.date),
                    "PAYMODE", st.paymentModes.getOrDefault(t.payModeId, ""), "BANKNAME", bank == null ? "" : bank.name,
                    "ACNO", !t.accountNo.isEmpty() ? t.accountNo : bank == null ? "" : bank.accountNo,
                    "REMARKS", t.remarks, "WALLET", String.valueOf(t.wallet), "TRANSFERCODE", t.transferCode));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /**
     * The KYC proofs of the member itself (MEMBERID "" or its own) or of one of its children; the
     * PAN number and one more proof number are required. Images are kept by size only.
     */
    static Reply kycUpload(State st, Member me, Map<String, String> r) {
        String id = opt(r, "MEMBERID");
        Member m = id.isEmpty() || id.equals(me.id) ? me : st.member(id);
        check(m != null && (m == me || me.id.equals(m.parentId)), "Member not found.");
        String pan = need(r, "PANNO", "Enter Pan Number").toUpperCase();
        check(!(opt(r, "AADHAARNO") + opt(r, "DLNO") + opt(r, "VOTERNO") + opt(r, "GSTNO")).isEmpty(),
                "Please Enter Details Of Aadhaar Card OR Driving License OR Election Card OR GST No.");
        Map<String, String> record = new HashMap<>();
        for (Map.Entry<String, String> e : r.entrySet()) {
            if (e.getKey().endsWith("IMG")) record.put(e.getKey(), String.valueOf(e.getValue().length()));
            else if (!e.getKey().equals("SMSPWD")) record.put(e.getKey(), e.getValue());
        }
        record.put("MEMBERID", m.id);
        record.put("PANNO", pan);
        record.put("BY", me.id);
        record.put("DATE", State.format(State.today()));
        st.kyc.add(record);
        return Reply.ok("KYC documents of " + m.firmName + " uploaded successfully");
    }

    /**
     * The member's discount per service: its discount pattern and commission percent on each
     * service: SERVICEID, SERVICENAME, SERVICETYPE, DPATTERN, DISCOUNT.
     */
    static Reply discountMatrix(State st, Member me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Service s : st.services) {
            rows.add(Json.obj("SERVICEID", s.id, "SERVICENAME", s.name, "SERVICETYPE", s.type, "DPATTERN", me.dPattern,
                    "DISCOUNT", State.format(me.commission)));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /** The member's DTH activation orders, newest first: ORDERID, ORDERDATE, PRODUCTNAME, AMOUNT, STATUS. */
    static Reply orderStatus(State st, Member me) {
        List<State.Transaction> found = new ArrayList<>();
        for (State.Transaction t : st.transactions) if ("DTH".equals(t.kind) && t.memberId.equals(me.id)) found.add(t);
        found.sort(Comparator.comparing((State.Transaction t) -> t.date).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Transaction t : found) {
            State.Service s = st.service(t.serviceId);
            String product = t.detail.isEmpty() ? (s == null ? t.serviceId : s.name) : t.detail.split("\\|")[0];
            rows.add(Json.obj("ORDERID", t.id, "ORDERDATE", State.format(t.date), "PRODUCTNAME", product,
                    "AMOUNT", State.format(t.amount), "STATUS", t.status));
        }
        return Reply.rows(rows, "No Order Found");
    }

    /** Stores the member's chat message (MESSAGE) for the support desk. */
    static Reply chatMessage(State st, Member me, Map<String, String> r) {
        String text = need(r, "MESSAGE", "Please enter a message");
        Map<String, String> message = new HashMap<>();
        message.put("MEMBERID", me.id);
        message.put("MESSAGE", text);
        message.put("DATE", State.format(State.today()));
        st.chats.add(message);
        return Reply.ok("Thank you " + me.firmName + ". Your message is received; our support team will reply soon");
    }
}
