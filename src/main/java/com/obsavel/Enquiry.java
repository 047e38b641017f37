/*
 * Collects a prospective member's details and sends them as a MemberRegistration task. It sends
 * only once a first name, a 10-character mobile number and a member type are present and the
 * device is online. The result code picks a success or an error icon for the server's message.
 */
package com.obsavel;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvalia.listeners.TopupResponseListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.TaskRequest;

/**
 * The new-member enquiry, reached from the login screen. The member type is picked in
 * MemberTypeDialogFragment, which writes memberTypeId and memberTypeText.
 */
public class Enquiry extends BaseActivity {

    public static TextView memberTypeText;
    public static String memberTypeId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enquiry);
        // The static id outlives earlier Enquiry screens, so it is cleared here. Otherwise a type
        // picked last time would pass the check below without the new label showing it.
        memberTypeId = "";
        memberTypeText = (TextView) findViewById(R.id.member_type);
        memberTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MemberTypeDialogFragment().show(getFragmentManager(), "memberType");
            }
        });
        ((Button) findViewById(R.id.btn_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Every value is trimmed, so a first name of only spaces counts as empty.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    void submit() {
        // The state id is taken from the stateID array at the spinner's position, so that array
        // must list ids in the same order as the spinner's entries. It is looked up on every
        // press, before validation.
        String stateId = getResources().getStringArray(R.array.stateID)[((Spinner) findViewById(R.id.state)).getSelectedItemPosition()];
        if (text(R.id.fname).length() == 0) {
            showMessage(this, getResources().getString(R.string.plsenterfname), R.drawable.error);
        } else if (text(R.id.mobile).length() != 10) {
            showMessage(this, getResources().getString(R.string.plsenterdigitmobno), R.drawable.error);
        } else if (memberTypeId.length() == 0) {
            showMessage(this, "Please select member type", R.drawable.error);
        } else if (!isNetworkAvailable(this)) {
            showMessage(this, getResources().getString(R.string.checkinternet), R.drawable.error);
        } else {
            new TaskRequest(this, new TopupResponseListener() {
                @Override
                public void onResponse(String result) {
                    showMessage(Enquiry.this, SessionStore.getResponseMessage(), result.equals("0") ? R.drawable.success : R.drawable.error);
                }
            }, text(R.id.fname), text(R.id.mobile), text(R.id.email), text(R.id.address), text(R.id.lname), text(R.id.firm),
                    text(R.id.city), text(R.id.pincode), stateId, memberTypeId, "", "", text(R.id.remarks), "").execute("MemberRegistration");
        }
    }
}
