package com.obsavel;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the support phone number. */
public class ContactUs extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactus);
        setTitle(R.string.contactus);
        ((TextView) findViewById(R.id.support_phone)).setText("Support: " + supportPhone);
    }

    /** Back returns to HomePage, which the drawer finished on the way here. */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomePage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
