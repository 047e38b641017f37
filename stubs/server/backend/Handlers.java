// Stand-in for the app's back end, which cannot be had: the handlers of login, session, profile,
// offline bills, vouchers, top-up requests, DTH orders, device token, company status and the
// offline transaction report. Each checks its input and reads or changes the state.
package backend;

import backend.BackendServer.Reply;
import backend.State.Member;
import backend.State.Refused;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Handlers {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(BackendServer s) {
        State st = s.state();
        s.handle("DoLogin", (me, r) -> login(st, me));
        s.handle("DoLogout", (me, r) -> {
            me.loggedIn = false;
            return Reply.ok("Logged out successfully");
        });
        s.handle("ValidateOTP", (me, r) -> validateOtp(me, r));
        s.handle("ChangePassword", (me, r) -> changePassword(me, r));
        s.handle("ChangeSMSPin", (me, r) -> changeSmsPin(me, r));
        s.handle("ChangeMobileNo", (me, r) -> changeMobile(st, me, r));
        s.handle("EditMyProfile", (me, r) -> editProfile(me, r));
        s.handleOpen("MemberRegistration", (me, r) -> registerEnquiry(st, me, r));
        s.handle("OfflineBillPay", (me, r) -> offlineBillPay(st, me, r));
        s.handle("MemberVoucherEntry", (me, r) -> voucherEntry(st, me, r));
        s.handle("TopupRequest", (me, r) -> topupRequest(st, me, r));
        s.handle("TopupRequestAction", (me, r) -> topupAction(st, me, r));
        s.handle("DA_TransactionRequest", (me, r) -> dthActivation(st, me, r));
        s.handle("PGTransactionFail", (me, r) -> paymentFailed(st, me, r));
        s.handle("RegisterDevice", (me, r) -> {
            me.deviceId = need(r, "DEVID", "Device id missing");
            return Reply.ok("Device registered successfully");
        });
        s.handle("GetCompanyStatus", (me, r) -> companyStatus(st, me));
        s.handle("GetOfflineTransactionReport", (me, r) -> offlineReport(st, me, r));
    }

    // ---- helpers ----

    /** The trimmed field, refused with message when it is missing or blank. */
    static String need(Map<String, String> r, String tag, String message) {
        String v = r.getOrDefault(tag, "");
        if (v.isEmpty()) throw new Refused(message);
        return v;
    }

    static String opt(Map<String, String> r, String tag) {
        return r.getOrDefault(tag, "");
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new Refused(message);
    }

    static boolean isMobile(String s) {
        return s.matches("[0-9]{10}");
    }

    /** Wallet "1" or "2"; the DMR wallet only for a member that has two. */
    static int wallet(Member me, String text) {
        int w = text.isEmpty() ? 1 : "2".equals(text) ? 2 : "1".equals(text) ? 1 : 0;
        check(w == 1 || (w == 2 && me.walletCount == 2), "Invalid wallet");
        return w;
    }

    /** True when d lies within the optional from and to dates (d/M/yyyy, "" leaves that end open). */
    static boolean within(LocalDate d, Map<String, String> r) {
        String from = opt(r, "FROMDATE"), to = opt(r, "TODATE");
        if (!from.isEmpty() && d.isBefore(State.date(from))) return false;
        return to.isEmpty() || !d.isAfter(State.date(to));
    }

    static Map<String, Object> memberRow(Member m) {
        return Json.obj("MEMBERID", m.id, "MEMBERCODE", m.code, "MEMBERNAME", m.name(), "FIRMNAME", m.firmName,
                "MOBILENO", m.mobile, "COMMISSION", State.format(m.commission), "BALANCE", State.format(m.balance),
                "DMRBAL", State.format(m.dmrBalance));
    }

    // ---- session ----

    /** Issues a new OTP (kept on the member for ValidateOTP) and returns the session fields. */
    static Reply login(State st, Member me) {
        me.otp = String.format("%06d", RANDOM.nextInt(1000000));
        me.loggedIn = true;
        List<Object> members = new ArrayList<>();
        for (Member c : st.children(me.id)) members.add(memberRow(c));
        List<Object> services = new ArrayList<>();
        for (State.Service s : st.services) {
            services.add(Json.obj("SERVICEID", s.id, "SERVICENAME", s.name, "SMSCODE", s.smsCode, "SERVICETYPE", s.type,
                    "OPERATORID", s.operatorId, "SERVICEMODE", s.mode, "PLANSLINK", s.plansLink, "UBSERVICES", s.ubServices));
        }
        Member parent = st.member(me.parentId);
        return Reply.ok(Json.obj("MEMBERID", me.id, "MEMBERCODE", me.code, "FNAME", me.firstName, "LNAME", me.lastName,
                "FIRMNAME", me.firmName, "MOBILENO", me.mobile, "EMAIL", me.email, "ADDRESS", me.address,
                "CITY", me.city, "BDATE", me.birthDate, "BALANCE", State.format(me.balance),
                "DMRBAL", State.format(me.dmrBalance), "DISCOUNT", State.format(me.discount),
                "COMMISSION", State.format(me.commission), "DPATTERN", me.dPattern,
                "PARENTNAME", parent == null ? "" : parent.firmName, "MEMBERLEVEL", String.valueOf(me.level),
                "RETAILERLEVEL", String.valueOf(st.retailerLevel), "WALLETCOUNT", String.valueOf(me.walletCount),
                "SMSPIN", me.smsPin, "SMSPINREQ", me.smsPinRequired ? "1" : "0", "THEMEFLAG", me.themeFlag ? "1" : "0",
                "CHATMENU", "Chat", "MEMBERS", members, "SERVICES", services));
    }

    static Reply validateOtp(Member me, Map<String, String> r) {
        String otp = need(r, "OTP", "Please enter the OTP");
        check(me.otp != null, "No OTP is pending. Please log in again");
        check(me.otp.equals(otp), "Invalid OTP");
        me.otp = null;
        return Reply.ok("OTP verified successfully");
    }

    static Reply changePassword(Member me, Map<String, String> r) {
        check(me.password.equals(opt(r, "OLDPWD")), "Old password is incorrect");
        String newPassword = need(r, "NEWPWD", "Please enter the new password");
        check(!newPassword.equals(me.password), "New password must differ from the old one");
        me.password = newPassword;
        return Reply.ok("Password changed successfully. Please log in again");
    }

    static Reply changeSmsPin(Member me, Map<String, String> r) {
        check(me.smsPin.equals(opt(r, "OLDPIN")), "Old SMS PIN is incorrect");
        String newPin = opt(r, "NEWPIN");
        check(newPin.matches("[0-9]{4}"), "SMS PIN must be 4 digits");
        me.smsPin = newPin;
        return Reply.ok("SMS PIN changed successfully");
    }

    static Reply changeMobile(State st, Member me, Map<String, String> r) {
        check(me.mobile.equals(opt(r, "OLDMOB")), "Please enter the correct old mobile number");
        String newMobile = opt(r, "NEWMOB");
        check(isMobile(newMobile), "Mobile number must have 10 digits");
        check(st.memberByMobile(newMobile) == null, "Mobile number " + newMobile + " is already registered");
        me.mobile = newMobile;
        return Reply.ok("Mobile number changed to " + newMobile);
    }

    /** Names and firm are required; the other fields are replaced as sent. */
    static Reply editProfile(Member me, Map<String, String> r) {
        String first = need(r, "FNAME", "Please enter first name");
        String last = need(r, "LNAME", "Please enter last name");
        String firm = need(r, "FIRMNAME", "Please enter firm name");
        String email = opt(r, "EMAIL"), birth = opt(r, "BDATE"), pincode = opt(r, "PINCODE");
        check(email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email id");
        check(pincode.isEmpty() || pincode.matches("[0-9]{6}"), "Pincode must have 6 digits");
        if (!birth.isEmpty()) check(State.date(birth).isBefore(State.today()), "Invalid birth date");
        me.firstName = first;
        me.lastName = last;
        me.firmName = firm;
        me.birthDate = birth.isEmpty() ? me.birthDate : State.format(State.date(birth));
        me.email = email;
        me.address = opt(r, "ADDRESS");
        me.city = opt(r, "CITY");
        return Reply.ok("Profile updated successfully");
    }

    /** A new-member enquiry, stored for the back office; it may come before any login. */
    static Reply registerEnquiry(State st, Member me, Map<String, String> r) {
        need(r, "FNAME", "Please enter first name");
        String mobile = opt(r, "ENQMOBILE");
        check(isMobile(mobile), "Mobile number must have 10 digits");
        check(st.memberByMobile(mobile) == null, "Mobile number " + mobile + " is already registered");
        check(opt(r, "MEMBERTYPE").matches("[1-4]"), "Please select member type");
        String email = opt(r, "EMAIL");
        check(email.isEmpty() || email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "Please enter a valid email id");
        for (Map<String, String> e : st.enquiries) check(!mobile.equals(e.get("ENQMOBILE")), "An enquiry for " + mobile + " is already registered");
        Map<String, String> enquiry = new HashMap<>(r);
        enquiry.remove("SMSPWD");
        String id = st.newId("ENQ");
        enquiry.put("ENQID", id);
        enquiry.put("DATE", State.format(State.today()));
        enquiry.put("BY", me == null ? "" : me.id);
        st.enquiries.add(enquiry);
        return Reply.ok("Thank you. Your enquiry is registered with No " + id);
    }

    // ---- money ----

    /** Pays a bill from the regular wallet; the bill stays PENDING until the back office settles it. */
    static Reply offlineBillPay(State st, Member me, Map<String, String> r) {
        State.Service s = st.service(need(r, "SMSCODE", "Please select service"));
        check(s != null && "0".equals(s.mode), "Invalid service");
        String customerId = need(r, "CUSTID", "Please enter customer id");
        String billNo = need(r, "BILLNO", "Please enter bill number");
        String mobile = opt(r, "CUSTMOB");
        check(isMobile(mobile), "Mobile number must have 10 digits");
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        State.Transaction t = new State.Transaction();
        t.id = st.newId("OFF");
        st.debit(me, 1, amount, "Offline bill " + s.name + " " + customerId + " (" + t.id + ")");
        t.kind = "OFFLINE";
        t.memberId = me.id;
        t.date = State.today();
        t.serviceId = s.id;
        t.customerId = customerId;
        t.billNo = billNo;
        t.customerName = opt(r, "CUSTNAME");
        t.customerMobile = mobile;
        t.customerEmail = opt(r, "CUSTEMAIL");
        t.amount = amount;
        t.status = "PENDING";
        st.transactions.add(t);
        return Reply.ok("Bill payment of Rs " + State.format(amount) + " for " + s.name + " accepted. Transaction Id " + t.id
                + ". Balance Rs " + State.format(me.balance));
    }

    /** A payment received from a child member (named by firm name, id or code), recorded against its outstanding. */
    static Reply voucherEntry(State st, Member me, Map<String, String> r) {
        String firm = need(r, "FIRMNAME", "Please select a member");
        Member child = null;
        for (Member c : st.children(me.id)) {
            if (c.firmName.equalsIgnoreCase(firm) || c.id.equals(firm) || c.code.equalsIgnoreCase(firm)) child = c;
        }
        check(child != null, "Member not found.");
        String refNo = need(r, "REFNO", "Please enter reference number");
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        LocalDate date = State.date(need(r, "VCHDATE", "Please select date"));
        check(!date.isAfter(State.today()), "Voucher date cannot be in the future");
        int wallet = wallet(me, opt(r, "WALLET"));
        State.Voucher v = new State.Voucher();
        v.id = st.newId("V");
        v.memberId = me.id;
        v.childId = child.id;
        v.refNo = refNo;
        v.amount = amount;
        v.date = date;
        v.remarks = opt(r, "REMARKS");
        v.wallet = wallet;
        st.vouchers.add(v);
        return Reply.ok("Voucher " + v.id + " of Rs " + State.format(amount) + " entered for " + child.firmName);
    }

    /** A request for money to the parent (REQTO "1") or the admin ("2"), kept PENDING. */
    static Reply topupRequest(State st, Member me, Map<String, String> r) {
        String payMode = opt(r, "PAYMODE");
        check(st.paymentModes.containsKey(payMode), "Please select payment method");
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        need(r, "REMARKS", "Please Enter Remarks");
        int wallet = wallet(me, opt(r, "WALLET"));
        String to = opt(r, "REQTO");
        check(to.equals("1") || to.equals("2"), "Please Select Request Person");
        Member target = to.equals("2") ? st.admin() : st.member(me.parentId);
        check(target != null && target != me, "No " + (to.equals("2") ? "admin" : "parent") + " to send the request to");
        String bankId = opt(r, "BANKID");
        if (!bankId.isEmpty() && !bankId.equals("0")) {
            boolean found = false;
            for (State.Bank b : st.banks) found |= b.id.equals(bankId) && b.ownerId.equals(target.id);
            check(found, "Please Select Bank");
        }
        State.TopupRequest t = new State.TopupRequest();
        t.id = st.newId("TR");
        t.memberId = me.id;
        t.toId = target.id;
        t.payModeId = payMode;
        t.amount = amount;
        t.bankId = bankId;
        t.accountNo = opt(r, "ACNO");
        t.remarks = opt(r, "REMARKS");
        t.wallet = wallet;
        t.proofName = opt(r, "PROOFNAME");
        t.proofType = opt(r, "PROOFTYPE");
        t.date = State.today();
        t.status = "PENDING";
        st.topupRequests.add(t);
        return Reply.ok("Topup request of Rs " + State.format(amount) + " sent to " + (to.equals("2") ? "Admin" : "Parent")
                + ". Request No " + t.id);
    }

    /**
     * The receiver's decision on a pending request addressed to it: "1" moves the amount from the
     * receiver's wallet to the requester's same wallet (a ledger row each), "9" rejects.
     */
    static Reply topupAction(State st, Member me, Map<String, String> r) {
        String id = need(r, "ORDERID", "Order id missing");
        State.TopupRequest t = null;
        for (State.TopupRequest x : st.topupRequests) if (x.id.equals(id)) t = x;
        check(t != null && t.toId.equals(me.id), "Request " + id + " not found");
        check("PENDING".equals(t.status), "Request " + id + " is already " + t.status.toLowerCase());
        String amount = opt(r, "AMOUNT");
        check(amount.isEmpty() || State.amount(amount).compareTo(t.amount) == 0, "Amount does not match the request");
        String action = opt(r, "ACTION");
        Member requester = st.member(t.memberId);
        t.reply = opt(r, "REMARKS");
        t.transferCode = opt(r, "TRANSFERCODE");
        if (action.equals("9")) {
            t.status = "REJECTED";
            return Reply.ok("Request " + id + " rejected");
        }
        check(action.equals("1"), "Invalid action");
        int from = me.walletCount == 2 ? t.wallet : 1;
        st.debit(me, from, t.amount, "Topup to " + requester.firmName + " (" + id + ")");
        st.credit(requester, t.wallet, t.amount, "Topup from " + me.firmName + " (" + id + ")");
        t.status = "ACCEPTED";
        return Reply.ok("Request " + id + " accepted. Rs " + State.format(t.amount) + " transferred to " + requester.firmName);
    }

    /** A DTH activation order: (offer price - discount) x connections, paid from the regular wallet. */
    static Reply dthActivation(State st, Member me, Map<String, String> r) {
        String op = opt(r, "OPCODE");
        State.Service s = st.service(op);
        check(s != null && "d".equals(s.mode), "Please select operator");
        State.Offer offer = null;
        for (State.Offer o : st.offers) if (o.id.equals(opt(r, "OFFERID")) && o.operatorCode.equalsIgnoreCase(s.smsCode)) offer = o;
        check(offer != null, "Please select offer");
        check(choice(st, "BOX", s.smsCode, opt(r, "BOXTYPE")), "Please select box type");
        check(choice(st, "CONN", s.smsCode, opt(r, "CONNTYPE")), "Please select connection type");
        check(choice(st, "LANG", s.smsCode, opt(r, "LANGID")), "Please select language");
        check(opt(r, "CONNCOUNT").matches("[1-9][0-9]?"), "Please enter number of connections");
        int count = Integer.parseInt(opt(r, "CONNCOUNT"));
        String first = need(r, "FNAME", "Please enter first name");
        need(r, "LNAME", "Please enter last name");
        need(r, "ADDRESS", "Please enter address");
        check(opt(r, "PINCODE").matches("[0-9]{6}"), "Please enter pincode");
        need(r, "CITY", "Please enter city");
        check(opt(r, "STATEID").matches("[1-8]"), "Please select state");
        String mobile = opt(r, "CUSTMOB");
        check(isMobile(mobile), "Mobile number must have 10 digits");
        BigDecimal cost = offer.amount.subtract(offer.discount).multiply(BigDecimal.valueOf(count));
        State.Transaction t = new State.Transaction();
        t.id = st.newId("DTH");
        st.debit(me, 1, cost, "DTH activation " + s.name + " x" + count + " (" + t.id + ")");
        t.kind = "DTH";
        t.memberId = me.id;
        t.date = State.today();
        t.serviceId = s.id;
        t.customerId = "";
        t.billNo = "";
        t.customerName = first + " " + opt(r, "LNAME");
        t.customerMobile = mobile;
        t.customerEmail = opt(r, "CUSTEMAIL");
        t.amount = cost;
        t.status = "PENDING";
        t.detail = offer.name + "|" + opt(r, "BOXTYPE") + "|" + opt(r, "CONNTYPE") + "|" + opt(r, "LANGID") + "|" + count
                + "|" + opt(r, "ADDRESS") + "|" + opt(r, "CITY") + "|" + opt(r, "PINCODE") + "|" + opt(r, "STATEID");
        st.transactions.add(t);
        return Reply.ok("DTH activation order " + t.id + " placed. Rs " + State.format(cost) + " debited");
    }

    static boolean choice(State st, String kind, String operatorCode, String id) {
        for (State.Choice c : st.choices) {
            if (c.kind.equals(kind) && c.id.equals(id) && c.operatorCode.equalsIgnoreCase(operatorCode)) return true;
        }
        return false;
    }

    /** Records a failed gateway payment; nothing is credited. */
    static Reply paymentFailed(State st, Member me, Map<String, String> r) {
        String order = need(r, "ORDERID", "Order id missing");
        BigDecimal amount = State.amount(r.get("AMOUNT"));
        Map<String, String> row = new HashMap<>();
        row.put("MEMBERID", me.id);
        row.put("ORDERID", order);
        row.put("AMOUNT", State.format(amount));
        row.put("DATE", State.format(State.today()));
        st.paymentFailures.add(row);
        return Reply.ok("Payment of Rs " + State.format(amount) + " for order " + order + " failed. Your wallet was not credited");
    }

    // ---- reports ----

    /** The member's own top-up requests, newest first. */
    static Reply companyStatus(State st, Member me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = st.topupRequests.size() - 1; i >= 0; i--) {
            State.TopupRequest t = st.topupRequests.get(i);
            if (!t.memberId.equals(me.id)) continue;
            Member to = st.member(t.toId);
            rows.add(Json.obj("NAME", to == null ? "" : to.firmName, "CODE", t.id, "STATUS", t.status,
                    "DATE", State.format(t.date), "AMOUNT", State.format(t.amount), "REPLY", t.reply));
        }
        return Reply.rows(rows, "No Record Found");
    }

    /** The member's offline bills, newest first, filtered by dates, service and status. */
    static Reply offlineReport(State st, Member me, Map<String, String> r) {
        String service = opt(r, "SERVICEID"), status = opt(r, "STATUS");
        List<State.Transaction> found = new ArrayList<>();
        for (State.Transaction t : st.transactions) {
            if (!"OFFLINE".equals(t.kind) || !t.memberId.equals(me.id) || !within(t.date, r)) continue;
            State.Service s = st.service(t.serviceId);
            if (!service.isEmpty() && !(t.serviceId.equals(service) || (s != null && s.smsCode.equalsIgnoreCase(service)))) continue;
            if (!status.isEmpty() && !t.status.equalsIgnoreCase(status)) continue;
            found.add(t);
        }
        Collections.reverse(found);
        found.sort(Comparator.comparing((State.Transaction t) -> t.date).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (State.Transaction t : found) {
            State.Service s = st.service(t.serviceId);
            rows.add(Json.obj("TRNID", t.id, "TRNDATE", State.format(t.date), "CSTMOB", t.customerMobile,
                    "AMT", State.format(t.amount), "STTEXT", t.status, "SERNAME", s == null ? t.serviceId : s.name));
        }
        return Reply.rows(rows, "No Record Found");
    }
}
