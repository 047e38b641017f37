package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.adapter.OptionListAdapter;
import com.obsavel.util.CrashHandler;
import com.obsavel.model.ReportItem;

/**
 * Lists the offline bill categories and opens OServicesInput with the service id of the chosen
 * one.
 */
public class OfflineServicesOption extends BaseActivity
{
    ListView reportList;
    ReportItem[] options;
    String gasLabel, electricityLabel, internetLabel;

    @Override
    public void onBackPressed()
    {
        // When this drawer call returns true for the start edge, the back press is used up here.
        if((drawerLayout != null) && (drawerLayout.isDrawerOpen(Gravity.START))) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // Back goes to HomePage with CLEAR_TOP, and this screen then finishes.
        Intent ab = new Intent(OfflineServicesOption.this, HomePage.class);
        ab.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(ab);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportlist);

        // The crash handler is installed only when the current default is not already one.
        // Re-creating this screen therefore keeps the existing handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(OfflineServicesOption.this));
        }

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        assert actionBar != null;

        //Set the background drawable for actionBar.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));

        String strTitle = getResources().getString(R.string.offlineservices);
        Spanned sTitle = Html.fromHtml("<font color='#FFFFFF'>" + strTitle + "</font>");
        actionBar.setTitle(sTitle);

        //Get the report labels from the string resources
        gasLabel = getResources().getString(R.string.gas);
        electricityLabel = getResources().getString(R.string.electricity);
        internetLabel = getResources().getString(R.string.internet);

        //Create the objects of the layout items in the report list view
        reportList      = (ListView)findViewById(R.id.list_report);

        //Create the report object consisting of the items to be shown in the list
        options = new ReportItem[] {
                new ReportItem(R.drawable.electricity, electricityLabel)
                ,new ReportItem(R.drawable.gas, gasLabel)
                ,new ReportItem(R.drawable.internet, internetLabel)
        };

        //Create the adapter that renders the list view with our custom desired BaseAdapter list
        OptionListAdapter adapter = new OptionListAdapter(OfflineServicesOption.this,R.layout.listview_item_row, options);

        //Bind the passed list items to the listview to display
        reportList.setAdapter(adapter);

        //Attach onclick listener to the list items of the list view
        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The clicked row must be a LinearLayout containing txtTitle, as built from
            // listview_item_row. Any other root type fails the cast.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Get the linear layout from the onclick layout view
                LinearLayout linearLayout = (LinearLayout) view;

                //Get the textview from the linear layout using a findViewById
                TextView reportText = (TextView) linearLayout.findViewById(R.id.txtTitle);

                //Retrieve the text from the text view
                String reportTextString = reportText.getText().toString();

                // The choice is made by comparing the row's title with the same string resources
                // used to build the list. List order can change freely, but titles must stay equal
                // to R.string.gas, electricity and internet.
                Intent intent = null;
                if (reportTextString.equals(getResources().getString(R.string.gas))) {
                    intent = new Intent(OfflineServicesOption.this, OServicesInput.class);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    // Each branch passes its service id resource under the key "ServiceId", which
                    // OServicesInput reads. The key must match on both sides.
                    intent.putExtra("ServiceId", getResources().getString(R.string.gasserviceid));
                } else if (reportTextString.equals(getResources().getString(R.string.electricity))) {
                    intent = new Intent(OfflineServicesOption.this, OServicesInput.class);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    intent.putExtra("ServiceId", getResources().getString(R.string.electricityserviceid));
                } else if (reportTextString.equals(getResources().getString(R.string.internet))) {
                    intent = new Intent(OfflineServicesOption.this, OServicesInput.class);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    intent.putExtra("ServiceId", getResources().getString(R.string.internetserviceid));
                } else {
                    // A title that matches none of the three leaves the user on this screen.
                    return;
                }

                //Open request activity according to the report selected
                startActivity(intent);
                // finish removes this list. OServicesInput returns here by starting it again with
                // CLEAR_TOP.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Users at or above retailer level get menu_rt; everyone else gets only menu_signout.
        getMenuInflater().inflate(
                ((com.norvalia.AppConfig.memberLevel >= com.norvalia.AppConfig.retailerLevel) ? R.menu.menu_rt : R.menu.menu_signout), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_signout:
                logout(this);
                break;

            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;

        }

        // Returns true for every item, including ones not handled above.
        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopSessionTimer();
    }
}
