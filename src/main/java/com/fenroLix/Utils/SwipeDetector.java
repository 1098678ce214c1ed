package com.fenroLix.Utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Remembers the horizontal direction of the last touch gesture on a view. It never consumes the
 * events, so the view's click listener still runs and can ask what the gesture was.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum Action {
        LR, // Left to right
        RL, // Right to left
        None
    }

    /**
     * Shortest horizontal move, in dp, that counts as a swipe.
     */
    private static final int MIN_DISTANCE = 50;

    private float downX;
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                mSwipeDetected = Action.None;
                break;
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                if (Math.abs(deltaX) > MIN_DISTANCE * v.getResources().getDisplayMetrics().density) {
                    mSwipeDetected = (deltaX < 0) ? Action.RL : Action.LR;
                }
                break;
        }
        return false;
    }
}
