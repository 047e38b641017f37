/*
 * Shows the chat lines stored for the session's mobile number and sends new ones as SOAP requests
 * through the inherited postSoapRequest. onCreate prunes old rows, binds the adapter to the
 * messages list and loads it. A send the server accepts with STCODE "0" is stored locally as "Me",
 * clears the input and reloads the list. onResume stops ChatHeadService and onStop starts it
 * again.
 */
package com.obsavel;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norvalia.HelperLib.AppDatabaseHelper;
import com.norvalia.RequestBuilder;
import com.norvalia.model.SessionStore;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Chat with support: the member's kept messages, older ones dropped, and a box to send a new one.
 * While the member is away from this screen the chat head floats over other apps.
 */
public class Chat_main_Activity extends BaseActivity {

    AppDatabaseHelper db;
    /**
     * The adapter's backing list; showMessages refills this same instance, so it must not be
     * replaced.
     */
    final ArrayList<String> messages = new ArrayList<>();
    ArrayAdapter<String> adapter;
    EditText messageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        setTitle(SessionStore.getChatMenuName());
        db = new AppDatabaseHelper(this);
        // Runs before showMessages, so pruned rows are never shown.
        db.deleteMessagesOlderThan(AppDatabaseHelper.oldChatTable, -24);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages);
        ((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
        messageInput = (EditText) findViewById(R.id.chat_message);
        ((Button) findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageInput.getText().toString().trim();
                // Blank input and the no-network case are both ignored without any message.
                if (message.length() > 0 && isNetworkAvailable(Chat_main_Activity.this)) send(message);
            }
        });
        showMessages();
    }

    void showMessages() {
        messages.clear();
        // Each row for this number becomes "UserType: Message", such as "Me: hello". A null cursor
        // leaves the list empty.
        Cursor rows = db.queryWhereEquals(AppDatabaseHelper.oldChatTable, "MobileNumber", SessionStore.getMobileNumber());
        if (rows != null) {
            while (rows.moveToNext()) {
                messages.add(rows.getString(rows.getColumnIndex("UserType")) + ": " + rows.getString(rows.getColumnIndex("Message")));
            }
            rows.close();
        }
        adapter.notifyDataSetChanged();
    }

    void keep(String userType, String message) {
        // Local time in yyyy-MM-dd HH:mm:ss form, stored with the row.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        db.insertChatMessage(AppDatabaseHelper.oldChatTable, SessionStore.getMobileNumber(), userType, message, now);
    }

    void send(final String message) {
        postSoapRequest(RequestBuilder.chatMessageRequest(message), "SendChatMessage", "Chat_Req",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The JSON between the first "{" and the last "}" is parsed. A missing
                            // brace, MRRESP, STCODE or STMSG throws into the catch below.
                            JSONObject reply = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)).getJSONObject("MRRESP");
                            if (reply.getString("STCODE").equals("0")) {
                                // Stored only after the server accepts it, so a refused message
                                // keeps its text in the box for another try.
                                keep("Me", message);
                                messageInput.setText("");
                                showMessages();
                                showMessage(Chat_main_Activity.this, reply.getString("STMSG"), R.drawable.success);
                            } else {
                                showMessage(Chat_main_Activity.this, reply.getString("STMSG"), R.drawable.error);
                            }
                        } catch (Exception e) {
                            com.crash.reporting.CrashReporter.logException(e);
                            showMessage(Chat_main_Activity.this, getString(R.string.error_occured), R.drawable.error);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure nothing is stored and the input is kept.
                showMessage(Chat_main_Activity.this, getErrorMessage(Chat_main_Activity.this, "Chat", error), R.drawable.error);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onStop, so the chat head shows only while this screen is not visible.
        stopService(new Intent(this, ChatHeadService.class));
    }

    /** Back returns to HomePage, which the drawer finished on the way here. */
    @Override
    public void onBackPressed() {
        // With CLEAR_TOP, an existing HomePage in the task is brought forward and the activities
        // above it close.
        startActivity(new Intent(this, HomePage.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onStop() {
        // Started before super.onStop runs.
        startService(new Intent(this, ChatHeadService.class));
        super.onStop();
    }
}
