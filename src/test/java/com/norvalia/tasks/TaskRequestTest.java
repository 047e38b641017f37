package com.norvalia.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.norvalia.BackendTest;
import com.norvalia.model.SessionStore;
import com.obsavel.AlertDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TaskRequestTest extends BackendTest {

    private String result;

    private void changePassword(String oldPassword, String newPassword) {
        Activity activity = Robolectric.buildActivity(AlertDialogActivity.class).setup().get();
        result = null;
        new TaskRequest(activity, r -> result = r, oldPassword, newPassword).execute("ChangePassword");
        waitFor(() -> result != null);
    }

    @Test
    public void changePasswordRoundTripChangesItAtTheBackEnd() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        changePassword("Ravi@1234", "Ravi@9999");
        assertEquals("0", result);
        assertEquals("0", SessionStore.getStatusCode());
        assertEquals("Ravi@9999", server.state().memberByMobile("9000000004").password);
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheBackEnd() throws Exception {
        loginAs("9000000004", "Ravi@1234");
        changePassword("Wrong@1234", "Ravi@9999");
        assertNotEquals("0", result);
        assertEquals(result, SessionStore.getStatusCode());
        assertNotEquals("", SessionStore.getResponseMessage());
        assertEquals("Ravi@1234", server.state().memberByMobile("9000000004").password);
    }
}
