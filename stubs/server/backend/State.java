// Stand-in for the app's back end, which cannot be had: the in-memory state of the stand-in
// server, seeded from a plain data file (stubs/server/seed.txt) and changed by the handlers.
package backend;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Members, money and records of the stand-in back end. Money is BigDecimal with two decimals and
 * never goes below zero. Dates are LocalDate, written as d/M/yyyy. Access is synchronized on this
 * object by the server; tests reading it while the app runs should do the same.
 */
public class State {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d/M/yyyy");

    public static class Member {
        public String id, code, firstName, lastName, firmName, mobile, password, smsPin, email, address, city,
                birthDate, dPattern, parentId;
        public int level, walletCount;
        public boolean smsPinRequired, themeFlag, loggedIn;
        public BigDecimal balance, dmrBalance, discount, commission;
        public String deviceId = "", otp;

        public String name() { return (firstName + " " + lastName).trim(); }

        /** Wallet 2 is the DMR wallet, anything else the regular one. */
        public BigDecimal balance(int wallet) { return wallet == 2 ? dmrBalance : balance; }
    }

    public static class LedgerRow {
        public String memberId, particulars;
        public int wallet;
        public LocalDate date;
        public BigDecimal credit, debit, balance;
    }

    /** A recharge, an offline bill or a DTH activation order; kind "RECHARGE", "OFFLINE" or "DTH". */
    public static class Transaction {
        public String id, kind, memberId, serviceId, customerId, billNo, customerName, customerMobile,
                customerEmail, status, detail = "";
        public LocalDate date;
        public BigDecimal amount;
    }

    public static class Voucher {
        public String id, memberId, childId, refNo, remarks;
        public int wallet;
        public LocalDate date;
        public BigDecimal amount;
    }

    /** A top-up request from memberId to toId (its parent or the admin); status PENDING, ACCEPTED or REJECTED. */
    public static class TopupRequest {
        public String id, memberId, toId, payModeId, bankId, accountNo, remarks, proofName, proofType, status,
                reply = "", transferCode = "";
        public int wallet;
        public LocalDate date;
        public BigDecimal amount;
    }

    /** Money a member moved to a child member's wallet ("TRANSFER") or took back from it ("DEBIT"). */
    public static class Transfer {
        public String id, kind, fromId, toId, remarks;
        public int wallet;
        public LocalDate date;
        public BigDecimal amount;
    }

    public static class Service {
        public String id, name, smsCode, type, operatorId, mode, plansLink, ubServices;
    }

    public static class Bank {
        public String id, ownerId, name, accountNo;
    }

    /** A DTH offer of one operator for one box type and connection type; price and discount per connection. */
    public static class Offer {
        public String id, operatorCode, boxTypeId, connectionTypeId, name;
        public BigDecimal amount, discount;
    }

    /** A DTH box type ("BOX"), connection type ("CONN") or language ("LANG") of one operator. */
    public static class Choice {
        public String kind, id, operatorCode, name;
    }

    public static class News {
        public LocalDate date;
        public String text;
    }

    /** memberId "*" reaches every member. */
    public static class Notification {
        public String memberId, title, text;
        public LocalDate date;
    }

    public final Map<String, Member> members = new LinkedHashMap<>();
    public final List<LedgerRow> ledger = new ArrayList<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final List<Voucher> vouchers = new ArrayList<>();
    public final List<TopupRequest> topupRequests = new ArrayList<>();
    public final List<Transfer> transfers = new ArrayList<>();
    public final List<Map<String, String>> kyc = new ArrayList<>();
    public final List<Map<String, String>> enquiries = new ArrayList<>();
    public final List<Map<String, String>> paymentFailures = new ArrayList<>();
    public final List<Map<String, String>> chats = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public final List<Bank> banks = new ArrayList<>();
    public final Map<String, String> paymentModes = new LinkedHashMap<>();
    public final List<Offer> offers = new ArrayList<>();
    public final List<Choice> choices = new ArrayList<>();
    public final List<News> news = new ArrayList<>();
    public final List<Notification> notifications = new ArrayList<>();
    public int retailerLevel = 3;
    private long nextId = 1000;

