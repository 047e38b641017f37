package com.obsavel;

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
}
