/*
 * Drives the app's entry screens under Robolectric against the backend server that BackendTest
 * provides, and checks both the screen that opens and the state the server records. Most tests
 * first log in through the app as member 9000000004 and then reach screens through the drawer. A
 * drawer pick travels as a local "drawer_menu" broadcast carrying the item's label. Several checks
 * read static fields of app classes (Enquiry.memberTypeText, HomePage.newsTextView,
 * NewsData.newsItems, SessionStore), so they depend on the screen opened just before having filled
 * them.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.norvalia.BackendTest;
import com.norvalia.HelperLib.SessionManage;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.NewsData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

/** The start of the app and the screens BaseActivity opens. */
public class StartScreensTest extends BackendTest {

    /**
     * Resolves the string resource to its text through the given screen, because the broadcast
     * carries the item's label rather than its id.
     */
    private static Activity drawer(Activity anyScreen, int item) throws Exception {
        return drawer(anyScreen, anyScreen.getString(item));
    }

    /** Picks the item in the drawer of a home page that is the only screen open. */
    private static Activity drawer(Activity anyScreen, String item) throws Exception {
        closeAll();
        // The pick is sent from this new HomePage, not from the caller's screen, so the result is
        // whatever that home page starts next.
        return drawerOf(launch(HomePage.class, null), item);
    }

    private static Activity drawerOf(Activity home, String item) throws Exception {
        // The label goes under the extra "menu_name", and the activity the home page starts next
        // is returned as the screen the item opened.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("drawer_menu").putExtra("menu_name", item));
        return openNext(home);
    }

