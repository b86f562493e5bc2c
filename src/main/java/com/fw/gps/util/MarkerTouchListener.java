/*
 * Gives a view press feedback and tap detection. A press inside switches to the pressed
 * background, a release inside reports a tap after the system tap timeout, and a cancel ends the
 * press without a tap. Subclasses receive the tap through onMarkerTapped.
 */
package com.fw.gps.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

public abstract class MarkerTouchListener implements View.OnTouchListener {
    private final View view;

    private final int normalBackgroundRes;

    private final int pressedBackgroundRes;

    /**
     * Bound to the looper of the thread that builds the listener, so tapRunnable runs on that
     * thread.
     */
    private final Handler handler = new Handler();

    private Marker marker;

    private boolean pressed = false;

    public MarkerTouchListener(View view, int normalBackgroundRes, int pressedBackgroundRes) {
        this.view = view;
        this.normalBackgroundRes = normalBackgroundRes;
        this.pressedBackgroundRes = pressedBackgroundRes;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Compares the event's local coordinates with the view's size, edges included.
        boolean isInside = (0 <= x && x <= view.getWidth() && 0 <= y && y <= view.getHeight());

        // Any touch outside the view cancels the press
        if (isInside) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setPressedState();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    releasePress();
                    break;

                case MotionEvent.ACTION_UP:
                    // The press stays set until tapRunnable runs after the timeout; the runnable
                    // then restores the background and reports the tap.
                    handler.postDelayed(tapRunnable, ViewConfiguration.getTapTimeout());
                    break;

                default:
                    break;
            }
        }
        else {
            releasePress();
        }
        // Returns false so the touch is not consumed and the view still handles it.
        return false;
    }

    private void setPressedState() {
        if (!pressed) {
            pressed = true;
            handler.removeCallbacks(tapRunnable);

            view.setBackgroundResource(pressedBackgroundRes);

            if (marker != null) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Returns whether a press was active, so tapRunnable reports at most one tap per press and
     * never after a cancel or a move outside.
     */
    private boolean releasePress() {
        if (pressed) {
            pressed = false;
            handler.removeCallbacks(tapRunnable);

            view.setBackgroundResource(normalBackgroundRes);

            if (marker != null) {
                marker.showInfoWindow();
            }
            return true;
        }
        return false;
    }

    private final Runnable tapRunnable = new Runnable() {
        @Override
        public void run() {
            if (releasePress()) {
                onMarkerTapped(view, marker);
            }
        }
    };

    protected abstract void onMarkerTapped(View v, Marker marker);
}
