/*
 * Each test logs in, then builds a fresh AlertDialogActivity and starts report tasks whose
 * listeners store their list in a field or an array cell. Null in those holders means not answered
 * yet, and waitFor polls until every expected holder is filled. The last test starts four requests
 * before waiting on any, so their replies can overlap, and each result must still match its own
 * request's filters and key names.
 */
package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.norvalia.BackendTest;
import com.norvalia.data.CompanyStatus;
import com.norvalia.data.OfflineReportItem;
import com.obsavel.AlertDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The array and single-row STMSG shapes, a row that lacks a requested key, and reports requested at once. */
public class ReportShapesTest extends BackendTest {

    /**
     * Set up fresh by login before every test and used as the context of every task.
     */
    private Activity activity;
    /**
     * The last offline report answer; null until the listener runs.
     */
    private ArrayList<OfflineReportItem> reports;

    @Before
    public void login() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
    }

    private void offlineReport(String from, String to, String serviceId, String status) {
        // Reset to null first, so waitFor waits for this call's answer and not one left by an
        // earlier call in the same test.
        reports = null;
        new OfflineReportTask(activity, r -> reports = r, from, to, serviceId, status).start("GetOfflineTransactionReport");
        waitFor(() -> reports != null);
    }

    @Test
    public void offlineReportParsesAnArrayOfRowsFilteredByDate() {
        // Empty service id and status leave only the date range as a filter: the month's three
        // rows all have dates ending in "/3/2025".
        offlineReport("1/3/2025", "31/3/2025", "", "");
        assertEquals(3, reports.size());
        for (OfflineReportItem row : reports) assertTrue(row.getTransactionDate().endsWith("/3/2025"));
    }

    @Test
    public void offlineReportTakesASingleRowObject() {
        // The FAILURE filter over the year matches one row, sent as a single object rather than an
        // array, which the task still hands over as a one-element list.
        offlineReport("1/1/2025", "31/12/2025 ", "", "FAILURE");
        assertEquals(1, reports.size());
        assertEquals("OFF503", reports.get(0).getTransactionId());
        assertEquals("FAILURE", reports.get(0).getStatusText());
    }

    @Test
    public void companyStatusRowMissingAKeyShowsAnErrorAndSkipsTheListener() {
        // An array cell gives the lambda a holder it can write to, since a local variable captured
        // by a lambda must stay effectively final.
        ArrayList<CompanyStatus>[] results = new ArrayList[1];
        // NOSUCHKEY is absent from the rows, so parsing fails: the task shows an AlertDialog and
        // never calls the listener. The wait is therefore on the dialog, and results[0] stays
        // null.
        new CompanyStatusRequest(activity, "9000000004", "Ravi@1234", r -> results[0] = r, "NAME", "CODE", "STATUS", "DATE", "NOSUCHKEY").start("GetCompanyStatus");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertNull(results[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void reportsRequestedAtOnceEachGetTheirOwnRowsParsedWithTheirOwnKeys() {
        ArrayList<OfflineReportItem>[] offline = new ArrayList[2];
        new OfflineReportTask(activity, r -> offline[0] = r, "1/3/2025", "31/3/2025", "", "").start("GetOfflineTransactionReport");
        new OfflineReportTask(activity, r -> offline[1] = r, "1/1/2025", "31/12/2025", "", "FAILURE").start("GetOfflineTransactionReport");
        ArrayList<CompanyStatus>[] status = new ArrayList[2];
        new CompanyStatusRequest(activity, "9000000004", "Ravi@1234", r -> status[0] = r, "NAME", "CODE", "STATUS", "DATE", "AMOUNT").start("GetCompanyStatus");
        // Swapping the NAME and CODE key names moves the same field to the other getter: "TR902"
        // comes out of getCode for the first request and out of getName for the second, which
        // shows each request parsed with its own keys.
        new CompanyStatusRequest(activity, "9000000004", "Ravi@1234", r -> status[1] = r, "CODE", "NAME", "STATUS", "DATE", "AMOUNT").start("GetCompanyStatus");
        waitFor(() -> offline[0] != null && offline[1] != null && status[0] != null && status[1] != null);
        assertEquals(3, offline[0].size());
        assertEquals(1, offline[1].size());
        assertEquals(3, status[0].size());
        assertEquals(3, status[1].size());
        assertEquals("TR902", status[0].get(0).getCode());
        assertEquals("TR902", status[1].get(0).getName());
    }
}
