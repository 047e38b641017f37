/*
 * Creates ChatHeadService with Robolectric, takes the view it adds to the window manager, and
 * checks that the view measures to a non-zero size. It then sends a touch down and a move to the
 * view and checks that its window layout params shift by the finger's travel. Destroying the
 * service must leave the window manager with no views.
 */
package com.obsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadServiceTest {

    @Test
    public void theChatHeadIsSeenAndDraggingMovesItByTheFingersTravel() {
        ServiceController<ChatHeadService> controller = Robolectric.buildService(ChatHeadService.class).create();
        WindowManager windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // The first view added to the window manager is the one under test.
        View chatHead = windows.getViews().get(0);
        // UNSPECIFIED specs let the view take its own size, so the size check is not shaped by any
        // parent limit.
        chatHead.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(chatHead.getMeasuredWidth() > 0 && chatHead.getMeasuredHeight() > 0);

        long now = SystemClock.uptimeMillis();
        chatHead.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50f, 60f, 0));
        // The finger travels +30 in x (50 to 80) and -40 in y (60 to 20); the asserted params 30
        // and 60 are the start position plus that travel.
        chatHead.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80f, 20f, 0));

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHead.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(60, params.y);

        controller.destroy();
        // Destroying the service removes its view, so the window manager's view list is empty.
        assertEquals(0, windows.getViews().size());
    }
}
