/*
 * Shows the news list. On creation it installs the crash handler if needed, styles the action bar
 * with a white title, and binds a NewsAdapter to the static NewsData.newsItems list. Back closes
 * an open drawer first and otherwise returns to HomePage. The two menu actions call inherited
 * BaseActivity methods.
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
import com.norvalia.tasks.NewsData;
import com.obsavel.adapter.NewsAdapter;
import com.obsavel.util.CrashHandler;

public class NewsTickerActivity extends BaseActivity {
    ListView reportListView;

    @Override
    public void onBackPressed() {
        // drawerLayout is checked for null before asking whether the start-side drawer is open, so
        // a screen without a drawer goes straight to the else branch.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent upIntent = new Intent(this, HomePage.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomePage in the task forward and removes
            // the activities above it, instead of stacking a new copy.
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reportlist);

        // The handler is installed only when the current default is not already a CrashHandler, so
        // recreating this screen does not replace the one already in place.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(NewsTickerActivity.this));
        }

        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.news) + "</font>"));

        reportListView = (ListView) findViewById(R.id.list_report);

        // The adapter is handed the shared static list, so the rows show whatever
        // NewsData.newsItems holds when the screen is created.
        NewsAdapter rptAdapter = new NewsAdapter(NewsTickerActivity.this, R.layout.newsticker_list_item, NewsData.newsItems);

        reportListView.setAdapter(rptAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Users at or above AppConfig.retailerLevel get menu_rt, and everyone else gets menu_signout.
        getMenuInflater().inflate(AppConfig.memberLevel >= AppConfig.retailerLevel ? R.menu.menu_rt : R.menu.menu_signout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item id, matched or not, returns true as consumed, and super is never called.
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
