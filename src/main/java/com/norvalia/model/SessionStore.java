/*
 * Keeps the logged-in member's details and the last reply status in static fields, backed by a
 * private SharedPreferences file. setSession fills the fields from the login JSON through apply,
 * then saves the raw JSON and the password. After a process restart, loadSession replays that
 * saved JSON through apply. setProfile and setMobileNumber update both memory and the saved copy,
 * and clearSession empties both. Fields start as empty strings, and apply keeps the fields it sets
 * non-null because optString gives an empty string for a missing key.
 */
package com.norvalia.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvalia.AppController;

import org.json.JSONObject;

/**
 * The logged-in member's session and the status of the last server reply. Everything is static:
 * the login fills it with setSession, which also keeps the login reply so that loadSession can
 * restore it.
 */
public class SessionStore {

    /**
     * File name of the preferences store; clearSession wipes everything in it, the saved mobile
     * number included.
     */
    private static final String PREFS = "session";
    /**
     * Key of the raw login JSON; the password and mobile number are saved under the literal keys
     * "password" and "mobile".
     */
    private static final String LOGIN_KEY = "login";

    /**
     * Status of the last server reply; apply and clearSession leave it and responseMessage
     * untouched.
     */
    private static String statusCode = "";
    private static String responseMessage = "";
    private static String mobileNumber = "";
    private static String password = "";
    /**
     * Filled from SMSPIN by apply. setSmsPin changes only memory, so a fresh process gets the
     * login's value back through loadSession.
     */
    private static String smsPin = "";
    private static boolean smsPinEnabled;
    private static String memberId = "";
    private static String memberCode = "";
    private static String firstName = "";
    private static String lastName = "";
    private static String firmName = "";
    private static String birthDate = "";
    private static String email = "";
    private static String address = "";
    private static String city = "";
    /**
     * Kept as "regular|DMR" and built by apply: BALANCE 150.00 and DMRBAL 20.00 give
     * "150.00|20.00", and a reply with neither gives "|".
     */
    private static String balance = "";
    private static String discount = "";
    private static String commission = "";
    private static String dPattern = "";
    private static String parentName = "";
    private static String memberLevel = "";
    private static String retailerLevel = "";
    /**
     * Defaults to 1, and apply also falls back to 1 when WALLETCOUNT is missing or not a number.
     */
    private static int walletCount = 1;
    private static String themeChangeFlag = "";
    private static String chatMenuName = "";
    private static String selectedMember = "";

    /** Fills the session from the login reply's STMSG object and keeps it for loadSession. */
    public static void setSession(JSONObject login, String loginPassword) {
        // Set apart from apply, which never touches the password.
        password = loginPassword;
        apply(login);
        // Saves the whole reply rather than single fields, so loadSession and setProfile can
        // rebuild state from it; the mobile number comes from MOBILENO in this reply.
        prefs().edit().putString(LOGIN_KEY, login.toString()).putString("password", loginPassword).apply();
    }

    /**
     * Restores what the login saved when memory has lost it; a session still in memory, with what
     * it learnt after login (PIN, balance, discount), is kept. The number and password stay as
     * last changed.
     */
    public static void loadSession() {
        String saved = prefs().getString(LOGIN_KEY, null);
        // Leaves everything as it is when nothing was saved or memberId is already set, so a live
        // session keeps the PIN, balance and discount it has in memory.
        if (saved == null || !memberId.isEmpty()) return;
        try {
            apply(new JSONObject(saved));
            // Read after apply has set mobileNumber from MOBILENO, so a number saved by
            // setMobileNumber overrides the login's. The current values serve as defaults when a
            // key is absent.
            password = prefs().getString("password", password);
            mobileNumber = prefs().getString("mobile", mobileNumber);
        } catch (Exception e) {
            // Unreadable saved JSON throws before apply runs, so the fields stay as they were and
            // the error is only reported.
            com.crash.reporting.CrashReporter.logException(e);
        }
    }

    /** The profile as EditProfile saved it; also written into the kept login reply for loadSession. */
    public static void setProfile(String fname, String lname, String firm, String bdate, String mail, String addr, String town) {
        firstName = fname;
        lastName = lname;
        firmName = firm;
        birthDate = bdate;
        email = mail;
        address = addr;
        city = town;
        String saved = prefs().getString(LOGIN_KEY, null);
        // Without a saved login only memory changes, and a later loadSession has nothing to
        // restore.
        if (saved == null) return;
        try {
            // Writes the same keys that apply reads, so a later loadSession restores the edited
            // profile instead of the login's.
            JSONObject login = new JSONObject(saved).put("FNAME", fname).put("LNAME", lname).put("FIRMNAME", firm)
                    .put("BDATE", bdate).put("EMAIL", mail).put("ADDRESS", addr).put("CITY", town);
            prefs().edit().putString(LOGIN_KEY, login.toString()).apply();
        } catch (Exception e) {
            com.crash.reporting.CrashReporter.logException(e);
        }
    }

