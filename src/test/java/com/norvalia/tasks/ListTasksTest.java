/*
 * Runs each list-fetching task against the test back end after logging in as a given member, and
 * collects every listener call into a local list that waitFor polls until the expected number of
 * answers has come. Most assertions read shared state that the tasks write, not the listener
 * argument: static result lists on the task classes, BasePage's payment mode map, the app database
 * and SessionStore's status and message. Tests that run a task twice check how the second answer
 * replaces what the first one left in that shared state.
 */
package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.norvalia.BackendTest;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.model.SessionStore;
import com.norvalia.model.TopupRequestItem;
import com.norvalia.model.VoucherReportModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The list tasks against the back end stand-in. */
public class ListTasksTest extends BackendTest {

    /**
     * Builds a set-up AlertDialogActivity through Robolectric so each task gets a live activity as
     * its context.
     */
    private Activity context() {
        return Robolectric.buildActivity(com.obsavel.AlertDialogActivity.class).setup().get();
    }

    @Test
    public void paymentModesTaskFillsTheMapAndStoresTheModes() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        Activity activity = context();
        List<ArrayList<String>> got = new ArrayList<>();
        // got::add records one entry per listener call, so the waitFor checks below count answers
        // rather than inspect them.
        new PaymentModesTask(activity, got::add, "ID", "NAME", true).sendRequest("GetPaymentMode");
        waitFor(() -> !got.isEmpty());
        // One answer fills three places: the listener gets six modes, BasePage.paymentModeMap maps
        // "NEFT/RTGS" to 3, and the same six rows land in the payment mode table.
        assertEquals(6, got.get(0).size());
        assertEquals(Integer.valueOf(3), BasePage.paymentModeMap.get("NEFT/RTGS"));
        assertEquals(6, new AppDatabaseHelper(activity).queryTable(AppDatabaseHelper.paymentModeTable).getCount());
    }

    @Test
    public void voucherReportTaskParsesRowsAndKeepsTheFailureMessage() throws Exception {
        loginAs("9000000003", "Deepak@123");
        List<ArrayList<VoucherReportModel>> got = new ArrayList<>();
        // With an empty member code, the range returns two vouchers, which are read back from the
        // static voucherReports rather than from the listener argument.
        new VoucherReportTask(context(), "1/4/2025", "30/4/2025", got::add, "", 1, "VOUCHERNO", "MEMBERCODE",
                "FIRMNAME", "VOUCHERDATE", "REFNO", "AMOUNT", "REMARKS").sendRequest("GetVoucherReport");
        waitFor(() -> !got.isEmpty());
        assertEquals(2, VoucherReportTask.voucherReports.size());
        VoucherReportModel first = VoucherReportTask.voucherReports.get(0);
        assertEquals("V501", first.getVoucherNo());
        assertEquals("Anita Communication", first.getFirmName());
        assertEquals("1000.00", first.getAmount());

        // Member code RT3003 gets a failure reply, yet the listener is still called, with an empty
        // list, while the status "1" and the back end's message stay in SessionStore.
        new VoucherReportTask(context(), "1/4/2025", "30/4/2025", got::add, "RT3003", 1, "VOUCHERNO", "MEMBERCODE",
                "FIRMNAME", "VOUCHERDATE", "REFNO", "AMOUNT", "REMARKS").sendRequest("GetVoucherReport");
        // got already holds the first answer, so the wait is for the second one specifically.
        waitFor(() -> got.size() == 2);
        assertEquals("1", SessionStore.getStatusCode());
        assertEquals("No Record Found", SessionStore.getResponseMessage());
        assertTrue(got.get(1).isEmpty());
    }

    @Test
    public void getOfferListTaskTakesASingleOfferOnlyOnSuccess() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        List<Object> got = new ArrayList<>();
        // With both trailing arguments "1" the reply holds one offer, stored after a leading
        // "Select" entry, so offers has two items and the real offer sits at index 1.
        new GetOfferListTask(context(), got::add, "TPNEW", "1", "1").execute("DA_GetOfferList");
        waitFor(() -> got.size() == 1);
        assertEquals(2, GetOfferListTask.offers.size());
        assertEquals("Select", GetOfferListTask.offers.get(0).getOfferName());
        assertEquals("11", GetOfferListTask.offers.get(1).getOfferId());
        assertEquals("50.00", GetOfferListTask.offers.get(1).getDiscount());

        // With "2" the reply fails with "No Offer Found" and offers shrinks to one entry, so the
        // offer from the earlier call is not kept.
        new GetOfferListTask(context(), got::add, "TPNEW", "2", "2").execute("DA_GetOfferList");
        waitFor(() -> got.size() == 2);
        assertEquals("1", SessionStore.getStatusCode());
        assertEquals("No Offer Found", SessionStore.getResponseMessage());
        assertEquals(1, GetOfferListTask.offers.size());
    }

    @Test
    public void getBclListTaskSplitsTheChoicesByKind() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        List<Object> got = new ArrayList<>();
        // One reply fills three static lists, each indexed from zero: the second box type is "HD
        // Box", and the third language has id "3".
        new GetBclListTask(context(), got::add, "TPNEW").execute("DA_GetBCLList");
        waitFor(() -> !got.isEmpty());
        assertEquals(2, GetBclListTask.boxTypes.size());
        assertEquals("HD Box", GetBclListTask.boxTypes.get(1).getBoxName());
        assertEquals(2, GetBclListTask.connectionTypes.size());
        assertEquals("Tamil", GetBclListTask.languages.get(2).getLanguageName());
        assertEquals("3", GetBclListTask.languages.get(2).getLanguageId());
    }

    @Test
    public void topupRequestListTaskRefillsTheSameList() throws Exception {
        loginAs("9000000003", "Deepak@123");
        // Keeps a reference to the static list before any call, so that later checks can prove the
        // task refills this same object rather than assigning a new one.
        ArrayList<TopupRequestItem> list = TopupRequestListTask.topupRequests;
        List<String> got = new ArrayList<>();
        new TopupRequestListTask(context(), got::add).execute("GetTopupRequestList");
        waitFor(() -> got.size() == 1);
        assertEquals(1, list.size());
        TopupRequestItem item = list.get(0);
        assertEquals("TR902", item.getOrderId());
        assertEquals("Ravi Mobile Point", item.getFirmName());
        assertEquals("1500.00", item.getAmount());
        assertEquals("State Bank of India", item.getBankName());

        // A member with no topup requests gets status "1" from the listener, while the static
        // field still refers to the held list, now emptied of the earlier TR902 row.
        loginAs("9000000004", "Ravi@1234");
        new TopupRequestListTask(context(), got::add).execute("GetTopupRequestList");
        waitFor(() -> got.size() == 2);
        assertEquals("1", got.get(1));
        assertSame(list, TopupRequestListTask.topupRequests);
        assertTrue(list.isEmpty());
    }
}
