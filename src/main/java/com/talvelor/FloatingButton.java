/*
 * Shows a draggable launcher-icon overlay above other apps and locks the screen when it is tapped.
 * A single static ImageView is created on the first add and reused, so adding and removing act on
 * the same view. Removal only happens while the view is shown. The touch listener moves the
 * overlay by the finger's offset from where the touch began, and treats a release within 200 ms of
 * the press as a tap that calls DeviceAdminHelper.lockScreen.
 */
package com.talvelor;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import ara.android.unlockscreenpro.R;

public class FloatingButton {

    private static final String TAG = FloatingButton.class.getSimpleName();
    /**
     * Created with the context of the first addFloatingView call and not reset to null in this
     * class.
     */
    private static ImageView floatingView;
    /**
     * Press time of the current touch, which ACTION_UP compares against to tell taps from drags.
     */
    private static long lastTapTime = -1;

    public static void removeFloatingView() {
        // The view's own context supplies the window manager it was added with, and the isShown
        // check skips removal when the view is not on screen.
        if (floatingView != null && floatingView.getContext() != null && floatingView.isShown()) {
            WindowManager wm = (WindowManager) floatingView.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(floatingView);
        }
    }

    public static void addFloatingView(final Context context) {
        if (floatingView == null) {
            floatingView = new ImageView(context);
            floatingView.setClickable(true);
            floatingView.setMaxWidth(40);
            floatingView.setMaxHeight(40);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                floatingView.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher, null));
            } else {
                //noinspection deprecation
                floatingView.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher));
            }
        }

        // The view is only attached when it is not already shown, so repeated calls do not add it
        // twice. A new LayoutParams starts at x and y of 0 each time.
        if (!floatingView.isShown()) {
            // TYPE_PHONE draws above other apps, and FLAG_NOT_FOCUSABLE lets key input go to the
            // window beneath.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

            params.setTitle("");
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            windowManager.addView(floatingView, params);

            // The listener captures these params and this windowManager, so each move updates the
            // window that was just added.
            floatingView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The window and finger positions at the press are saved so that moves
                            // apply as offsets from them.
                            initialX = params.x;
                            initialY = params.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            lastTapTime = System.currentTimeMillis();
                            break;

                        case MotionEvent.ACTION_UP:
                            // A short tap locks the screen, a longer touch only drags the button
                            if (System.currentTimeMillis() - lastTapTime < 200) {
                                DeviceAdminHelper.lockScreen();
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // For example, a press at raw (300, 500) with params at (0, 0) that
                            // moves to (340, 480) sets params to (40, -20).
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);

                            windowManager.updateViewLayout(floatingView, params);
                            break;
                    }

                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }
            });
        }
    }
}
