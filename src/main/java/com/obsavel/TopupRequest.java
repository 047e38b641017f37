/*
 * Collects a wallet top-up request (payment mode, amount, remarks, parent or admin recipient, and
 * for some modes a bank account and a PDF or image proof) and submits it after a confirmation
 * dialog. Payment modes come from the local payment-mode table, or from PaymentModesTask when the
 * table is empty. Bank accounts are fetched over a SOAP POST through Volley, with list code 3 for
 * admin and 2 for parent. Proof data sits in static fields that the file and image pick results
 * fill and that mode changes and a successful submit clear. Submitting validates the form, picks a
 * wallet, shows a confirmation in selectWallet, and then sends TaskRequest from submitTopup.
 */
package com.obsavel;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.norvalia.AppConfig;
import com.norvalia.AppController;
import com.norvalia.BasePage;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.model.SessionStore;
import com.norvalia.beans.BankAccount;
import com.norvalia.listeners.PaymentModesListener;
import com.norvalia.listeners.OptionListener;
import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.SoapBuilder;
import com.obsavel.adapters.BankListAdapter;
import com.obsavel.adapter.PaymentModeAdapter;
import com.obsavel.util.CrashHandler;
import com.obsavel.callback.RetryListener;
import com.norvalia.tasks.TaskRequest;
import com.norvalia.tasks.PaymentModesTask;
import com.norvalia.picker.ImagePicker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupRequest extends BaseActivity implements OptionListener,RetryListener
{
	Button submitButton;
	/**
	 * requestModeId and bankId hold the values sent with the request. They are filled from the
	 * chosen payment mode and bank just before the wallet step. amount is parsed from the field on
	 * each submit tap.
	 */
	int requestModeId = 1, bankId = 0, amount;
  String paymentModeName;
  AppDatabaseHelper dbHelper;
  EditText amountField, remarksField;
  Spinner paymentSpinner, bankSpinner;
  TextView bankLabel;
  /**
   * True while the selected payment mode needs a bank. The recipient radio listeners reload the
   * bank list only while it is set.
   */
  boolean showBankOptions;
  RadioButton parentRadio, adminRadio;
  /**
   * accountNumber starts empty and stays empty for modes without a bank, so an empty account is
   * what gets submitted then.
   */
  String walletType, accountNumber = "";
  LinearLayout uploadLayout, radioGroupLayout;
  ImageView receiptImage;
  TextView proofText;

  int paymentModeId;

  /**
   * Static, so each new instance of this screen replaces them when it builds its own adapters.
   */
  static BankListAdapter bankAdapter;
  static PaymentModeAdapter paymentAdapter;
  ArrayList<String> paymentModes;
  ArrayList<BankAccount> banks;
  Cursor paymentModeCursor = null;

  /**
   * Parent ("1") is the default recipient until the admin radio is checked.
   */
  String requestPersonId = "1", requestPersonLabel = "Parent";
  /**
   * Static, so a proof picked earlier stays visible to later instances of the activity until a
   * mode change or a successful submit clears it.
   */
  static String proofData, proofName, proofType;
  /**
   * 632 is also the permission request code, matched in onRequestPermissionsResult. Image picks
   * come back under AppConfig.imageRequestCode instead.
   */
  final int pickFileRequestCode = 632, pickImageRequestCode = 236;

  /**
   * Keeps the PDF pick result while the storage permission request is pending, so loadSelectedFile
   * can still read its URI after onRequestPermissionsResult.
   */
  Intent resultIntent;


  
  /**
   * Wires up the form, loads the payment modes, and attaches the listeners that switch the bank
   * and upload sections and run validation on submit.
   */
  @Override
   public void onCreate(Bundle savedInstanceState) 
      {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.topup_request);

      // The crash handler is installed only when the current default handler is not already one,
      // so re-creating the screen does not stack a new handler each time.
      if(!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
		    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

      ActionBar ab = getSupportActionBar();
		  
          assert ab != null;
          ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
          // Html.fromHtml with a font tag is how the title text is shown in white on the
          // status-bar-coloured action bar.
          ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.topuprequest) + "</font>"));

		  // Defaults to wallet 1, the regular wallet, which single-wallet users always submit
		  // with.
		  walletSelection = 1;
      dbHelper = new AppDatabaseHelper(this);
      paymentModes = new ArrayList<>();
      banks = new ArrayList<>();

      paymentSpinner = (Spinner)findViewById(R.id.paymentOption);
      bankSpinner = (Spinner)findViewById(R.id.bankOption);
		  amountField = (EditText)findViewById(R.id.amount);
		  remarksField = (EditText)findViewById(R.id.remarks);
		  submitButton = (Button) findViewById(R.id.buttonSubmit);
      bankLabel = (TextView)findViewById(R.id.txtbankOption);
      parentRadio = (RadioButton)findViewById(R.id.rd_parent);
      adminRadio = (RadioButton)findViewById(R.id.rd_admin);
      uploadLayout = (LinearLayout)findViewById(R.id.upload_layout);
      radioGroupLayout = (LinearLayout)findViewById(R.id.radioGroup);
      receiptImage = (ImageView)findViewById(R.id.receipt_image);
      proofText = (TextView)findViewById(R.id.txt_proof1);

      // The cached payment-mode rows decide whether a network fetch is needed at all.
      paymentModeCursor = dbHelper.queryTable(AppDatabaseHelper.paymentModeTable);

      // Use the cached payment modes if present, otherwise fetch them from the server
      if(paymentModeCursor !=null && paymentModeCursor.getCount() > 0)
      {
          BasePage.paymentModeMap = new HashMap<>();
          paymentModeCursor.moveToFirst();

          do
          {
            // Each row adds its PaymentMode name to the spinner list and maps that name to its ID.
            // The map is how the submit handler turns the displayed name back into requestModeId.
            paymentModeId = paymentModeCursor.getInt(paymentModeCursor.getColumnIndex("ID"));
            paymentModeName = paymentModeCursor.getString(paymentModeCursor.getColumnIndex("PaymentMode"));

            paymentModes.add(paymentModeName);
            BaseActivity.paymentModeMap.put(paymentModeName, paymentModeId);
          }while(paymentModeCursor.moveToNext());
      }
      else
        loadPaymentModes();
      // The cursor is closed on both paths. The helper is closed right after because the rows have
      // already been copied into paymentModes.
      if(paymentModeCursor != null)
        paymentModeCursor.close();
      dbHelper.close();

      // When the modes are being fetched, this adapter starts on an empty list, and
      // loadPaymentModes replaces it when the task completes.
      paymentAdapter = new PaymentModeAdapter(this,R.layout.listview_raw, R.id.desc, paymentModes);
      paymentSpinner.setAdapter(paymentAdapter);
      // The bank controls start hidden. Only a mode at position 2 or later shows them.
      bankLabel.setVisibility(View.GONE);
      bankSpinner.setVisibility(View.GONE);

      receiptImage.setOnClickListener(new View.OnClickListener() 
      {
          @Override
          public void onClick(View v)
          {
            // Option order matters. Index 0 starts the PDF picker in onPickerOption, and any other
            // index starts the image picker.
            CharSequence option[] = new CharSequence[]{ "PDF","Image"};
            BasePage.showPickerDialog(TopupRequest.this, option);
          }
      });

      proofText.setOnClickListener(new View.OnClickListener() 
      {
          @Override
          public void onClick(View v)
          {
            CharSequence option[] = new CharSequence[]{ "PDF","Image"};
            BasePage.showPickerDialog(TopupRequest.this, option);
          }
      });

		  paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
      {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
      {
          // Payment modes after the first two need a bank account and a proof upload
          if(position > 1)
          {
            showBankOptions = true;
            bankLabel.setVisibility(View.VISIBLE);
            bankSpinner.setVisibility(View.VISIBLE);
            uploadLayout.setVisibility(View.VISIBLE);

            if(adminRadio.isChecked())
              loadBankList(3);
            else
              loadBankList(2);
          }
          else
          {
            showBankOptions = false;
            bankLabel.setVisibility(View.GONE);
            bankSpinner.setVisibility(View.GONE);
            uploadLayout.setVisibility(View.GONE);

            // Clears the proof, bank and account so that values picked under an earlier bank mode
            // are not submitted with a mode that needs none.
            proofName = "";
            proofData = "";
            proofType = "";
            bankId = 0;
            accountNumber = "";

            banks.clear();
          }
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

      // Switching to admin reloads the bank list with code 3 only when the bank section is
      // showing. Unchecking fires too, but it is ignored.
      adminRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
      {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
              if (isChecked)
              {
                requestPersonId = "2";
                requestPersonLabel = "Admin";

                if(showBankOptions)
                  loadBankList(3);
              }
          }
      });

      parentRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
      {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
          {
              if (isChecked)
              {
                requestPersonId = "1";
                requestPersonLabel = "Parent";

                if(showBankOptions)
                  loadBankList(2);
              }
          }
      });

      // Members above level 1 cannot choose a recipient. The radio group is hidden and the request
      // goes to the parent.
      if(Integer.parseInt(SessionStore.getMemberLevel()) > 1)
      {
          radioGroupLayout.setVisibility(View.GONE);
          requestPersonId = "1";
          requestPersonLabel = "Parent";

          parentRadio.setChecked(true);
      }

      // Checks run in a fixed order: payment mode, empty amount, positive amount, remarks,
      // recipient, then bank when shown. The first failure shows its message and stops there.
      submitButton.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v) 
          {
              // A non-numeric or beyond-int entry counts as zero, which the amount check refuses.
              // When the field is empty, amount keeps its earlier value, but the empty
              // check runs before the amount check, so that value is never judged.
              if(amountField.getText().toString().length() != 0)
                try {
                  amount = Integer.parseInt(amountField.getText().toString());
                } catch (NumberFormatException e) {
                  amount = 0;
                }

              // Position 0 counts as no payment method chosen.
              if (paymentSpinner.getSelectedItemPosition() <= 0)
              {
                BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.plsselectpaymethod), R.drawable.error);
                paymentSpinner.requestFocus();
              }
              else if (amountField.getText().toString().length() == 0) 
              {
                BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.plsenteramnt), R.drawable.error);
                amountField.requestFocus();
              } 
              else if (amount <= 0) 
              {
                BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.plsentercrectamnt), R.drawable.error);
                amountField.requestFocus();
              } 
              else if (remarksField.getText().toString().length() == 0) 
              {
                BasePage.showMessage(TopupRequest.this, "Please Enter Remarks", R.drawable.error);
                remarksField.requestFocus();
              } 
              else if(!(adminRadio.isChecked() || parentRadio.isChecked()))
              {
                BasePage.showMessage(TopupRequest.this, "Please Select Request Person", R.drawable.error);
              }
              else
              {
                // The bank is checked only when the bank spinner is visible, that is, for modes at
                // position 2 or later.
                if(bankSpinner.getVisibility() == View.VISIBLE)
                {
                    if (bankSpinner.getSelectedItemPosition() <= 0)
                    {
                      BasePage.showMessage(TopupRequest.this, "Please Select Bank", R.drawable.error);
                      bankSpinner.requestFocus();
                      return;
                    }
                    else
                    {
                      // The spinner position indexes banks directly, so the adapter rows must keep
                      // the list's order. BANKID is parsed to an int here.
                      BankAccount bk = banks.get(bankSpinner.getSelectedItemPosition());
                      bankId = Integer.parseInt(bk.getBankId());
                      accountNumber = bk.getAccountNumber();
                    }
                }

                String paymentMode = paymentSpinner.getSelectedItem().toString();
                // The displayed mode name must be a key in paymentModeMap. The ID found there
                // becomes requestModeId.
                requestModeId = BasePage.paymentModeMap.get(paymentMode);
                        
                try
                { 
                  // With two wallets, the user picks one in a dialog. Otherwise wallet 1 goes
                  // straight to the confirmation in selectWallet.
                  if(SessionStore.getWalletCount() == 2)
                  {
                    CharSequence option[] = new CharSequence[]{ "Regular Wallet","DMR Wallet"};
                    showWalletSelection(TopupRequest.this, option);
                  }
                  else
                  {
                    walletSelection = 1; 
                    selectWallet(walletSelection);  
                  }
                }
                catch (Exception ex) 
                {
                 ex.printStackTrace();
                }
              }
          }
      });
  }
  
  /**
   * Posts a SOAP GetBankList request carrying listCode and fills banks and the bank spinner from
   * the reply. The progress dialog is closed on the success, error-status, parse-error and
   * network-error paths.
   */
  private void loadBankList(final int listCode)
  {
      try
      {
          showProgressDialog(TopupRequest.this);

          // "GBL" and listCode go into the SOAP payload, which buildSoapRequest then wraps for the
          // GetBankList operation.
          String postData = SoapBuilder.listRequest("GBL",listCode);
          final String requestBody = buildSoapRequest(postData,"GetBankList");
          
          String url = com.norvalia.data.UrlConfig.getBaseUrl() + "service.asmx"; 

          com.android.volley.toolbox.StringRequest bankListRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, url, new Response.Listener<String>() 
          {
              @Override
              public void onResponse(String response) 
              {
                  Log.d("TopupRequest", response);
                  // This uses the same tag the request is queued under below.
                  AppController.getInstance().getRequestQueue().cancelAll("BankList_Req"); 

                  try
                  {
                      // The JSON payload is embedded in the SOAP response
                      JSONObject jObj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                      Log.d("jsonObject",""+jObj);
                      JSONObject jsonObjMain = jObj.getJSONObject("MRRESP");
                      SessionStore.setStatusCode(jsonObjMain.getString("STCODE"));
                       // STCODE "0" means success. Any other code shows STMSG as an error, and the
                       // bank spinner keeps its previous adapter.
                       if(SessionStore.getStatusCode().equals("0"))
                       {

                              // The field is replaced by a fresh list, so the adapter built below
                              // is bound to this new list and not the cleared one.
                              banks.clear();
                              banks = new ArrayList<BankAccount>();

                              // STMSG is an array for several banks and a single object for one
                              Object json = jsonObjMain.get("STMSG");

                              if (json instanceof JSONArray)
                              {
                                  JSONArray jsonArr = jsonObjMain.getJSONArray("STMSG");
                                  for(int k = 0; k< jsonArr.length(); k++)
                                  {
                                      JSONObject jsonObj = jsonArr.getJSONObject(k);

                                      BankAccount b = new BankAccount();
                                      b.setBankId(jsonObj.getString("BANKID"));
                                      b.setBankName(jsonObj.getString("BANKNAME"));
                                      b.setAccountNumber(jsonObj.getString("ACNO"));

                                     banks.add(b);
                                  }

                              }
                              else if (json instanceof JSONObject)
                              {
                                  JSONObject jsonObj = jsonObjMain.getJSONObject("STMSG");

                                  BankAccount b = new BankAccount();
                                  b.setBankId(jsonObj.getString("BANKID"));
                                  b.setBankName(jsonObj.getString("BANKNAME"));
                                  b.setAccountNumber(jsonObj.getString("ACNO"));

                                  banks.add(b);
                              }
                              else
                                SessionStore.setResponseMessage(jsonObjMain.getString("STMSG"));

                              if(banks != null)
                              {
                                bankAdapter = new BankListAdapter(TopupRequest.this, R.layout.listview_raw, banks);
                                bankSpinner.setAdapter(bankAdapter);
                              }

                              closeProgressDialog();
                      }
                      else
                      {
                          SessionStore.setResponseMessage(jsonObjMain.getString("STMSG"));
                          closeProgressDialog();
                          BasePage.showMessage(TopupRequest.this, SessionStore.getResponseMessage(), R.drawable.error);
                      }
                  }
                  catch (JSONException e)
                  {
                    closeProgressDialog();

                    e.printStackTrace();
                    BasePage.showMessage(TopupRequest.this, "TopupRequest  Sorry for the inconvenience. \n Please Try Later", R.drawable.error);
                    com.crash.reporting.CrashReporter.logException(e);
                  }
                  catch (Exception e)
                  {
                    closeProgressDialog();

                    e.printStackTrace();
                    com.crash.reporting.CrashReporter.logException(e);
                    BasePage.showMessage(TopupRequest.this, "TopupRequest  Sorry for the inconvenience. \n Please Try Later" , R.drawable.error);
                  }
              }
          }, new Response.ErrorListener() 
          {
              @Override
              public void onErrorResponse(com.android.volley.VolleyError error) 
              {
                  VolleyLog.e("TopupRequest", "Error: " + error.getMessage());
                  com.crash.reporting.CrashReporter.logException(error);
                  closeProgressDialog();
                  BasePage.showMessage(TopupRequest.this, getErrorMessage(TopupRequest.this, "TopupRequest", error), R.drawable.error);
              }
          })
          {
              @Override
              public String getBodyContentType()
              {
                  // Declares the body as SOAP 1.2 XML. The body itself is requestBody encoded with
                  // the platform default charset.
                  return "application/soap+xml";
              }

              @Override
              public byte[] getBody()
              {
                  return requestBody.getBytes();
              }
          };

          // Sets the AppConfig timeout with one retry and a backoff multiplier of 1.0, so the
          // retry waits the same timeout again.
          bankListRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(AppConfig.requestTimeout, 1, 1.0F));

          // Queued under the tag that onResponse cancels, which drops any other bank-list requests
          // still pending under that tag.
          AppController.getInstance().addToRequestQueue(bankListRequest, "BankList_Req");
      }
      catch (Exception e)
      {
        e.printStackTrace();
        com.crash.reporting.CrashReporter.logException(e);
      }
  }

  /**
   * Fetches the payment modes with GetPaymentMode, reading the "ID" and "NAME" fields. On
   * completion it swaps in the returned list and a new spinner adapter.
   */
  void loadPaymentModes()
  {
      try
      {
          new PaymentModesTask(this, new PaymentModesListener() 
          {
              @Override
              public void onTaskCompleted(ArrayList<String> taskResponse) 
              {
                  paymentModes = taskResponse;
                  paymentAdapter = new PaymentModeAdapter(TopupRequest.this,R.layout.listview_raw, R.id.desc, paymentModes);
                  paymentSpinner.setAdapter(paymentAdapter); 
              }
          }, "ID" , "NAME", true).sendRequest("GetPaymentMode");
      }
      catch (Exception e) 
      {
        e.printStackTrace();
        // A failure to start the task only installs a fresh crash handler. The spinner keeps its
        // empty list.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
      }
  }  

  @Override
   public boolean onCreateOptionsMenu(Menu menu)
      {
		  MenuInflater menuInflater = getMenuInflater();
          // Members at or above AppConfig.retailerLevel get menu_rt. Everyone else gets the
          // sign-out menu.
          if(AppConfig.memberLevel >= AppConfig.retailerLevel)
          {
		    menuInflater.inflate(R.menu.menu_rt, menu);
          }
          else
          {
            menuInflater.inflate(R.menu.menu_signout, menu);
          }
		  return true;
      }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      // Only sign-out and recharge status have actions. Every item is still reported as handled by
      // returning true.
      switch (item.getItemId())
      {
         case R.id.action_signout:
            logout(this);
        break;

        case R.id.action_recharge_status:
            showRechargeStatus(this);
        break;

        default:
        break;
      }
      return true;
   }

