/*
 * Exercises the settings list and the screens it opens after a real login: theme choice, password,
 * SMS PIN, mobile number and profile editing. Each test checks the message shown, the member data
 * the server's state holds, and, where relevant, the session values or the local database rows.
 * `rows` counts rows in a local table, either all of them or those where one column equals a
 * value. The theme test resets `AppConfig.currentTheme` at its end because that value outlives the
 * test.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.BackendTest;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.model.SessionStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends BackendTest {

    /** Logs in and opens the settings list from its HomePage entry. */
    private Activity settings(String mobile, String password) throws Exception {
        // Logs in, clicks the HomePage entry whose text contains the settings label, and opens the
        // screen it starts.
        Activity home = loginThroughApp(mobile, password);
        shadowOf((ListView) home.findViewById(R.id.home_menu)).clickFirstItemContainingText(home.getString(R.string.setting));
        return openNext(home);
    }

    /** Clicks the settings row with the given title and returns the screen it opens. */
    private static Activity open(Activity settings, int title) throws Exception {
        shadowOf((ListView) settings.findViewById(R.id.list_report)).clickFirstItemContainingText(settings.getString(title));
        return openNext(settings);
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int rows(String table, String where, String value) {
        AppDatabaseHelper db = new AppDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication());
        // A null column counts every row of the table. The cursor is closed before returning.
        Cursor c = where == null ? db.queryTable(table) : db.queryWhereEquals(table, where, value);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void settingsListShowsTheThemeEntryOnlyWithTheFlag() throws Exception {
        // This member sees five entries, including the theme row.
        ListView flagged = settings("9000000006", "Mohan@123").findViewById(R.id.list_report);
        assertEquals(5, flagged.getAdapter().getCount());
        assertTrue(shadowOf(flagged).findIndexOfItemContainingText("Theme") >= 0);

        ListView plain = settings("9000000004", "Ravi@1234").findViewById(R.id.list_report);
        // Member 9000000004 gets one entry fewer and no theme row.
        assertEquals(4, plain.getAdapter().getCount());
        assertEquals(-1, shadowOf(plain).findIndexOfItemContainingText("Theme"));
    }

    @Test
    public void themeIsChosenAndStoredInOneRow() throws Exception {
        Activity list = settings("9000000006", "Mohan@123");
        // Picks theme 2, then theme 1. Each pass waits for the fragment tagged "dialog" to appear
        // and to dismiss itself after the click.
        for (int pick : new int[]{2, 1}) {
            shadowOf((ListView) list.findViewById(R.id.list_report)).clickFirstItemContainingText(list.getString(R.string.changetheme));
            waitFor(() -> list.getFragmentManager().findFragmentByTag("dialog") != null);
            ThemeDialogFragment dialog = (ThemeDialogFragment) list.getFragmentManager().findFragmentByTag("dialog");
            waitFor(() -> dialog.themeList.getAdapter() != null);
            shadowOf(dialog.themeList).performItemClick(pick);
            waitFor(() -> list.getFragmentManager().findFragmentByTag("dialog") == null);
            assertEquals(dialog.themeNames[pick], AppConfig.themeName);
            // Each pick leaves exactly one row with the chosen name.
            assertEquals(1, rows(AppDatabaseHelper.themeInfoTable, "Themename", dialog.themeNames[pick]));
        }
        // The table holds one row in total after two picks, so a new choice replaces the stored
        // theme rather than adding to it.
        assertEquals(1, rows(AppDatabaseHelper.themeInfoTable, null, null));
        TypedValue primary = new TypedValue();
        // A freshly launched HomePage is built with the last pick, position 1, and its
        // colorPrimary must resolve to the red primary colour.
        launch(HomePage.class, null).getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(list.getResources().getColor(R.color.redPrimary), primary.data);
        AppConfig.currentTheme = null;  // the next test's screens read its own, empty ThemeInfo
    }

    @Test
    public void passwordIsChangedThenTheMemberIsLoggedOut() throws Exception {
        Activity screen = open(settings("9000000004", "Ravi@1234"), R.string.txt_changepwd);
        type(screen, R.id.oldpwd, "Ravi@1234");
        // A new password containing a space is refused with `pwd_errormsg`.
        type(screen, R.id.newpwd, "Ravi 5678");
        AlertDialog before = latest();  // the field's own warning
        click(screen, R.id.btn_pwd);
        assertEquals(screen.getString(R.string.pwd_errormsg), nextMessage(before));
        type(screen, R.id.newpwd, "Ravi@5678");
        before = latest();
        // With a valid new password the next refusal is the missing SMS PIN.
        click(screen, R.id.btn_pwd);
        assertEquals(screen.getString(R.string.plsentersmspin), nextMessage(before));
        type(screen, R.id.smspin, "4444");
        before = latest();
        click(screen, R.id.btn_pwd);
        assertTrue(nextMessage(before).contains("Password changed"));
        assertEquals("Ravi@5678", server.state().memberByMobile("9000000004").password);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the success message sends the member back to LoginEnquiryTab.
        assertTrue(openNext(screen) instanceof LoginEnquiryTab);
    }

    @Test
    public void oldPasswordTheBackEndNoLongerTakesIsRefused() throws Exception {
        Activity screen = open(settings("9000000004", "Ravi@1234"), R.string.txt_changepwd);
        // The server's password is changed before submitting, so the old password typed on the
        // screen no longer matches.
        server.state().memberByMobile("9000000004").password = "Changed@1";  // changed on another device
        type(screen, R.id.oldpwd, "Ravi@1234");
        type(screen, R.id.newpwd, "Ravi@5678");
        type(screen, R.id.smspin, "4444");
        click(screen, R.id.btn_pwd);
        assertTrue(nextMessage(null).contains("Invalid"));
        assertEquals("Changed@1", server.state().memberByMobile("9000000004").password);
        // The refusal leaves the server's password as it was and starts no other screen.
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void smsPinIsChangedAndAPinOfTheWrongLengthRefused() throws Exception {
        Activity screen = open(settings("9000000004", "Ravi@1234"), R.string.txt_changesmspin);
        type(screen, R.id.oldsmspin, "4444");
        type(screen, R.id.newsmspin, "12");
        // A two-digit new PIN is refused and the server keeps "4444".
        click(screen, R.id.btn_smspin);
        assertEquals(screen.getString(R.string.plsdigitsmspin), nextMessage(null));
        assertEquals("4444", server.state().memberByMobile("9000000004").smsPin);

        AlertDialog refused = latest();
        type(screen, R.id.newsmspin, "1234");
        click(screen, R.id.btn_smspin);
        assertTrue(nextMessage(refused).contains("SMS PIN changed"));
        assertEquals("1234", server.state().memberByMobile("9000000004").smsPin);
        // On success both the server and the session hold the new PIN.
        assertEquals("1234", SessionStore.getSmsPin());
    }

    @Test
    public void mobileNumberIsChangedAndTheSameNumberRefused() throws Exception {
        Activity screen = open(settings("9000000006", "Mohan@123"), R.string.changemobileno);
        SessionStore.setSmsPin("4826");  // changed on Change SMS PIN after the login
        type(screen, R.id.oldmobno, "9000000006");
        type(screen, R.id.newmobno, "9000000006");
        click(screen, R.id.btn_changemobno);
        assertTrue(nextMessage(null).contains("must not same"));
        // Refusing the unchanged number leaves the session PIN that was set after login untouched.
        assertEquals("4826", SessionStore.getSmsPin());

        AlertDialog refused = latest();
        type(screen, R.id.newmobno, "9000000066");
        click(screen, R.id.btn_changemobno);
        assertTrue(nextMessage(refused).contains("9000000066"));
        assertNotNull(server.state().memberByMobile("9000000066"));
        assertEquals("9000000066", SessionStore.getMobileNumber());
        // After the change the OTP status row is held under the new number only: one row for it
        // and none left for the old one.
        assertEquals(1, rows(AppDatabaseHelper.otpStatusTable, "MobileNumber", "9000000066"));
        assertEquals(0, rows(AppDatabaseHelper.otpStatusTable, "MobileNumber", "9000000006"));
    }

    @Test
    public void profileIsShownAndEdited() throws Exception {
        Activity profile = open(settings("9000000005", "Anita@123"), R.string.mydetails);
        assertEquals("AnitaDesai", text(profile, R.id.pro_name));
        assertEquals("Anita Communication", text(profile, R.id.pro_firm));

        click(profile, R.id.btn_myprofile);
        // The edit screen opens pre-filled, with the city shown.
        Activity edit = openNext(profile);
        assertEquals("Pune", text(edit, R.id.city));
        type(edit, R.id.firm, "Anita Telecom");
        type(edit, R.id.city, "Nashik");
        click(edit, R.id.btn_submit);
        assertTrue(nextMessage(null).contains("Profile updated"));
        assertEquals("Nashik", server.state().memberByMobile("9000000005").city);
        // Pressing OK on the success message opens the profile screen again, which must show the
        // edited firm and city.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Activity shown = openNext(edit);
        assertEquals("Anita Telecom", text(shown, R.id.pro_firm));
        assertEquals("Nashik", text(shown, R.id.pro_city));
    }
}
