/*
 * Shows the settings menu and opens the screen for the entry tapped. On creation it copies the
 * member and retailer ranks from the session into AppConfig. Those ranks, together with the
 * session theme flag, decide whether a theme entry is listed and which options menu is inflated. A
 * tapped row is identified by its title text: most entries start an activity and close this list,
 * while the theme entry opens a dialog over it.
 */
package com.obsavel;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.model.SessionStore;
import com.obsavel.adapter.OptionListAdapter;
import com.obsavel.util.CrashHandler;
import com.obsavel.model.ReportItem;
import com.crash.reporting.CrashReporter;

public class settingList extends BaseActivity {
    String changeSmspinTitle , changePwdTitle, changeMobTitle, changeThemeTitle, myDetailsTitle;


    ListView listView;
    ReportItem[] menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The reportlist layout supplies the list_report ListView that holds the entries.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportlist);

        // Installs the crash handler only when the current default is not already a CrashHandler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        }

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.setting) + "</font>"));
        try {
            // Ranks are copied from the session only when both are non-empty. A non-numeric value
            // is reported and stops further copying, so AppConfig keeps its earlier values. If
            // only the required rank fails, the user rank is already updated.
            if (!SessionStore.getMemberLevel().equalsIgnoreCase("") && !SessionStore.getRetailerLevel().equalsIgnoreCase(""))
            {
                AppConfig.memberLevel = Integer.parseInt(SessionStore.getMemberLevel());
                AppConfig.retailerLevel = Integer.parseInt(SessionStore.getRetailerLevel());
            }
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
            CrashReporter.logException(e);
        }

        // Titles are read from the same string resources the click handler compares against, which
        // is what lets title matching find each entry.
        changeSmspinTitle = getResources().getString(R.string.txt_changesmspin);
        changePwdTitle = getResources().getString(R.string.txt_changepwd);
        changeMobTitle = getResources().getString(R.string.changemobileno);
        changeThemeTitle = getResources().getString(R.string.changetheme);
        myDetailsTitle = getResources().getString(R.string.mydetails);

        // The list is built once here; the ranks and theme flag are not checked again while the
        // screen stays open.
        listView = (ListView) findViewById(R.id.list_report);
        // The theme entry is added only when memberLevel is at least retailerLevel and the theme flag
        // is exactly "1". The other two branches give the same four entries.
        menuItems = (AppConfig.memberLevel >= AppConfig.retailerLevel) ?
             (SessionStore.getThemeChangeFlag().equals("1"))?
                     new ReportItem[]{
                             new ReportItem(R.drawable.mydetails, myDetailsTitle),
                     new ReportItem(R.drawable.changemoborange, changeMobTitle),
                    new ReportItem(R.drawable.changepassword, changePwdTitle),
                    new ReportItem(R.drawable.changesmspin, changeSmspinTitle),
                    new ReportItem(R.drawable.chngetheme, changeThemeTitle)}
                     :
                     new ReportItem[]{
                             new ReportItem(R.drawable.mydetails, myDetailsTitle),
                             new ReportItem(R.drawable.changemoborange, changeMobTitle),
                             new ReportItem(R.drawable.changepassword, changePwdTitle),
                             new ReportItem(R.drawable.changesmspin, changeSmspinTitle)}
                :
                new ReportItem[]{
                        new ReportItem(R.drawable.mydetails, myDetailsTitle),
                        new ReportItem(R.drawable.changemoborange, changeMobTitle),
                        new ReportItem(R.drawable.changepassword, changePwdTitle),
                        new ReportItem(R.drawable.changesmspin, changeSmspinTitle)};

        // Each ReportItem pairs a drawable with a title and is shown with the listview_item_row
        // layout.
        OptionListAdapter adapter = new OptionListAdapter(
                this,
                R.layout.listview_item_row,
                menuItems
        );

        listView.setAdapter(adapter);

        // A click is matched by the row's displayed title against string resources rather than by
        // position, so entries can be reordered freely. A title matching nothing is ignored.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The title is read from the row's txtTitle view, so the row layout must contain a
                // TextView with that id.
                TextView txt = (TextView) view.findViewById(R.id.txtTitle);
                String itemValue = txt.getText().toString();
                Intent intent = null;

                // intent stays null only on the paths that return before it is used.
                if (itemValue.equals(getResources().getString(R.string.txt_changepwd))) {
                    Log.d("Item3 ", "" + itemValue);
                    intent = new Intent(settingList.this, ChangePwd.class);
                } else if (itemValue.equals(getResources().getString(R.string.txt_changesmspin))) {
                    Log.d("Item2 ", "" + itemValue);
                    intent = new Intent(settingList.this, ChangeSmspin.class);
                } else if (itemValue.equals(getResources().getString(R.string.changemobileno))) {
                    intent = new Intent(settingList.this, ChangeMobNo.class);
                } else if (itemValue.equals(getResources().getString(R.string.changetheme))) {

                    // The theme dialog is shown over this screen and the method returns, so the
                    // list is not finished.
                    FragmentManager manager = getFragmentManager();
                    DialogFragment dialog = new ThemeDialogFragment();
                    dialog.show(manager, "dialog");


                    return;

                }else if (itemValue.equals(getResources().getString(R.string.mydetails))) {

                    intent = new Intent(settingList.this, MyProfile.class);
                } else {
                    return;
                }
                // After launching the target, this list finishes with the slide transition, so it
                // does not stay under the new screen.
                settingList.this.startActivity(intent);
                settingList.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                settingList.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Uses the ranks copied in onCreate: a member level equal to or above the retailer level
        // gets menu_rt, others the sign-out menu.
        if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
            inflater.inflate(R.menu.menu_rt, menu);
        } else {
            inflater.inflate(R.menu.menu_signout, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other ids are ignored and the call still returns true.
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                break;

            case R.id.action_signout:
                logout(this);
                break;

        }
        return true;
    }

    @Override
    public void onBackPressed() {

        // An open drawer is closed first; otherwise the list finishes and HomePage is started with
        // CLEAR_TOP.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);

        } else {
            finish();
            Intent it = new Intent(this, HomePage.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
        }
    }
}