@Override
public void onBackPressed() 
{
  // An open drawer is closed first. Only a second back press leaves the screen.
  if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
  {
    drawerLayout.closeDrawer(Gravity.START);
  }
  else
  {
    // Leaving goes to HomePage with CLEAR_TOP, so an existing HomePage instance in the task is
    // reused and the activities above it are cleared.
    finish();
    Intent mainIntent = new Intent(TopupRequest.this, HomePage.class);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(mainIntent);
  }
}

  @Override
  public void onPickerOption(final int which)
  {
      // 0 is the PDF option from the picker array. Any other value picks an image.
      if(which == 0)
      {
        try 
        {
          // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to PDFs that can be opened
          // as a stream. The result returns under pickFileRequestCode.
          Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("application/pdf");
          intent.addCategory(Intent.CATEGORY_OPENABLE);

          startActivityForResult(intent, pickFileRequestCode);
        } 
        catch (ActivityNotFoundException e)
        {
          e.printStackTrace();
          BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.error_occured), R.drawable.error);
          com.crash.reporting.CrashReporter.logException(e);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.error_occured), R.drawable.error);
          com.crash.reporting.CrashReporter.logException(e);
        }
      }
      else
      {
        try
        {
          // The image result returns under AppConfig.imageRequestCode, which onActivityResult
          // handles separately from PDFs.
          ImagePicker.pickImage(TopupRequest.this, AppConfig.imageRequestCode);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
  }


  /**
   * Builds the confirmation text from walletSelection and the stored balance. Confirm sends the
   * request through submitTopup.
   */
  @Override
  public void selectWallet(int walletSel)
  {
    try
    {
        // The balance holds the regular and the DMR wallet balance separated by '|'
        String balance = SessionStore.getBalance();

        // For example, a balance of "150.00|20.00" shows "20.00" for wallet 2 and "150.00" for
        // regular. With no '|', indexOf gives -1, so wallet 2 takes substring(0), the whole
        // string.
        if ( walletSelection == 2) 
        {
          walletType = getResources().getString(R.string.dmr_bal);
          balance = balance.substring(balance.indexOf("|")+1);
        }
        else
        {
          walletType = "Regular";
          if(balance.contains("|"))
            balance = balance.substring(0,balance.indexOf("|"));
        }

        String alertMsg = "Are you sure you want to send topup request? \nTopup Amount : "+ amountField.getText().toString()+"\nWallet Type : "+walletType
          +"\nRequest To : "+ requestPersonLabel +"\nCurrent Bal : "+ balance;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TopupRequest.this);
        alertDialogBuilder.setIcon(R.drawable.confirmation);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(alertMsg);


          alertDialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() 
          {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                        dialog.dismiss();
                        try
                        {
                          submitTopup(TopupRequest.this, walletSelection);
                        }
                        catch (Exception e)
                        {
                          e.printStackTrace();
                        }
            }
          });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {
          @Override
          public void onClick(final DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });

        // Not cancelable, so only Confirm or Cancel closes the dialog, and a tap outside does not
        // count as either.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Closes any bank-list progress dialog so it does not stay attached while the activity is not
    // in the foreground.
    closeProgressDialog();
  }

  @Override
  public void refreshPage() 
  {}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    // A PDF pick is read at once if storage reading is already allowed. Otherwise the permission
    // is requested under the same code, and the read continues in onRequestPermissionsResult.
    if(requestCode == pickFileRequestCode && resultCode == RESULT_OK)
    {
        try
        {
          resultIntent = data;
          if (android.support.v4.content.ContextCompat.checkSelfPermission(TopupRequest.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
          {
              if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(TopupRequest.this, Manifest.permission.READ_EXTERNAL_STORAGE))
              {
                android.support.v4.app.ActivityCompat.requestPermissions(TopupRequest.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pickFileRequestCode);
              }
              else
              {
                android.support.v4.app.ActivityCompat.requestPermissions(TopupRequest.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pickFileRequestCode);
              }
          }
          else
          {
              loadSelectedFile();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          com.crash.reporting.CrashReporter.logException(e);
          BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.error_occured), R.drawable.error);
        }
    }

    // An image is shown as a preview, re-encoded as JPEG at quality 40, and stored in Base64 with
    // type "jpeg".
    if(requestCode == AppConfig.imageRequestCode && resultCode == RESULT_OK)
    {
      proofText.setVisibility(View.GONE);
      receiptImage.setVisibility(View.VISIBLE);

      Bitmap bitmap = ImagePicker.getImageFromResult(this, requestCode, resultCode, data);
      receiptImage.setImageBitmap(bitmap);
      proofData = encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);

      proofName = getFileName(data.getData(), TopupRequest.this);
      proofType = "jpeg";
    }
}

  /**
   * Reads the picked PDF from resultIntent, stores it Base64-encoded with its display name and
   * type "pdf", and shows the name in place of the image preview.
   */
  private void loadSelectedFile()
  {
          try
          {
              proofText.setVisibility(View.VISIBLE);
              receiptImage.setVisibility(View.GONE);
  
              byte[] selectedFileByteData = readFileBytes(resultIntent.getData(), this);
              proofData = encodeBase64(selectedFileByteData);
               proofName = getFileName(resultIntent.getData(), this);
              proofType = "pdf";

              proofText.setText(proofName);
          }
          catch (Exception e)
          {
              e.printStackTrace();
              com.crash.reporting.CrashReporter.logException(e);
              BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.error_occured), R.drawable.error);
          }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      // The code passed with the storage permission request in onActivityResult. A granted result
      // here goes on to read the PDF kept in resultIntent.
      case pickFileRequestCode:
      {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
              try
              {
                loadSelectedFile();
              }
              catch (Exception e)
              {
                BasePage.showMessage(TopupRequest.this, getResources().getString(R.string.error_occured), R.drawable.error);
                e.printStackTrace();
              }
            }
            else
            {
                BasePage.showMessage(TopupRequest.this,"Permission Compulsary",R.drawable.error);
            }

        break;
      }
    }
  }

 /**
  * Sends the request only when a network is available. The result is read from SessionStore's
  * status code and message, not from taskResponse.
  */
 private void submitTopup(final Context con, int walletSel)
  {   
        if (isNetworkAvailable(con))
        {
          TaskRequest task = new TaskRequest(this, new TopupResponseListener()
              {
               @Override
               public void onResponse(String taskResponse)
               {
                  // On status "0" the server message is shown, and OK resets the form. Any other
                  // status shows the message as an error with the form left as it was.
                  if (SessionStore.getStatusCode().equals("0"))
                  {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TopupRequest.this);
                        alertDialogBuilder.setTitle(R.string.app_name);
                        alertDialogBuilder.setMessage(SessionStore.getResponseMessage());

                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() 
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which)
                                    {
                                        // Re-setting the adapter puts the payment spinner back on
                                        // its first row.
                                        paymentSpinner.setAdapter(paymentAdapter);
                                        amountField.setText("");
                                        remarksField.setText("");

                                        bankLabel.setVisibility(View.VISIBLE);
                                        bankSpinner.setVisibility(View.GONE);

                                        walletSelection = 1;
                                        // If admin was checked, this fires the parent listener
                                        // while showBankOptions is still true. That starts a
                                        // bank-list load with code 2 before the flag is cleared
                                        // two lines below.
                                        parentRadio.setChecked(true);
                                        amountField.requestFocus();

                                        showBankOptions = false;

                                        proofName = "";
                                        proofData = "";
                                        proofType = "";
                                        uploadLayout.setVisibility(View.GONE);
                                        // getDrawable with a Theme argument exists only from API
                                        // 21. Older devices use the single-argument form.
                                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                          receiptImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery, null));
                                        else
                                          receiptImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));

                                        dialog.dismiss();
                                    }
                                });

                            alertDialogBuilder.show();
                }
                else
                  BasePage.showMessage(TopupRequest.this, SessionStore.getResponseMessage(), R.drawable.error);

                // Resets to the regular wallet after either outcome, so the next submit starts
                // from wallet 1.
                walletSelection = 1;
              }
          }, String.valueOf(requestModeId), amountField.getText().toString(), String.valueOf(bankId), remarksField.getText().toString(), String.valueOf(walletSel), requestPersonId, accountNumber, proofName, proofType, proofData, "", "", "", "");

		task.execute("TopupRequest");
        }
        else
        {
           // With no network, nothing is sent and the form keeps its values.
           BasePage.showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
        }
  }
}
