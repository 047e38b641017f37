/*
 * Lets a member send identity-document numbers and photos for KYC, either for themselves or, at
 * the level just below retailer, for a member chosen from a suggestion list. Each image view opens
 * an ImagePicker whose callback stores the picture as Base64 text with a format tag, in fields
 * that uploadKyc later reads. The submit button checks the numbers and calls uploadKyc, which
 * packs everything with memberId into a SOAP request, posts it, and reads a JSON status out of the
 * reply. A success resets the previews, the number fields and the stored images, so pictures have
 * to be picked again before the next upload.
 */
package com.obsavel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.norvalia.AppConfig;
import com.norvalia.BasePage;
import com.norvalia.SoapBuilder;
import com.norvalia.model.MemberModel;
import com.norvalia.model.SessionStore;
import com.norvalia.picker.ImagePicker;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.obsavel.adapter.FirmAutoCompleteAdapter;
import com.obsavel.util.CrashHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class KYCUpload extends BaseActivity {
    private TextInputEditText panCardNoField, aadhaarCardNoField, drivingNoField, electionNoField, gstNoField;
    private ImageView panCardImage, aadhaarCardImage, drivingCardImage, electionCardImage, gstImage;
    private RadioButton selfRadioButton;
    private AutoCompleteTextView memberAutoComplete;
    /**
     * Stays null unless the member-picker branch in onCreate runs and getMemberList returns a
     * list. memberAdapter is created only in that case.
     */
    private ArrayList<MemberModel> memberList = null;
    private FirmAutoCompleteAdapter memberAdapter;
    /**
     * Holds the Self radio button and the member search box, and is shown only at the level just
     * below retailer.
     */
    private LinearLayout memberLayout;

    /**
     * The image-picked callbacks assign these, and a successful upload sets them back to null. A
     * value stays null until a picture of that kind is picked, and any null is passed into the
     * request as is.
     */
    private String panCardImageData, aadhaarCardImageData, drivingCardImageData, electionCardImageData, gstImageData;
    /**
     * Each format is "png" or "jpg" and is set together with the matching data field. A picked
     * ".jpeg" file is also tagged "jpg".
     */
    private String panCardImageFormat, aadhaarCardImageFormat, drivingCardImageFormat, electionCardImageFormat, gstImageFormat;

    private Button submitButton;
    /**
     * The member the upload is made for. It is sent as is, so after Self is unchecked it stays ""
     * until a suggestion is picked.
     */
    private String memberId = "";

    /**
     * The first Back press closes an open drawer. Otherwise it goes to HomePage with CLEAR_TOP,
     * which drops the activities above an existing HomePage in the task, and finishes this screen.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            Intent intent = new Intent(this, HomePage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_kycupload);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.statusBarColor)));
        // The title is wrapped in a font tag so that it shows in white on the status-bar-coloured
        // action bar.
        actionBar.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + getResources().getString(R.string.kyc_upload) + "</font>"));

        panCardNoField = (TextInputEditText) findViewById(R.id.proof_pancard_no);
        aadhaarCardNoField = (TextInputEditText) findViewById(R.id.proof_aadhaarcard_no);
        drivingNoField = (TextInputEditText) findViewById(R.id.proof_driving_no);
        electionNoField = (TextInputEditText) findViewById(R.id.proof_election_no);
        gstNoField = (TextInputEditText) findViewById(R.id.proof_gst_no);
        panCardImage = (ImageView) findViewById(R.id.proof_pancard_image);
        aadhaarCardImage = (ImageView) findViewById(R.id.proof_aadhaarcard_image);
        drivingCardImage = (ImageView) findViewById(R.id.proof_driving_image);
        electionCardImage = (ImageView) findViewById(R.id.proof_election_image);
        gstImage = (ImageView) findViewById(R.id.proof_gst_image);
        selfRadioButton = (RadioButton) findViewById(R.id.rdbSelf);
        memberAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoCompleteMember);
        memberLayout = (LinearLayout) findViewById(R.id.memberLayou);
        submitButton = (Button) findViewById(R.id.submitBtn);

        // Defaults to the signed-in member, so users who get no member picker always upload for
        // themselves.
        memberId = SessionStore.getMemberId();

        // The member picker is offered only when memberLevel is exactly one below retailerLevel.
        // For example, with retailerLevel 5 only level 4 sees it, and every other level gets the
        // layout hidden.
        if (AppConfig.memberLevel == AppConfig.retailerLevel - 1) {
            memberLayout.setVisibility(View.VISIBLE);
            // If this returns null, no adapter or listeners are attached, so the visible radio
            // button and search box have no effect and memberId keeps the member's own id.
            memberList = getMemberList(this, "");
            if (memberList != null) {
                memberAdapter = new FirmAutoCompleteAdapter(this, R.layout.autocompletetextview_layout, memberList);
                // Suggestions appear only after three characters have been typed.
                memberAutoComplete.setThreshold(3);
                memberAutoComplete.setAdapter(memberAdapter);
                selfRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Checking Self hides the search box and restores the member's own id.
                        // Unchecking it shows the box and blanks memberId until a suggestion is
                        // chosen.
                        if (isChecked) {
                            memberAutoComplete.setVisibility(View.GONE);
                            memberId = SessionStore.getMemberId();
                        } else {
                            memberAutoComplete.setVisibility(View.VISIBLE);
                            memberId = "";
                        }
                    }
                });

                memberAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The position i refers to the adapter's current entries, so the count is
                        // checked before getMember is asked for it.
                        if (memberAdapter.getCount() > 0) {
                            try {
                                hideKeyboard(KYCUpload.this);
                                MemberModel member = memberAdapter.getMember(i);
                                assert member != null;
                                memberId = member.getMemberId();
                            } catch (Exception ex) {
                                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(KYCUpload.this));
                            }
                        }
                    }
                });
            }
        } else {
            memberLayout.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String panNo = panCardNoField.getText().toString();
                    String aadhaarCardNo = aadhaarCardNoField.getText().toString();
                    String electionCardNo = electionNoField.getText().toString();
                    String gstNo = gstNoField.getText().toString();
                    String drivingNo = drivingNoField.getText().toString();
                    // PAN is required, plus at least one other number. For example, PAN with only
                    // GST filled passes, while PAN alone shows the message and focuses the Aadhaar
                    // field. Lengths are not trimmed, so a single space counts as filled, and
                    // images are not checked at all.
                    if (panNo.length() > 0) {
                        if (aadhaarCardNo.length() > 0 || electionCardNo.length() > 0 || gstNo.length() > 0 || drivingNo.length() > 0) {
                            uploadKyc(panNo, aadhaarCardNo, electionCardNo, gstNo, drivingNo);
                        } else {
                            BasePage.showMessage(KYCUpload.this, "Please Enter Details Of Aadhaar Card OR Driving License OR Election Card OR GST No.", R.drawable.error);
                            aadhaarCardNoField.requestFocus();
                        }
                    } else {
                        BasePage.showMessage(KYCUpload.this, "Enter Pan Number", R.drawable.error);
                        panCardNoField.requestFocus();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Choosing a PAN picture runs an ImagePicker callback that accepts the URI only if its
        // text contains ".jpg", ".jpeg" or ".png". A rejected pick shows the message and keeps
        // whatever was stored before.
        panCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImagePicker(KYCUpload.this, 0)
                        .setOnImagePickedListener(new ImagePicker.OnImagePickedListener() {
                            @Override
                            public void onImagePicked(Uri uri) {
                                if (uri.toString().contains(".jpg") || uri.toString().contains(".jpeg") || uri.toString().contains(".png")) {
                                    panCardImage.setImageURI(uri);
                                    Bitmap bitmap = BasePage.getBitmapFromUri(KYCUpload.this, uri);
                                    // If ".png" appears anywhere in the URI, PNG is chosen;
                                    // otherwise JPEG is used. For example, "scan.jpeg" becomes
                                    // JPEG at quality 40 with format "jpg". Bitmap.compress
                                    // ignores the quality value for PNG, which is lossless.
                                    if (uri.toString().contains(".png")) {
                                        panCardImageFormat = "png";
                                        panCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 40);
                                    } else {
                                        panCardImageFormat = "jpg";
                                        panCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);
                                    }
                                } else {
                                    BasePage.showMessage(KYCUpload.this, "Support Only Image Formats(JPG,PNG)", R.drawable.error);
                                }
                            }
                        })
                        .setImageName("PanCard")
                        .setFolderName("ExampleKYCFolder")
                        .setColor(Color.CYAN)
                        .setOnDismissListener(new ImagePicker.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        })
                        .show();
            }
        });

        // This mirrors the PAN handler, with the same extension check and format choice, but
        // writes the Aadhaar preview, data and format.
        aadhaarCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImagePicker(KYCUpload.this, 0)
                        .setOnImagePickedListener(new ImagePicker.OnImagePickedListener() {
                            @Override
                            public void onImagePicked(Uri uri) {
                                if (uri.toString().contains(".jpg") || uri.toString().contains(".jpeg") || uri.toString().contains(".png")) {
                                    aadhaarCardImage.setImageURI(uri);
                                    Bitmap bitmap = BasePage.getBitmapFromUri(KYCUpload.this, uri);
                                    if (uri.toString().contains(".png")) {
                                        aadhaarCardImageFormat = "png";
                                        aadhaarCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 40);
                                    } else {
                                        aadhaarCardImageFormat = "jpg";
                                        aadhaarCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);
                                    }
                                } else {
                                    BasePage.showMessage(KYCUpload.this, "Support Only Image Formats(JPG,PNG)", R.drawable.error);
                                }
                            }
                        })
                        .setImageName("AadharCard")
                        .setFolderName("ExampleKYCFolder")
                        .setColor(Color.CYAN)
                        .setOnDismissListener(new ImagePicker.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        })
                        .show();
            }
        });

        // This mirrors the PAN handler for the driving-licence preview, data and format.
        drivingCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImagePicker(KYCUpload.this, 0)
                        .setOnImagePickedListener(new ImagePicker.OnImagePickedListener() {
                            @Override
                            public void onImagePicked(Uri uri) {
                                if (uri.toString().contains(".jpg") || uri.toString().contains(".jpeg") || uri.toString().contains(".png")) {
                                    drivingCardImage.setImageURI(uri);
                                    Bitmap bitmap = BasePage.getBitmapFromUri(KYCUpload.this, uri);
                                    if (uri.toString().contains(".png")) {
                                        drivingCardImageFormat = "png";
                                        drivingCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 40);
                                    } else {
                                        drivingCardImageFormat = "jpg";
                                        drivingCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);
                                    }
                                } else {
                                    BasePage.showMessage(KYCUpload.this, "Support Only Image Formats(JPG,PNG)", R.drawable.error);
                                }
                            }
                        })
                        .setImageName("DrivingCard")
                        .setFolderName("ExampleKYCFolder")
                        .setColor(Color.CYAN)
                        .setOnDismissListener(new ImagePicker.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        })
                        .show();
            }
        });

        // This mirrors the PAN handler for the election-card preview, data and format.
        electionCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImagePicker(KYCUpload.this, 0)
                        .setOnImagePickedListener(new ImagePicker.OnImagePickedListener() {
                            @Override
                            public void onImagePicked(Uri uri) {
                                if (uri.toString().contains(".jpg") || uri.toString().contains(".jpeg") || uri.toString().contains(".png")) {
                                    electionCardImage.setImageURI(uri);
                                    Bitmap bitmap = BasePage.getBitmapFromUri(KYCUpload.this, uri);
                                    if (uri.toString().contains(".png")) {
                                        electionCardImageFormat = "png";
                                        electionCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 40);
                                    } else {
                                        electionCardImageFormat = "jpg";
                                        electionCardImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);
                                    }
                                } else {
                                    BasePage.showMessage(KYCUpload.this, "Support Only Image Formats(JPG,PNG)", R.drawable.error);
                                }
                            }
                        })
                        .setImageName("ElectionCard")
                        .setFolderName("ExampleKYCFolder")
                        .setColor(Color.CYAN)
                        .setOnDismissListener(new ImagePicker.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        })
                        .show();
            }
        });

        // This mirrors the PAN handler for the GST preview, data and format.
        gstImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ImagePicker(KYCUpload.this, 0)
                        .setOnImagePickedListener(new ImagePicker.OnImagePickedListener() {
                            @Override
                            public void onImagePicked(Uri uri) {
                                if (uri.toString().contains(".jpg") || uri.toString().contains(".jpeg") || uri.toString().contains(".png")) {
                                    gstImage.setImageURI(uri);
                                    Bitmap bitmap = BasePage.getBitmapFromUri(KYCUpload.this, uri);
                                    if (uri.toString().contains(".png")) {
                                        gstImageFormat = "png";
                                        gstImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 40);
                                    } else {
                                        gstImageFormat = "jpg";
                                        gstImageData = BasePage.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 40);
                                    }
                                } else {
                                    BasePage.showMessage(KYCUpload.this, "Support Only Image Formats(JPG,PNG)", R.drawable.error);
                                }
                            }
                        })
                        .setImageName("GSTNO")
                        .setFolderName("ExampleKYCFolder")
                        .setColor(Color.CYAN)
                        .setOnDismissListener(new ImagePicker.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Members at retailer level or above get menu_rt. Lower levels get the sign-out menu.
        if (AppConfig.memberLevel >= AppConfig.retailerLevel)
            getMenuInflater().inflate(R.menu.menu_rt, menu);
        else
            getMenuInflater().inflate(R.menu.menu_signout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, including unmatched ones, so the superclass never
        // handles a menu selection here.
        switch (item.getItemId()) {
            case R.id.action_recharge_status:
                showRechargeStatus(this);
                return true;
            case R.id.action_signout:
                logout(this);
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * With a network available, this shows the progress dialog, builds the request from memberId
     * and the five number, data and format triples, wraps it in a "MemberKYCUpload" SOAP envelope
     * and posts it to Service.asmx. The two callbacks close the dialog and report the outcome.
     * Without a network, only a message is shown.
     */
    private void uploadKyc(String panNo, String aadhaarNo, String electionNo, String gstNo, String drivingNo) {
        try {
            if (BasePage.isNetworkAvailable(this)) {
                BasePage.showProgressDialog(this);

                // Each document is passed as number, Base64 data and format. Driving comes before
                // election here, while uploadKyc takes election before driving, so the values are
                // matched by name and not by position.
                String requestXml = SoapBuilder.kycUploadRequest("MKU", memberId, panNo, panCardImageData, panCardImageFormat, aadhaarNo, aadhaarCardImageData, aadhaarCardImageFormat,
                        drivingNo, drivingCardImageData, drivingCardImageFormat, electionNo, electionCardImageData, electionCardImageFormat, gstNo, gstImageData, gstImageFormat);
                final String envelope = new BasePage().buildSoapRequest(requestXml, "MemberKYCUpload");
                // The envelope is sent as raw bytes with the SOAP 1.2 content type. On Android,
                // String.getBytes() encodes as UTF-8.
                AndroidNetworking.post(com.norvalia.data.UrlConfig.getBaseUrl() + "Service.asmx")
                        .setContentType("application/soap+xml")
                        .addByteBody(envelope.getBytes())
                        .setTag("MemberKYCUpload")
                        .setPriority(Priority.HIGH)
                        .build()
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError error) {
                                BasePage.closeProgressDialog();
                                // A non-zero code means the server answered, so its code and body
                                // are logged. A code of 0 carries only the detail. Both cases end
                                // with the same generic message.
                                if (error.getErrorCode() != 0) {
                                    Log.d("AppDebug", "onError errorCode : " + error.getErrorCode());
                                    Log.d("AppDebug", "onError errorBody : " + error.getErrorBody());
                                    Log.d("AppDebug", "onError errorDetail : " + error.getErrorDetail());
                                } else {
                                    Log.d("AppDebug", "onError errorDetail : " + error.getErrorDetail());
                                }
                                BasePage.showMessage(KYCUpload.this, KYCUpload.this.getResources().getString(R.string.error_occured), R.drawable.error);
                            }

                            @Override
                            public void onResponse(String responce) {
                                // The dialog is closed and the reply is parsed only when the
                                // response text is not empty.
                                if (!responce.isEmpty()) {
                                    BasePage.closeProgressDialog();
                                    try {
                                        // This takes the text from the first "{" to the last "}"
                                        // inclusive. For example, "<r>{"MRRESP":{"STCODE":0}}</r>"
                                        // gives the JSON object. If there is no "{", indexOf
                                        // returns -1, substring throws, and the catch below shows
                                        // the generic error.
                                        String jsonStr = responce.substring(responce.indexOf("{"), responce.lastIndexOf("}") + 1);
                                        JSONObject jsonObject = new JSONObject(jsonStr);
                                        Log.d("AppDebug", "" + jsonObject);
                                        jsonObject = jsonObject.getJSONObject("MRRESP");

                                        // An STCODE of 0 is success. Any other code shows the
                                        // server's STMSG as an error and leaves the inputs in
                                        // place for another try.
                                        if (jsonObject.getInt("STCODE") == 0) {
                                            BasePage.showMessage(KYCUpload.this, jsonObject.getString("STMSG"), R.drawable.success);
                                            // The two-argument getDrawable with a theme exists
                                            // from API 21 (Lollipop). Older devices use the
                                            // one-argument form to reset the previews to the
                                            // gallery icon.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                panCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery, null));
                                                aadhaarCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery, null));
                                                drivingCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery, null));
                                                electionCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery, null));
                                                gstImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery, null));
                                            }else{
                                                panCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                                                aadhaarCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                                                drivingCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                                                electionCardImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                                                gstImage.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_gallery));
                                            }

                                            // The number fields are cleared, and the stored image
                                            // data and formats go back to null like the previews.
                                            panCardImageData = aadhaarCardImageData = drivingCardImageData = electionCardImageData = gstImageData = null;
                                            panCardImageFormat = aadhaarCardImageFormat = drivingCardImageFormat = electionCardImageFormat = gstImageFormat = null;
                                            panCardNoField.setText("");
                                            aadhaarCardNoField.setText("");
                                            drivingNoField.setText("");
                                            electionNoField.setText("");
                                            gstNoField.setText("");
                                        } else {
                                            BasePage.showMessage(KYCUpload.this, jsonObject.getString("STMSG"), R.drawable.error);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        BasePage.showMessage(KYCUpload.this, KYCUpload.this.getResources().getString(R.string.error_occured), R.drawable.error);
                                    }
                                }
                            }
                        });
            } else {
                // No dialog is shown and no request is made when the network check fails.
                showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
