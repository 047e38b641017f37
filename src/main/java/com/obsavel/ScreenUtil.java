/*
 * Holds screen metrics in static fields that are filled once, when the class is first loaded: the
 * display density from the application's resources and the default display's size in pixels.
 * updateScreenSize can be called again to refresh screenSize in place. getNavBarHeight reads a
 * view's stable bottom inset by reflection on hidden View internals. statusBarHeight is not
 * assigned in this class.
 */
package com.obsavel;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.norvalia.AppController;

import java.lang.reflect.Field;

public class ScreenUtil {
    /**
     * Holds 1 only until the static block replaces it with the real density.
     */
    public static float density = 1;
    /**
     * A single shared Point that updateScreenSize overwrites, so callers holding this reference
     * see the new size.
     */
    public static Point screenSize = new Point();
    public static int statusBarHeight;

    static {
        // Runs on first use of the class, so AppController.getInstance() must already return the
        // application.
        density = AppController.getInstance().getResources().getDisplayMetrics().density;
        updateScreenSize();
    }

    public static int getNavBarHeight(View view) {
        int navbarHeight = 0;
        if (view != null) {
            // Returns 0 for a null view and below API 21; stable insets are read only from
            // Lollipop up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return navbarHeight;
            try {
                Field f = View.class.getDeclaredField("mAttachInfo");
                f.setAccessible(true);
                // mAttachInfo is null while the view is not attached to a window, and then the
                // result stays 0.
                Object attachInfo = f.get(view);
                if (attachInfo != null) {
                    f = attachInfo.getClass().getDeclaredField("mStableInsets");
                    f.setAccessible(true);
                    Rect insets = (Rect) f.get(attachInfo);
                    navbarHeight = insets.bottom;
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                com.crash.reporting.CrashReporter.logException(exc);
            }
        }
        return navbarHeight;
    }

    public static void updateScreenSize() {
        try {
            WindowManager wm = (WindowManager) AppController.getInstance().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    // Below API 13 the deprecated width and height getters are used; later levels
                    // fill the Point through getSize.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                        screenSize.set(display.getWidth(), display.getHeight());
                    } else {
                        display.getSize(screenSize);
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            com.crash.reporting.CrashReporter.logException(exc);
        }
    }
}
