package com.obsavel;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvalia.data.CompanyStatus;
import com.norvalia.listeners.CompanyStatusListener;
import com.norvalia.model.SessionStore;
import com.norvalia.tasks.CompanyStatusRequest;

import java.util.ArrayList;

/**
 * Topup Received: the member's own top-up requests and what came of them (GetCompanyStatus), a
 * plain row each; the back end's "No Record Found" when there are none.
 */
public class TopupReceiveList extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> rows = new ArrayList<>();
        setContentView(R.layout.reportlist);
        setTitle(R.string.topuprcv);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ((ListView) findViewById(R.id.list_report)).setAdapter(adapter);
        new CompanyStatusRequest(this, SessionStore.getMobileNumber(), SessionStore.getPassword(), new CompanyStatusListener() {
            @Override
            public void onStatusLoaded(ArrayList<CompanyStatus> results) {
                if (results.isEmpty()) showMessage(TopupReceiveList.this, SessionStore.getResponseMessage(), R.drawable.error);
                for (CompanyStatus request : results) {
                    rows.add(request.getDate() + "  " + request.getCode() + "  Rs " + request.getAmount() + "  to " + request.getName()
                            + "\n" + request.getStatus() + "  " + request.getRemark());
                }
                adapter.notifyDataSetChanged();
            }
        }, "NAME", "CODE", "STATUS", "DATE", "AMOUNT").start("GetCompanyStatus");
    }

    /** Back returns to the report list, which finished when it opened this screen. */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, ReportList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
