/*
 * Lists notifications fetched from the server. After the crash-handler and action-bar setup,
 * onCreate starts a NotificationTask for GetNotificationsList, but only when the network is
 * available. The task's ListCallback turns the returned strings into a NewsAdapter and attaches it
 * to the list. Until that callback runs, or when the network is down, the list has no adapter and
 * shows nothing. Back closes an open drawer or returns to HomePage.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.norvalia.AppConfig;
import com.norvalia.callbacks.ListCallback;
import com.norvalia.tasks.NotificationTask;
import com.obsavel.adapter.NewsAdapter;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;

public class NotificationList extends BaseActivity {
    ListView notificationListView;

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent upIntent = new Intent(this, HomePage.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen reuses the reportlist layout, which is why the list is looked up by the
        // list_report id.
        setContentView(R.layout.reportlist);

        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(NotificationList.this));
        }

        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.notification_txt) + "</font>"));
        notificationListView = (ListView) findViewById(R.id.list_report);
        try {
            // With no network nothing is requested and no message is shown; the list simply stays
            // empty.
            if (isNetworkAvailable(NotificationList.this)) {
                NotificationTask ntt = new NotificationTask(NotificationList.this, new ListCallback() {
                    @Override
                    public void onResult(ArrayList<String> mNotificationList) {
                        // The adapter exists only once a result arrives, and each result replaces
                        // the list's previous adapter.
                        NewsAdapter rptAdapter = new NewsAdapter(NotificationList.this, R.layout.newsticker_list_item, mNotificationList);

                        notificationListView.setAdapter(rptAdapter);
                    }
                });
                // The string passed to start names the service call the task makes.
                ntt.start("GetNotificationsList");

            }
        } catch (Exception ex) {
            // Any exception while building or starting the task is printed and reported, and the
            // screen stays open with no data.
            ex.printStackTrace();
            com.crash.reporting.CrashReporter.logException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true lets the inflated menu be displayed.
        getMenuInflater().inflate(AppConfig.memberLevel >= AppConfig.retailerLevel ? R.menu.menu_rt : R.menu.menu_signout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All item ids report the event as consumed, including ones that match no case.
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;
            case R.id.action_signout:
                logout(this);
                break;
            default:
                break;
        }
        return true;
    }
}