    @Test
    public void enquiryIsSentWithTheChosenMemberType() throws Exception {
        // The member type comes from a list dialog: the third row (position 2) must show
        // "Retailer" and be sent as MEMBERTYPE "3", one more than its position.
        Activity login = launch(LoginEnquiryTab.class, null);
        click(login, R.id.btn_enquiry);
        Activity enquiry = openNext(login);
        click(enquiry, R.id.member_type);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialoglist);
        shadowOf(types).performItemClick(2);
        assertEquals("Retailer", Enquiry.memberTypeText.getText().toString());
        type(enquiry, R.id.fname, "Kiran");
        type(enquiry, R.id.mobile, "9811122233");
        type(enquiry, R.id.city, "Pune");
        click(enquiry, R.id.btn_submit);
        // The server's enquiry list is read only after the reply message has been taken, so by
        // then the submission has been answered.
        nextMessage(null);
        // Takes the last enquiry recorded, so entries already in the server state before this test
        // do not matter.
        Map<String, String> sent = server.state().enquiries.get(server.state().enquiries.size() - 1);
        assertEquals("3", sent.get("MEMBERTYPE"));
        assertEquals("9811122233", sent.get("ENQMOBILE"));
    }

    @Test
    public void logoutLeadsBackToLogin() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        Activity login = drawer(home, R.string.btn_logout);
        assertTrue(login instanceof LoginEnquiryTab);
        assertFalse(server.state().memberByMobile("9000000004").loggedIn);
        // Concatenating the four session values checks them all at once: the result is "" only
        // when each one is empty, and a null would show up as the text "null".
        assertEquals("", SessionStore.getMobileNumber() + SessionStore.getPassword() + SessionStore.getMemberId() + SessionStore.getSmsPin());
    }

    @Test
    public void drawerItemPassesOverAScreenWithoutDrawer() throws Exception {
        loginThroughApp("9000000004", "Ravi@1234");
        // The stack is built by hand so that HomePage sits above OSerRptInput, a screen without
        // the drawer; drawerOf is used because drawer would call closeAll and remove that screen
        // again.
        closeAll();
        launch(OSerRptInput.class, null);
        Activity home = launch(HomePage.class, null);
        assertTrue(drawerOf(home, home.getString(R.string.contactus)) instanceof ContactUs);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        assertTrue(drawer(home, R.string.home_page) instanceof HomePage);
        assertTrue(drawer(home, R.string.trnstatus) instanceof TransactionStatus);
        assertTrue(drawer(home, R.string.notification_txt) instanceof NotificationList);
        // The chat item's label comes from SessionStore at run time, not from a string resource,
        // so the String overload is used.
        Activity chat = drawer(home, SessionStore.getChatMenuName());
        // Going back from the chat is expected to start HomePage, read as the next started
        // activity; the contact screen below is checked the same way.
        chat.onBackPressed();
        assertTrue(openNext(chat) instanceof HomePage);
        Activity contact = drawer(home, R.string.contactus);
        assertTrue(((TextView) contact.findViewById(R.id.support_phone)).getText().toString().contains(BaseActivity.supportPhone));
        contact.onBackPressed();
        assertTrue(openNext(contact) instanceof HomePage);
        Activity miniStatement = drawer(home, R.string.ministatement);
        assertTrue(((ListView) miniStatement.findViewById(R.id.listLastRecharge)).getAdapter().getCount() > 0);
    }

    @Test
    public void transactionStatusByNumberOrByMobileButNotBothOrNeither() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        Activity status = drawer(home, R.string.trnstatus);
        click(status, R.id.btn_trnstatus);
        assertEquals(status.getString(R.string.plsenteranyone), nextMessage(null));
        type(status, R.id.trnno, "OFF501");
        type(status, R.id.trn_custMob, "9823011111");
        click(status, R.id.btn_trnstatus);
        assertEquals(status.getString(R.string.plsenterone), nextMessage(null));
        assertNull(shadowOf(status).peekNextStartedActivity());

        // Clearing the mobile leaves only the number OFF501, which must give one row.
        type(status, R.id.trn_custMob, "");
        click(status, R.id.btn_trnstatus);
        ListView rows = (ListView) openNext(status).findViewById(R.id.listTrnReport);
        assertEquals(1, rows.getAdapter().getCount());

        // A fresh TransactionStatus is built so the number typed above is absent and the mobile is
        // searched alone.
        Activity again = Robolectric.buildActivity(TransactionStatus.class).setup().get();
        type(again, R.id.trn_custMob, "9823022222");
        click(again, R.id.btn_trnstatus);
        rows = (ListView) openNext(again).findViewById(R.id.listTrnReport);
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void notificationsAreListed() throws Exception {
        Activity notifications = drawer(loginThroughApp("9000000004", "Ravi@1234"), R.string.notification_txt);
        ListView list = (ListView) notifications.findViewById(R.id.list_report);
        // The adapter is set some time after the screen opens, so the test waits for it before
        // counting.
        waitFor(() -> list.getAdapter() != null);
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void newsTickerIsFilledOnHomeAndTheNewsEntryListsTheNews() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        // Waits for both the ticker text and for NewsData.newsItems to hold three items, matching
        // the three rows the news screen must list below.
        waitFor(() -> HomePage.newsTextView.getText().length() > 0 && NewsData.newsItems.size() == 3);
        assertTrue(HomePage.newsTextView.getText().toString().contains(server.state().news.get(0).text));
        // The news entry is found by its label in HomePage.entryNames and clicked with no view,
        // passing the position also as the row id.
        int position = ((HomePage) home).entryNames.indexOf(home.getString(R.string.news));
        ((ListView) home.findViewById(R.id.home_menu)).performItemClick(null, position, position);
        ListView news = (ListView) openNext(home).findViewById(R.id.list_report);
        assertEquals(3, news.getAdapter().getCount());
        assertTrue(news.getAdapter().getItem(0).toString().contains("Server maintenance"));
    }

    @Test
    public void chatMessageIsSentAndKept() throws Exception {
        Activity chat = drawer(loginThroughApp("9000000004", "Ravi@1234"), SessionStore.getChatMenuName());
        type(chat, R.id.chat_message, "Recharge pending since morning");
        click(chat, R.id.btn_send);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        // The reply must mention "received", and the list must then hold just this one message.
        assertTrue(nextMessage(null).contains("received"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Recharge pending since morning", server.state().chats.get(server.state().chats.size() - 1).get("MESSAGE"));
        // A newly built Chat_main_Activity must still list the message, so it is kept beyond the
        // activity that sent it.
        Activity reopened = Robolectric.buildActivity(Chat_main_Activity.class).setup().get();
        assertEquals(1, ((ListView) reopened.findViewById(R.id.chat_list)).getAdapter().getCount());
    }

    @Test
    public void deviceTokenIsSentOnceAfterLoginAndAgainWhenTheNetworkComesBack() throws Exception {
        // A one-element array serves as a counter the handler lambda can change, since captured
        // locals must be effectively final.
        int[] registrations = {0};
        // Replaces the RegisterDevice handler so each registration is counted and its DEVID is
        // stored on the calling member.
        server.handle("RegisterDevice", (me, r) -> {
            registrations[0]++;
            me.deviceId = r.get("DEVID");
            return BackendServer.Reply.ok("Device registered");
        });
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        SessionManage tokens = new SessionManage(home);
        waitFor(tokens::isTokenSent);
        assertEquals(tokens.getToken(), server.state().memberByMobile("9000000004").deviceId);
        // Logging in must register the device exactly once.
        assertEquals(1, registrations[0]);

        // Clearing the sent flag, then delivering a connectivity intent whose
        // EXTRA_NO_CONNECTIVITY is false, must make NetworkStateReceiver send the token again and
        // bring the count to 2.
        tokens.setTokenSent(false);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // The receiver is called directly with the application context rather than through a
        // system broadcast.
        new NetworkStateReceiver().onReceive(RuntimeEnvironment.getApplication(), connected);
        waitFor(tokens::isTokenSent);
        assertEquals(2, registrations[0]);
    }

    @Test
    public void openFileStartsAViewerForItsType() throws Exception {
        Activity home = loginThroughApp("9000000004", "Ravi@1234");
        ((BaseActivity) home).openFile(new File(home.getFilesDir(), "proof.pdf"), home);
        // Nothing is written at this path; the viewer's type is expected to follow from the ".pdf"
        // extension.
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
    }
}