    /** Reads the seed: one record a line, fields split by '|', '#' starts a comment line. */
    public static State load(Path seed) throws IOException {
        State st = new State();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            st.add(f);
        }
        return st;
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "config":
                if (f[1].equals("retailerLevel")) retailerLevel = Integer.parseInt(f[2]);
                break;
            case "member": {
                Member m = new Member();
                m.id = f[1];
                m.code = f[2];
                m.firstName = f[3];
                m.lastName = f[4];
                m.firmName = f[5];
                m.mobile = f[6];
                m.password = f[7];
                m.smsPin = f[8];
                m.smsPinRequired = f[9].equals("1");
                m.level = Integer.parseInt(f[10]);
                m.parentId = f[11];
                m.walletCount = Integer.parseInt(f[12]);
                m.balance = money(f[13]);
                m.dmrBalance = money(f[14]);
                m.discount = money(f[15]);
                m.commission = money(f[16]);
                m.email = f[17];
                m.address = f[18];
                m.city = f[19];
                m.birthDate = f[20];
                m.dPattern = f[21];
                m.themeFlag = f[22].equals("1");
                members.put(m.id, m);
                break;
            }
            case "service": {
                Service s = new Service();
                s.id = f[1];
                s.name = f[2];
                s.smsCode = f[3];
                s.type = f[4];
                s.operatorId = f[5];
                s.mode = f[6];
                s.plansLink = f[7];
                s.ubServices = f[8];
                services.add(s);
                break;
            }
            case "bank": {
                Bank b = new Bank();
                b.id = f[1];
                b.ownerId = f[2];
                b.name = f[3];
                b.accountNo = f[4];
                banks.add(b);
                break;
            }
            case "paymode":
                paymentModes.put(f[1], f[2]);
                break;
            case "offer": {
                Offer o = new Offer();
                o.id = f[1];
                o.operatorCode = f[2];
                o.boxTypeId = f[3];
                o.connectionTypeId = f[4];
                o.name = f[5];
                o.amount = money(f[6]);
                o.discount = money(f[7]);
                offers.add(o);
                break;
            }
            case "box": case "conn": case "lang": {
                Choice c = new Choice();
                c.kind = f[0].toUpperCase();
                c.id = f[1];
                c.operatorCode = f[2];
                c.name = f[3];
                choices.add(c);
                break;
            }
            case "txn": {
                Transaction t = new Transaction();
                t.id = f[1];
                t.kind = f[2];
                t.memberId = f[3];
                t.date = date(f[4]);
                t.serviceId = f[5];
                t.customerId = f[6];
                t.billNo = f[7];
                t.customerName = f[8];
                t.customerMobile = f[9];
                t.amount = money(f[10]);
                t.status = f[11];
                t.customerEmail = "";
                transactions.add(t);
                break;
            }
            case "ledger": {
                LedgerRow r = new LedgerRow();
                r.memberId = f[1];
                r.wallet = Integer.parseInt(f[2]);
                r.date = date(f[3]);
                r.particulars = f[4];
                r.credit = money(f[5]);
                r.debit = money(f[6]);
                r.balance = money(f[7]);
                ledger.add(r);
                break;
            }
            case "voucher": {
                Voucher v = new Voucher();
                v.id = f[1];
                v.memberId = f[2];
                v.childId = f[3];
                v.refNo = f[4];
                v.amount = money(f[5]);
                v.date = date(f[6]);
                v.remarks = f[7];
                v.wallet = Integer.parseInt(f[8]);
                vouchers.add(v);
                break;
            }
            case "topup": {
                TopupRequest t = new TopupRequest();
                t.id = f[1];
                t.memberId = f[2];
                t.toId = f[3];
                t.payModeId = f[4];
                t.amount = money(f[5]);
                t.bankId = f[6];
                t.remarks = f[7];
                t.wallet = Integer.parseInt(f[8]);
                t.date = date(f[9]);
                t.status = f[10];
                t.reply = f[11];
                t.accountNo = "";
                t.proofName = "";
                t.proofType = "";
                topupRequests.add(t);
                break;
            }
            case "news": {
                News n = new News();
                n.date = date(f[1]);
                n.text = f[2];
                news.add(n);
                break;
            }
            case "notify": {
                Notification n = new Notification();
                n.memberId = f[1];
                n.date = date(f[2]);
                n.title = f[3];
                n.text = f[4];
                notifications.add(n);
                break;
            }
            default:
                throw new IllegalArgumentException("seed: unknown record " + Arrays.toString(f));
        }
    }

    // ---- look-ups ----

    public Member memberByMobile(String mobile) {
        for (Member m : members.values()) if (m.mobile.equals(mobile == null ? "" : mobile.trim())) return m;
        return null;
    }

    public Member member(String id) { return id == null ? null : members.get(id); }

    public List<Member> children(String parentId) {
        List<Member> list = new ArrayList<>();
        for (Member m : members.values()) if (parentId.equals(m.parentId)) list.add(m);
        return list;
    }

    /** The top of the tree: the member without a parent. */
    public Member admin() {
        for (Member m : members.values()) if (m.parentId.isEmpty()) return m;
        return null;
    }

    /** A service by its id or by its SMS code. */
    public Service service(String idOrCode) {
        for (Service s : services) if (s.id.equals(idOrCode) || s.smsCode.equalsIgnoreCase(idOrCode)) return s;
        return null;
    }

    public String newId(String prefix) { return prefix + (++nextId); }

    public static LocalDate today() { return LocalDate.now(); }

    // ---- money ----

    /**
     * Moves amount out of a wallet and writes the member's ledger row; refused when the wallet
     * holds less.
     */
    public void debit(Member m, int wallet, BigDecimal amount, String particulars) {
        BigDecimal now = m.balance(wallet);
        if (now.compareTo(amount) < 0) throw new Refused("Insufficient balance");
        setBalance(m, wallet, now.subtract(amount));
        ledgerRow(m, wallet, particulars, BigDecimal.ZERO.setScale(2), amount);
    }

    public void credit(Member m, int wallet, BigDecimal amount, String particulars) {
        setBalance(m, wallet, m.balance(wallet).add(amount));
        ledgerRow(m, wallet, particulars, amount, BigDecimal.ZERO.setScale(2));
    }

    private void setBalance(Member m, int wallet, BigDecimal value) {
        if (wallet == 2) m.dmrBalance = value;
        else m.balance = value;
    }

    private void ledgerRow(Member m, int wallet, String particulars, BigDecimal credit, BigDecimal debit) {
        LedgerRow r = new LedgerRow();
        r.memberId = m.id;
        r.wallet = wallet == 2 ? 2 : 1;
        r.date = today();
        r.particulars = particulars;
        r.credit = credit;
        r.debit = debit;
        r.balance = m.balance(wallet);
        ledger.add(r);
    }

    // ---- values ----

    /** A seed amount; "" is zero. */
    static BigDecimal money(String text) {
        return text.isEmpty() ? BigDecimal.ZERO.setScale(2) : new BigDecimal(text).setScale(2, RoundingMode.UNNECESSARY);
    }

    /** An amount sent by the app: positive, at most two decimals; refused otherwise. */
    public static BigDecimal amount(String text) {
        try {
            BigDecimal a = new BigDecimal(text == null ? "" : text.trim());
            if (a.signum() <= 0 || a.scale() > 2) throw new Refused("Please enter a correct amount");
            return a.setScale(2);
        } catch (NumberFormatException e) {
            throw new Refused("Please enter a correct amount");
        }
    }

    /** A d/M/yyyy date, trailing spaces allowed; refused otherwise. */
    public static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.trim(), DATE);
        } catch (RuntimeException e) {
            throw new Refused("Invalid date: " + text);
        }
    }

    public static String format(LocalDate d) { return d == null ? "" : d.format(DATE); }

    public static String format(BigDecimal a) { return a.setScale(2).toPlainString(); }

    /** A check a handler refuses with this message (STCODE "1"). */
    public static class Refused extends RuntimeException {
        public Refused(String message) { super(message); }
    }
}
