/*
 * Shows the signed-in member's profile details, copying each value from a SessionStore getter into
 * its text view when the screen is created. An edit button opens EditProfile on top of this
 * screen, and back navigation returns to settingList. The options menu and session timer follow
 * the shared member-screen pattern.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvalia.AppConfig;
import com.norvalia.model.SessionStore;

public class MyProfile extends BaseActivity {
    /**
     * Each profile view is paired with a string field of the same item in the declaration below.
     */
    TextView memberIdView, memberCodeView, firmView, nameView, birthDateView, mobileView, emailView, addressView, cityView, balanceView, commissionView, parentView, dPatternView;
    String memberIdValue, memberCodeValue, firmValue, nameValue, birthDateValue, mobileValue, emailValue, commissionValue, addressValue, cityValue, balanceValue, 
            dPatternValue,parentValue;
    FloatingActionButton floatingButton;
    Button editButton;
    @Override
    public void onBackPressed() {
        // With the drawer open, back only closes it; otherwise this screen finishes and
        // settingList is brought forward, clearing any activities above an existing instance.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            finish();
            Intent ii = new Intent(this, settingList.class);
            ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ii);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.myprofile);

        final android.support.v7.app.ActionBar bar = getSupportActionBar();

        assert bar != null;
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        bar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.mydetails) + "</font>"));

        memberIdView = (TextView) findViewById(R.id.pro_mid);
        memberCodeView = (TextView) findViewById(R.id.pro_mcode);
        firmView = (TextView) findViewById(R.id.pro_firm);
        nameView = (TextView) findViewById(R.id.pro_name);
        birthDateView = (TextView) findViewById(R.id.pro_bdate);
        mobileView = (TextView) findViewById(R.id.pro_mobile);
        emailView = (TextView) findViewById(R.id.pro_email);
        addressView = (TextView) findViewById(R.id.pro_address);
        cityView = (TextView) findViewById(R.id.pro_city);
        balanceView = (TextView) findViewById(R.id.pro_bal);
        commissionView = (TextView) findViewById(R.id.pro_commision);
        dPatternView = (TextView) findViewById(R.id.pro_dpattern);
        parentView = (TextView) findViewById(R.id.pro_parent);
        editButton=(Button)findViewById(R.id.btn_myprofile);

        // Values are read only here in onCreate, so a change made in EditProfile shows only once
        // this activity is created again.
        memberIdValue = SessionStore.getMemberId();
        memberCodeValue = SessionStore.getMemberCode();
        firmValue = SessionStore.getFirmName();
        // First and last names are joined with no separator, so "ab" and "cd" give "abcd".
        nameValue = SessionStore.getFirstName()+SessionStore.getLastName();
        birthDateValue = SessionStore.getBirthDate();
        mobileValue = SessionStore.getMobileNumber();
        emailValue = SessionStore.getEmail();
        addressValue = SessionStore.getAddress();
        cityValue = SessionStore.getCity();
        balanceValue = SessionStore.getBalance();
        dPatternValue = SessionStore.getDPattern();
        commissionValue = SessionStore.getCommission();
        parentValue = SessionStore.getParentName();

        memberIdView.setText(memberIdValue);
        memberCodeView.setText(memberCodeValue);
        firmView.setText(firmValue);
        nameView.setText(nameValue);
        mobileView.setText(mobileValue);
        emailView.setText(emailValue);
        balanceView.setText(balanceValue);
        commissionView.setText(commissionValue);
        dPatternView.setText(dPatternValue);
        birthDateView.setText(birthDateValue);
        addressView.setText(addressValue);
        cityView.setText(cityValue);
        parentView.setText(parentValue);

        // The layout's floating action button is hidden; editing goes through editButton instead.
        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        floatingButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EditProfile starts without this screen finishing, so backing out of it returns
                // here.
                Intent editprofile=new Intent(MyProfile.this,EditProfile.class);
                startActivity(editprofile);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        // Members at or above the retailer level get menu_rt; others get only the sign-out menu.
        if (AppConfig.memberLevel >= AppConfig.retailerLevel) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_rt, menu);
            return true;
        } else {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_signout, menu);
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True is returned for every item, including ones with no action here.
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
    protected void onPause() {
        super.onPause();
        // Stops the inherited session timer when the screen leaves the foreground.
        stopSessionTimer();
    }
}
