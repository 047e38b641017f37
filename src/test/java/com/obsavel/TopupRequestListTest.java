/*
 * Checks that a member can answer a top-up request addressed to them from the list opened on
 * HomePage. Accepting as 9000000003 must mark TR902 ACCEPTED with the remarks as its reply and
 * raise 9000000004's balance to 6500.00. Rejecting as 9000000002 must mark TR920 REJECTED while
 * 9000000003's dmrBalance stays 20000.00. answerTheRequest drives the list, the request dialog and
 * the result dialog, and one test repeats the accept with the screen recreated while the dialog is
 * open.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.BackendTest;
import com.norvalia.tasks.TopupRequestListTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** The top-up requests addressed to the member, answered from their list. */
public class TopupRequestListTest extends BackendTest {

    /**
     * Looks the label up in HomePage.entryNames, clicks that row of home_menu with no view and the
     * position as row id, and returns the activity started next.
     */
    private static Activity homeEntry(Activity home, int name) throws Exception {
        int position = ((HomePage) home).entryNames.indexOf(home.getString(name));
        ((ListView) home.findViewById(R.id.home_menu)).performItemClick(null, position, position);
        return openNext(home);
    }

    private static ExpandableListView answerTheRequest(Activity home, int button, String remarks) throws Exception {
        return answerTheRequest(home, button, remarks, false);
    }

    /**
     * Opens the member's top-up requests from HomePage and answers the only one, after turning the
     * screen with its dialog open when asked; returns the list.
     */
    private static ExpandableListView answerTheRequest(Activity home, int button, String remarks, boolean turn) throws Exception {
        TopupRequestListTask.topupRequests.clear();  // one list per process: an earlier test's rows must not stand in
        Activity list = homeEntry(home, R.string.topuprequestlist);
        ExpandableListView requests = (ExpandableListView) list.findViewById(R.id.exp_list);
        // Waits until the list holds exactly one group, the single request this member has to
        // answer.
        waitFor(() -> requests.getExpandableListAdapter().getGroupCount() == 1);
        requests.expandGroup(0);
        // The child row of the expanded request is built through the adapter and clicked, which is
        // expected to show the dialog fragment tagged "topup_dialog".
        requests.getExpandableListAdapter().getChildView(0, 0, true, null, requests).performClick();
        // Runs the pending fragment transaction now; otherwise findFragmentByTag below would not
        // find the dialog yet.
        list.getFragmentManager().executePendingTransactions();
        // After recreation the dialog is looked up in the new activity's fragment manager, so the
        // fragment must survive the restart under its tag; the list returned is still the one from
        // before.
        if (turn) list = recreate(list);
        Dialog topup = ((DialogFragment) list.getFragmentManager().findFragmentByTag("topup_dialog")).getDialog();
        ((TextView) topup.findViewById(R.id.remarks)).setText(remarks);
        topup.findViewById(button).performClick();
        // The answer counts as done once a support AlertDialog with the result is the latest
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return requests;
    }

    private backend.State.TopupRequest request(String id) {
        // get() throws when no request in the server state has the id.
        return server.state().topupRequests.stream().filter(t -> t.id.equals(id)).findFirst().get();
    }

    @Test
    public void acceptedTopupRequestMovesTheMoneyAndLeavesTheRefreshedListEmpty() throws Exception {
        Activity home = loginThroughApp("9000000003", "Deepak@123");
        ExpandableListView requests = answerTheRequest(home, R.id.btnAccept, "Cash handed at counter");
        assertEquals("ACCEPTED", request("TR902").status);
        assertEquals("Cash handed at counter", request("TR902").reply);
        assertEquals(new BigDecimal("6500.00"), server.state().memberByMobile("9000000004").balance);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the result dialog reloads the list, which with nothing left shows "No Record
        // Found" and has no groups.
        assertEquals("No Record Found", nextMessage(null));
        assertEquals(0, requests.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void topupRequestIsAcceptedAfterTheScreenTurns() throws Exception {
        answerTheRequest(loginThroughApp("9000000003", "Deepak@123"), R.id.btnAccept, "Cash counted", true);
        assertEquals("ACCEPTED", request("TR902").status);
        assertEquals(new BigDecimal("6500.00"), server.state().memberByMobile("9000000004").balance);
    }

    @Test
    public void rejectedTopupRequestKeepsTheReplyAndMovesNoMoney() throws Exception {
        Activity home = loginThroughApp("9000000002", "Suresh@123");
        answerTheRequest(home, R.id.btnReject, "NEFT not received");
        assertEquals("REJECTED", request("TR920").status);
        assertEquals("NEFT not received", request("TR920").reply);
        // No money moves on a rejection, so 9000000003's DMR balance stays at 20000.00.
        assertEquals(new BigDecimal("20000.00"), server.state().memberByMobile("9000000003").dmrBalance);
    }
}
