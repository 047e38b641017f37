/*
 * Collects the connection half of a DTH activation: operator, box type, connection type, language,
 * offer pack and number of connections. Choosing an operator calls loadBoxDetails, whose result
 * binds the box, connection and language spinners. Choosing in those three calls loadOfferPacks,
 * whose result binds the offer spinner. Each choice is written into static GlobalVariables fields
 * rather than kept on the activity; the next button checks those fields, and
 * DTHActivation_customer later sends them. The customer screen is started for a result, and only
 * RESULT_OK clears the globals and spinners for a fresh activation.
 */
package com.obsavel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvalia.BasePage;
import com.norvalia.GlobalVariables;
import com.norvalia.listeners.BclListCallback;
import com.norvalia.listeners.OfferListCallback;
import com.norvalia.models.BclItem;
import com.norvalia.models.OfferItem;
import com.norvalia.model.OperatorModel;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.GetBclListTask;
import com.norvalia.tasks.GetOfferListTask;
import com.obsavel.adapters.OperatorListAdapter;
import com.obsavel.adapters.BoxTypeAdapter;
import com.obsavel.adapters.ConnectionTypeAdapter;
import com.obsavel.adapters.LanguageAdapter;
import com.obsavel.adapters.OfferPackAdapter;

import java.util.ArrayList;

public class DTHActivation_connection extends BaseActivity {

    /**
     * These adapters are rebuilt from the global lists after each successful load, so a spinner
     * position always matches the index in the list the listeners read.
     */
    BoxTypeAdapter boxTypeAdapter;
    ConnectionTypeAdapter connectionTypeAdapter;
    OfferPackAdapter offerPackAdapter;
    LanguageAdapter languageAdapter;

    BaseActivity baseActivity;
    Button nextButton;
    Spinner boxTypeSpinner, connectionTypeSpinner, offerPackSpinner, languageSpinner,operatorSpinner;
    OperatorListAdapter operatorAdapter;

    /**
     * These hold the objects behind the current spinner positions. Only their ids are read, and
     * those are copied into GlobalVariables.
     */
    BclItem selectedBox, selectedLanguage, selectedConnectionType;
    OfferItem selectedOffer;
    ArrayList<OperatorModel> operators;

    LinearLayout offerLayout;
    TextView offerText, offerAmountText, offerDiscountText;
    RadioGroup connectionCountGroup;

    String[] connectionCountOptions = {"Select", "1", "2", "3", "4", "5"};
    /**
     * dialCode is passed to getOperatorList, and it also prefixes the error shown when loading
     * operators fails after the permission grant.
     */
    String serviceId, dialCode = "855";
    /**
     * Request code for the customer screen; onActivityResult compares against it before acting on
     * any result.
     */
    int requestCode = 89;

