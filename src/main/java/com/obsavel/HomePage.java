/*
 * Builds the home screen: a scrolling news line, the wallet balance, a list of feature entries and
 * the navigation drawer. Feature entries are kept as two parallel lists, filled in order by
 * addEntry: names shown by the adapter, and intents started on click. The balance is redrawn on
 * every resume and whenever refreshBalance is called through BalanceRefreshListener. Back closes
 * an open drawer before leaving.
 */
package com.obsavel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.listener.BalanceRefreshListener;
import com.norvalia.model.SessionStore;

import java.util.ArrayList;

/**
 * The home menu: the news ticker, the balance, an entry for each screen that nothing else opens,
 * and a drawer whose items are broadcast as "drawer_menu" for BaseActivity to handle.
 */
public class HomePage extends BaseActivity implements BalanceRefreshListener {

    public static TextView newsTextView;
    TextView balanceView;
    final ArrayList<String> entryNames = new ArrayList<>();
    final ArrayList<Intent> entryIntents = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage);
        setTitle(R.string.home_page);
        // drawerLayout is not declared here; it is assigned so that onBackPressed can check
        // whether the drawer is open.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        newsTextView = (TextView) findViewById(R.id.news_text);
        // A marquee TextView only scrolls while it is selected, so the news line would stay still
        // without this.
        newsTextView.setSelected(true);
        balanceView = (TextView) findViewById(R.id.txt_bal);

        final String[] drawerItems = {getString(R.string.home_page), getString(R.string.trnstatus), getString(R.string.ministatement),
                getString(R.string.notification_txt), getString(R.string.contactus), SessionStore.getChatMenuName(), getString(R.string.btn_logout)};
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, drawerItems));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent menu = new Intent("drawer_menu");
                // The broadcast carries the item's label, not its position, so the receiver must
                // match on the same strings. That includes the chat entry, whose label comes from
                // the session.
                menu.putExtra("menu_name", drawerItems[position]);
                LocalBroadcastManager.getInstance(HomePage.this).sendBroadcast(menu);
            }
        });

        ListView menuList = (ListView) findViewById(R.id.home_menu);
        // The adapter holds entryNames itself, so the entries added further down are the ones it
        // shows.
        menuList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entryNames));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The redeem entry is a dialog fragment, not an activity. Its intent only marks
                // the row, and a click on that row shows the dialog instead of starting anything.
                if (RedeemDiscountDialog.class.getName().equals(entryIntents.get(position).getComponent().getClassName())) {
                    new RedeemDiscountDialog().show(getFragmentManager(), "redeem_discount");
                } else {
                    startActivity(entryIntents.get(position));
                }
            }
        });
        addEntry(R.string.setting, settingList.class);
        addEntry(R.string.txt_topup, TopupTransfer.class);
        addEntry(R.string.txt_mdebit, memberdebit.class);
        addEntry(R.string.txt_voucher, VoucherEntry.class);
        // addEntry returns the intent it stored, so extras put on it here travel with that entry's
        // click.
        addEntry(R.string.txt_vouchersummary, VoucherReportsInput.class).putExtra("activity_name", "Homepage");
        addEntry(R.string.txt_redeemdiscount, RedeemDiscountDialog.class);
        addEntry(R.string.topuprequestlist, TopupRequestList.class);
        addEntry(R.string.news, NewsTickerActivity.class);
        addEntry(R.string.txt_reports, ReportList.class);
        addEntry(R.string.topuprequest, TopupRequest.class);
        addEntry(R.string.offlineservices, OfflineServicesOption.class);
        addEntry(R.string.dth_activation, DTHActivation_connection.class);
        addEntry(R.string.kyc_upload, KYCUpload.class);
        loadNewsList(this);
    }

    Intent addEntry(int name, Class<?> screen) {
        // Names and intents are appended together, which keeps each entry at the same index in
        // both lists.
        entryNames.add(getString(name));
        entryIntents.add(new Intent(this, screen));
        return entryIntents.get(entryIntents.size() - 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showBalance();
    }

    void showBalance() {
        // The balance string holds one amount per wallet, separated by "|", and the -1 limit keeps
        // empty parts. With "150.00|20.00" and a wallet count of 2, the text is the balance label
        // and 150.00, then three spaces, then the second label and 20.00. With no "|", only the
        // first amount is shown.
        String[] wallets = SessionStore.getBalance().split("\\|", -1);
        String text = getString(R.string.balance) + " " + wallets[0];
        if (SessionStore.getWalletCount() == 2 && wallets.length > 1) {
            text += "   " + getString(R.string.dmr_bal) + " " + wallets[1];
        }
        balanceView.setText(text);
    }

    @Override
    public void refreshBalance() {
        showBalance();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
}
