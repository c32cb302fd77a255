/*
 * Turns the touch events of the view it is attached to into three abstract callbacks: each event
 * goes to a GestureDetector, whose listener reports a tap as onTouchClick and a wide enough, fast
 * enough, mostly horizontal fling as onSwipeRight or onSwipeLeft by its direction.
 */
package com.syrotia.android.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a mostly horizontal fling into onSwipeLeft / onSwipeRight and a tap
 * into onTouchClick.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener {

    /**
     * Both limits are compared with absolute values, the distance in pixels and the fling speed in
     * pixels per second, so direction plays no part in passing them.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public SwipeGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture, so the rest of it reaches this detector.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTouchClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without the starting event no distance can be measured, so the fling is left
                // unhandled.
                if (e1 == null) {
                    return false;
                }
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // Example: a fling going 150 px right and 40 px down at 300 px/s passes all three
                // tests and calls onSwipeRight; one going 80 px across fails the distance limit;
                // one going 120 across and 130 down counts as vertical and is ignored.
                if (Math.abs(distanceX) <= Math.abs(distanceY) || Math.abs(distanceX) < SWIPE_DISTANCE
                        || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's result is returned so the view knows whether this listener used the
        // event.
        return gestureDetector.onTouchEvent(event);
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    public abstract void onTouchClick();
}