    /**
     * Requests offers for the operator, box type and connection type held in GlobalVariables and
     * binds them to the offer spinner. With no network nothing is requested and the spinner keeps
     * its current adapter. An exception while starting the task is only printed.
     */
    private void loadOfferPacks() {
        try {

            if (BasePage.isNetworkAvailable(this)) {

                GetOfferListTask objOfferList = new GetOfferListTask(this, new OfferListCallback() {

                    @Override
                    public void onResult(ArrayList<OfferItem> offers) {

                        // A status code of "0" in SessionStore means success. The list is then
                        // taken from the task's static offers field, not from the callback
                        // argument.
                        if (SessionStore.getStatusCode().equalsIgnoreCase("0")) {
                            GlobalVariables.offerList = GetOfferListTask.offers;
                            bindOfferPackSpinner();

                        } else {
                            // On failure the list and the chosen offer are dropped and the spinner
                            // emptied, so an offer from an earlier combination cannot stay selectable.
                            GlobalVariables.offerList = null;
                            GlobalVariables.offerId = "";
                            offerPackSpinner.setAdapter(null);
                        }

                    }

                }, GlobalVariables.operatorCode, GlobalVariables.boxTypeId, GlobalVariables.connectionTypeId);
                objOfferList.execute("DA_GetOfferList");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the box type, connection type and language lists for GlobalVariables.operatorCode in
     * one request and binds all three spinners from the result. On failure it wipes every
     * selection, including the operator code, empties the dependent spinners, moves the operator
     * spinner back to its first entry and shows the server's message.
     */
    private void loadBoxDetails() {
        try {

            if (BasePage.isNetworkAvailable(this)) {

                GetBclListTask objBCLList = new GetBclListTask(this, new BclListCallback() {

                    @Override
                    public void onResult(ArrayList<BclItem> bclItems) {

                        if (SessionStore.getStatusCode().equalsIgnoreCase("0")) {
                            // The lists go to globals before binding because the bind methods and
                            // the spinner listeners both read them from there by position.
                            GlobalVariables.boxTypeList = GetBclListTask.boxTypes;
                            GlobalVariables.connectionTypeList = GetBclListTask.connectionTypes;
                            GlobalVariables.languageList = GetBclListTask.languages;
                            bindBoxTypeSpinner();
                            bindConnectionTypeSpinner();
                            bindLanguageSpinner();

                        } else {
                            resetSelections();
                            resetSpinners();
                            BasePage.showMessage(DTHActivation_connection.this, SessionStore.getResponseMessage(), R.drawable.error);
                        }

                    }

                }, GlobalVariables.operatorCode);
                objBCLList.execute("DA_GetBCLList");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the shared selection state, both the lists and the ids, and hides the offer panel.
     * clearCheck runs before connectionCount is set to "". Its change event, with no button
     * checked, returns early in the radio listener, so the count still ends empty.
     */
    private void resetSelections() {
        GlobalVariables.boxTypeList = null;
        GlobalVariables.languageList = null;
        GlobalVariables.connectionTypeList = null;
        GlobalVariables.offerList = null;
        connectionCountGroup.clearCheck();
        GlobalVariables.operatorCode = "";
        GlobalVariables.boxTypeId = "";
        GlobalVariables.connectionTypeId = "";
        GlobalVariables.languageId = "";
        GlobalVariables.offerId = "";
        GlobalVariables.connectionCount = "";
        offerLayout.setVisibility(View.GONE);
    }

    /**
     * The dependent spinners are emptied rather than reselected because resetSelections has just
     * set their lists to null, and their listeners index into those lists.
     */
    private void resetSpinners() {
        operatorSpinner.setSelection(0);
        boxTypeSpinner.setAdapter(null);
        connectionTypeSpinner.setAdapter(null);
        languageSpinner.setAdapter(null);
        offerPackSpinner.setAdapter(null);
    }

    /**
     * Rebuilds the operator spinner from getOperatorList using the DTH service id, type "d" and
     * dialCode. It needs serviceId, so it can only run after onCreate has read that resource.
     */
    private void loadOperators() {

        if (operators != null && operators.size() > 0)
            operators.clear();

        operators = getOperatorList(this, serviceId, "d", dialCode);

        operatorAdapter = new OperatorListAdapter(this, R.layout.spinner_item_row, operators, "d");
        operatorSpinner.setAdapter(operatorAdapter);
    }

    /**
     * Each bind method does nothing when its list is null, so the spinner keeps whatever adapter
     * it already had.
     */
    private void bindBoxTypeSpinner() {

        if (GlobalVariables.boxTypeList != null) {
            boxTypeAdapter = new BoxTypeAdapter(this, R.layout.listview_raw, GlobalVariables.boxTypeList);
            boxTypeAdapter.notifyDataSetChanged();
            boxTypeSpinner.setAdapter(boxTypeAdapter);
        }

    }

    private void bindConnectionTypeSpinner() {

        if (GlobalVariables.connectionTypeList != null) {
            connectionTypeAdapter = new ConnectionTypeAdapter(this, R.layout.listview_raw, GlobalVariables.connectionTypeList);
            connectionTypeAdapter.notifyDataSetChanged();
            connectionTypeSpinner.setAdapter(connectionTypeAdapter);
        }

    }

    private void bindOfferPackSpinner() {

        if (GlobalVariables.offerList != null) {
            offerPackAdapter = new OfferPackAdapter(this, R.layout.listview_raw, GlobalVariables.offerList);
            offerPackAdapter.notifyDataSetChanged();
            offerPackSpinner.setAdapter(offerPackAdapter);
        }

    }

    private void bindLanguageSpinner() {

        if (GlobalVariables.languageList != null) {
            languageAdapter = new LanguageAdapter(this, R.layout.listview_raw, GlobalVariables.languageList);
            languageAdapter.notifyDataSetChanged();
            languageSpinner.setAdapter(languageAdapter);
        }

    }

    /**
     * Only RESULT_OK from the customer screen resets the form, and that screen sends it after a
     * confirmed transaction. A back press there returns RESULT_CANCELED and the selections stay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == this.requestCode) {

            if (resultCode == Activity.RESULT_OK) {
                resetSelections();
                resetSpinners();
            }
        }
    }

    /**
     * Closes the drawer if it is open. Otherwise it clears the shared selections and returns to
     * HomePage, where CLEAR_TOP removes the activities stacked above it.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            resetSelections();
            Intent i = new Intent(this, HomePage.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();

        }
    }

    /**
     * Binds the views, loads operators once storage permissions are held, and installs the
     * listeners that chain each selection to the next load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dthactivation_connection);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.dth_activation) + "</font>"));

        boxTypeSpinner = (Spinner) findViewById(R.id.boxType);
        connectionTypeSpinner = (Spinner) findViewById(R.id.connectionType);
        offerPackSpinner = (Spinner) findViewById(R.id.offerPack);
        languageSpinner = (Spinner) findViewById(R.id.languange);
        connectionCountGroup = (RadioGroup) findViewById(R.id.noofconnection);
        nextButton = (Button) findViewById(R.id.btn_next);

        offerLayout = (LinearLayout)findViewById(R.id.offer_layout);
        offerText = 	(TextView)findViewById(R.id.offer);
        offerAmountText = (TextView)findViewById(R.id.oamount);
        offerDiscountText = (TextView)findViewById(R.id.odisc);
        operatorSpinner = (Spinner)findViewById(R.id.oprList);

        baseActivity = new BaseActivity();

        offerLayout.setVisibility(View.GONE);
        // serviceId must be set before loadOperators runs, because that method passes it to
        // getOperatorList.
        serviceId = getResources().getString(R.string.dthserviceid);

        // When both permissions are already held, operators load at once. Otherwise loading waits
        // for onRequestPermissionsResult with request code 1.
        String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
        loadOperators();
        }

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                // The operator is taken from the adapter rather than from a global list. Its
                // service id is also stored statically on BaseActivity.
                OperatorModel operator = operatorAdapter.getOperator(i);
                BaseActivity.selectedServiceCode = operator.getServiceId();
                GlobalVariables.operatorCode = operator.getSmsCode();

                // The box, connection and language lists depend on the chosen operator
                if ((GlobalVariables.operatorCode != null) && (GlobalVariables.operatorCode != "")) {
                    loadBoxDetails();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        boxTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                // Position i indexes the same global list the box adapter was built from.
                selectedBox = GlobalVariables.boxTypeList.get(i);
                if (selectedBox != null)
                    GlobalVariables.boxTypeId = selectedBox.getBoxId();
                // The box, connection and language listeners all use this same three-id gate.
                // Offers are therefore requested after whichever of the three is chosen last, and
                // again on every later change to any of them.
                if ((GlobalVariables.boxTypeId != "") && (GlobalVariables.connectionTypeId != "") && (GlobalVariables.languageId != "")) {
                    loadOfferPacks();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        connectionTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                // This follows the box spinner's pattern: store the id, then try the offer gate.
                selectedConnectionType = GlobalVariables.connectionTypeList.get(i);
                if (selectedConnectionType != null)
                    GlobalVariables.connectionTypeId = selectedConnectionType.getConnectionId();

                if ((GlobalVariables.boxTypeId != "") && (GlobalVariables.connectionTypeId != "") && (GlobalVariables.languageId != "")) {
                    loadOfferPacks();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                // The language id is only checked by the gate. loadOfferPacks does not send it,
                // but the gate still waits for it.
                selectedLanguage = GlobalVariables.languageList.get(i);
                if (selectedLanguage != null)
                    GlobalVariables.languageId = selectedLanguage.getLanguageId();

                if ((GlobalVariables.boxTypeId != "") && (GlobalVariables.connectionTypeId != "") && (GlobalVariables.languageId != "")) {
                    loadOfferPacks();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        offerPackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

                // offerList is the list the offer adapter was built from, so position i matches
                // the shown entry.
                selectedOffer = GlobalVariables.offerList.get(i);
                // An entry named "Select" (in any case) is a placeholder. Choosing it hides the
                // detail panel and clears offerId.
                if (selectedOffer != null && !selectedOffer.getOfferName().equalsIgnoreCase("Select")) {
                    // offerId is set together with the detail panel, and the panel becomes visible
                    // only for a real offer.
                    GlobalVariables.offerId = selectedOffer.getOfferId();
                    offerText.setText(selectedOffer.getOfferName());
                    offerAmountText.setText(selectedOffer.getAmount());
                    offerDiscountText.setText(selectedOffer.getDiscount());
                    offerLayout.setVisibility(View.VISIBLE);

                } else {
                    GlobalVariables.offerId = "";
                    offerLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Maps the checked radio button to a count string; for example, checking R.id.three stores
        // "3". Any other id, including the one reported when clearCheck leaves nothing checked,
        // returns without touching connectionCount.
        connectionCountGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                String count;
                switch(checkedId){
                    case R.id.one:
                        count = "1";
                        break;

                    case R.id.two:
                        count = "2";
                        break;

                    case R.id.three:
                        count = "3";
                        break;

                    case R.id.four:
                        count = "4";
                        break;

                    case R.id.five:
                        count = "5";
                        break;

                    default:
                        return;
                }

                GlobalVariables.connectionCount = count;

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                    // All six values are required because DTHActivation_customer reads them from
                    // GlobalVariables when it submits.
                    if(GlobalVariables.operatorCode != "" && GlobalVariables.offerId != "" && GlobalVariables.boxTypeId != "" && GlobalVariables.connectionTypeId != "" && GlobalVariables.languageId != "" && GlobalVariables.connectionCount != ""){
                        Intent i = new Intent(DTHActivation_connection.this, DTHActivation_customer.class);
                        // The screen is started for a result under requestCode so that
                        // onActivityResult can reset the form after a successful activation.
                        startActivityForResult(i, requestCode);

                    }else{
                        BasePage.showMessage(DTHActivation_connection.this, "Please Select All Details", R.drawable.error);
                    }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Members at or above retailer level get menu_rt; the others get menu_signout.
        getMenuInflater().inflate((com.norvalia.AppConfig.memberLevel >= com.norvalia.AppConfig.retailerLevel ? R.menu.menu_rt : R.menu.menu_signout), menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the recharge status and sign-out items are handled. Any other id is ignored, and
        // the method still returns true.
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
        // Stops the session timer from BaseActivity whenever the screen leaves the foreground.
        super.onPause();
        stopSessionTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Case 1 matches the request made in onCreate. Only the grant of the first permission
            // is checked before operators load.
            case 1: {
                // If the request was cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        loadOperators();
                    } catch (Exception e) {
                        showMessage(this, dialCode + " - " + getResources().getString(R.string.error_occured), R.drawable.error);
                        e.printStackTrace();
                    }
                } else {
                    // A denial leaves the operator spinner without an adapter, so no operator can
                    // be chosen until the screen is opened again.
                    showMessage(this, "Permission Compulsary for Image Save", R.drawable.error);
                }
                break;
            }
        }
    }
}
