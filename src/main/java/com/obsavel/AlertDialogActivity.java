/*
 * Activity that only passes creation on to its AppCompat parent and adds no behaviour of its own.
 */
package com.obsavel;

import android.os.Bundle;

public class AlertDialogActivity extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
