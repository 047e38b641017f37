/*
 * Runs MemberOutstandingTask for the member code RT9999, which the back end does not know, and
 * checks the failure branch. The listener is still called, with an empty list, while SessionStore
 * keeps a status other than "0" and the back end's "Member not found." message.
 */
package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvalia.BackendTest;
import com.norvalia.model.SessionStore;
import com.obsavel.AlertDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

/** A list task's failure branch that no screen test reaches. */
public class ReportTasksTest extends BackendTest {

    /**
     * The listener's list; null until the answer comes, which is the condition waitFor polls.
     */
    private ArrayList<?> rows;

    @Test
    public void memberOutstandingOfAnUnknownMemberFails() throws Exception {
        loginAs("9000000003", "Deepak@123");
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        new MemberOutstandingTask(activity, r -> rows = r, "RT9999", 1, "MEMBERID", "MEMBERCODE", "FIRMNAME",
                "REFILL", "RECEIVED", "DEBIT", "OUTSTANDING").execute("GetMemberOutstanding");
        waitFor(() -> rows != null);
        assertTrue(rows.isEmpty());
        assertNotEquals("0", SessionStore.getStatusCode());
        assertEquals("Member not found.", SessionStore.getResponseMessage());
    }
}
