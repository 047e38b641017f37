/*
 * Stops the app's shared Volley queue, builds a ChangePassword and a ChangeSMSPin TaskRequest,
 * then restarts the queue so both go out together. Each listener copies SessionStore's response
 * message as soon as it is called. Each request must then end with its own failure message, "Old
 * password is incorrect" or "Old SMS PIN is incorrect", which shows the two replies were not
 * mixed.
 */
package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.norvalia.AppController;
import com.norvalia.BackendTest;
import com.norvalia.model.SessionStore;
import com.obsavel.AlertDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TaskRequestTest extends BackendTest {

    @Test
    public void tasksSentAtOnceAreEachSentAndAnsweredOnTheirOwn() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        String[] replies = new String[2];
        // The queue sends neither until both are built, as when it is busy.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop();
        // SessionStore is shared, so the message is copied at call time; read later, it could
        // already hold the other reply's message.
        new TaskRequest(activity, code -> replies[0] = SessionStore.getResponseMessage(), "Wrong@123", "New@1234").execute("ChangePassword");
        new TaskRequest(activity, code -> replies[1] = SessionStore.getResponseMessage(), "9999", "1234").execute("ChangeSMSPin");
        queue.start();
        waitFor(() -> replies[0] != null && replies[1] != null);
        assertEquals("Old password is incorrect", replies[0]);
        assertEquals("Old SMS PIN is incorrect", replies[1]);
    }
}
