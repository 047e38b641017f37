/*
 * Checks AppDatabaseHelper against Robolectric's application context. It covers member search by
 * mobile digits, member code or name, a null result for a table that does not exist, and that
 * inserting a group or pattern row with null fields throws without leaving a transaction open.
 */
package com.norvalia.HelperLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;

import com.norvalia.model.GroupPatternModel;
import com.norvalia.model.MemberModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseHelperTest {

    /**
     * Returns the first match's MemberCode and the match count as "code/count", or "none" when the
     * cursor is empty, and closes the cursor in both cases.
     */
    private String firstMatch(AppDatabaseHelper db, String query) {
        Cursor c = db.searchMembers(query, AppDatabaseHelper.childUserInfoTable);
        String code = c.moveToFirst() ? c.getString(c.getColumnIndex("MemberCode")) + "/" + c.getCount() : "none";
        c.close();
        return code;
    }

    @Test
    public void searchMatchesMobileDigitsMemberCodeOrFirmName() {
        AppDatabaseHelper db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertMembers(AppDatabaseHelper.childUserInfoTable, new ArrayList<>(Arrays.asList(
                new MemberModel("4", "RT3001", "Ravi", "Ravi Mobile Point", "9000000004", "2", "5000.00", "0.00"),
                new MemberModel("5", "RT3002", "Anita", "Anita Communication", "9000000005", "2", "2500.00", "0.00"),
                new MemberModel("6", "AB123", "Mohan", "900 Stores", "8000000006", "2", "0.00", "0.00"))));

        // The digits 90000 occur in the mobiles of RT3001 and RT3002 but not in 8000000006 or in
        // the firm 900 Stores, so two rows match and RT3001 comes first.
        assertEquals("RT3001/2", firstMatch(db, "90000"));
        assertEquals("RT3002/1", firstMatch(db, "RT3002"));
        assertEquals("AB123/1", firstMatch(db, "AB1"));
        // Anita is both the member name and the start of the firm name of RT3002, and appears in
        // no other row, so there is one match.
        assertEquals("RT3002/1", firstMatch(db, "Anita"));
        // Zed is in no field of any row, so the cursor is empty.
        assertEquals("none", firstMatch(db, "Zed"));
    }

    @Test
    public void searchInAMissingTableGivesNull() {
        AppDatabaseHelper db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        assertNull(db.searchMembers("Ravi", "NoSuchTable"));
    }

    @Test
    public void aGroupOrPatternWithoutAnIdFailsWithoutLeavingItsTransactionOpen() {
        AppDatabaseHelper db = new AppDatabaseHelper(RuntimeEnvironment.getApplication());
        // The one row has null first and third fields.
        ArrayList<GroupPatternModel> rows = new ArrayList<>(Arrays.asList(new GroupPatternModel(null, "G", null, "P")));
        assertThrows(IllegalArgumentException.class, () -> db.insertGroupList(AppDatabaseHelper.groupListTable, "9000000004", rows));
        // inTransaction being false right after the throw shows the helper ended its transaction
        // on the failure path before the next insert is tried.
        assertFalse(db.getWritableDatabase().inTransaction());
        assertThrows(IllegalArgumentException.class, () -> db.insertPatternList(AppDatabaseHelper.patternListTable, "9000000004", rows));
        assertFalse(db.getWritableDatabase().inTransaction());
    }
}