    /** Forgets the member: the saved login and what memory holds of it. */
    public static void clearSession() {
        // Replaying an empty object resets every field apply sets: strings become "", walletCount
        // becomes 1, smsPinEnabled becomes false and balance becomes "|".
        apply(new JSONObject());
        password = "";
        selectedMember = "";
        // clear() removes the saved login, the password and the mobile number in one commit.
        prefs().edit().clear().apply();
    }

    /**
     * Maps the login reply's keys onto fields, turning a missing key into an empty string. It
     * leaves password, statusCode, responseMessage and selectedMember alone.
     */
    private static void apply(JSONObject s) {
        memberId = s.optString("MEMBERID");
        memberCode = s.optString("MEMBERCODE");
        firstName = s.optString("FNAME");
        lastName = s.optString("LNAME");
        firmName = s.optString("FIRMNAME");
        mobileNumber = s.optString("MOBILENO");
        email = s.optString("EMAIL");
        address = s.optString("ADDRESS");
        city = s.optString("CITY");
        birthDate = s.optString("BDATE");
        balance = s.optString("BALANCE") + "|" + s.optString("DMRBAL");
        discount = s.optString("DISCOUNT");
        commission = s.optString("COMMISSION");
        dPattern = s.optString("DPATTERN");
        parentName = s.optString("PARENTNAME");
        memberLevel = s.optString("MEMBERLEVEL");
        retailerLevel = s.optString("RETAILERLEVEL");
        walletCount = s.optInt("WALLETCOUNT", 1);
        smsPin = s.optString("SMSPIN");
        // Only the exact string "1" turns the PIN requirement on; "0", "true" or a missing key
        // leave it off.
        smsPinEnabled = "1".equals(s.optString("SMSPINREQ"));
        themeChangeFlag = s.optString("THEMEFLAG");
        chatMenuName = s.optString("CHATMENU");
    }

    /**
     * Every read or write of the saved copy goes through here, so AppController's instance must
     * already exist.
     */
    private static SharedPreferences prefs() {
        return AppController.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getStatusCode() { return statusCode; }
    public static void setStatusCode(String value) { statusCode = value; }
    public static String getResponseMessage() { return responseMessage; }
    public static void setResponseMessage(String value) { responseMessage = value; }

    public static String getMobileNumber() { return mobileNumber; }
    /**
     * Also saves the number under "mobile", so loadSession prefers it over MOBILENO in the saved
     * login.
     */
    public static void setMobileNumber(String value) {
        mobileNumber = value;
        prefs().edit().putString("mobile", value).apply();
    }
    public static String getPassword() { return password; }
    public static String getSmsPin() { return smsPin; }
    public static void setSmsPin(String value) { smsPin = value; }
    public static boolean isSmsPinEnabled() { return smsPinEnabled; }

    public static String getMemberId() { return memberId; }
    public static String getMemberCode() { return memberCode; }
    public static String getFirstName() { return firstName; }
    public static String getLastName() { return lastName; }
    public static String getFirmName() { return firmName; }
    public static String getBirthDate() { return birthDate; }
    public static String getEmail() { return email; }
    public static String getAddress() { return address; }
    public static String getCity() { return city; }
    /** Regular and DMR wallet balance separated by '|'. */
    public static String getBalance() { return balance; }
    /**
     * Expects the same "regular|DMR" form. It changes only memory, so a fresh process gets the
     * saved login's balance back.
     */
    public static void setBalance(String value) { balance = value; }
    public static String getDiscount() { return discount; }
    /**
     * Memory only, like setBalance; loadSession in a fresh process brings back the login's
     * DISCOUNT.
     */
    public static void setDiscount(String value) { discount = value; }
    public static String getCommission() { return commission; }
    public static String getDPattern() { return dPattern; }
    public static String getParentName() { return parentName; }
    public static String getMemberLevel() { return memberLevel; }
    public static String getRetailerLevel() { return retailerLevel; }
    public static int getWalletCount() { return walletCount; }
    public static String getThemeChangeFlag() { return themeChangeFlag; }
    public static String getChatMenuName() { return chatMenuName; }
    public static void setSelectedMember(String value) { selectedMember = value; }
}
