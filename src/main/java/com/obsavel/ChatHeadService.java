/*
 * Keeps a chat icon floating above other apps in its own window and lets the user drag it.
 * onCreate adds the icon through WindowManager. A touch listener then moves that window by how far
 * the finger has travelled since the touch began, and onDestroy removes the window.
 */
package com.obsavel;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ChatHeadService extends Service {

    private WindowManager windowManager;
    private ImageView chatHead;

    private boolean isMoving = false;


    @Override
    public IBinder onBind(Intent intent) {

        // Not used
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        chatHead = new ImageView(this);
        chatHead.setImageResource(android.R.drawable.sym_action_chat);

        // The icon is an overlay window sized to its content. FLAG_NOT_FOCUSABLE keeps key input
        // going to the app underneath, and TRANSLUCENT allows the icon's transparency.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With top-left gravity, x and y are measured from the screen's top-left corner. The icon
        // starts 100 pixels down.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;

        windowManager.addView(chatHead, params);

        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // These hold the window position and raw finger position captured at ACTION_DOWN,
            // which each move is measured from.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        return true;
                    case MotionEvent.ACTION_UP:

                        // The lift is consumed, so the icon gets no click.
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        //calculate new movelocation moved

                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //update layout with the moved location
                        windowManager.updateViewLayout(chatHead, params);

                        return true;
                }
                // Other actions, such as cancel, are not consumed.
                return false;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatHead != null) windowManager.removeView(chatHead);
    }
}
