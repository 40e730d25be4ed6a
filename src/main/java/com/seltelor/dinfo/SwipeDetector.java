/*
 * Turns raw touch events on a view into horizontal drag notifications for a SwipeInterface.
 * onTouch records where a drag starts on ACTION_DOWN. On each ACTION_MOVE that has travelled more
 * than MIN_DISTANCE pixels it reports a begins callback with the offset, and on ACTION_UP it
 * reports an edge-out or edge-in swipe based on the last direction reported. mDragStartX and the
 * two direction flags carry state across the events of one gesture and are reset when it ends.
 */
package com.seltelor.dinfo;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {
    static final String TAG = "ActivitySwipeDetector";
    /**
     * Raw pixels, not scaled by density, so the threshold is physically shorter on denser screens.
     */
    static final int MIN_DISTANCE = 100;
    private float mDragStartX = 0;
    private float mDownX = 0, mDownY = 0, mUpX = 0, mUpY = 0;
    boolean rightSwipeBegins = false;
    boolean leftSwipeBegins = false;
    private boolean mEdge = false;
    private int edgeArea = 5;

    private SwipeInterface mView;

    public void OnRightSwipe(View v) {
        Log.d(TAG, "RightSwipe");
        mView.rightSwipe(v);
    }

    public void OnLeftSwipe(View v) {
        Log.d(TAG, "LeftSwipe");
        mView.leftSwipe(v);
    }

    public void OnRightSwipeBegins(View v, float offset) {
        Log.d(TAG, String.format("RightSwipeBegins: %f", offset));
        mView.rightSwipeBegins(v, offset);
    }

    public void OnLeftSwipeBegins(View v, float offset) {
        Log.d(TAG, String.format("LeftSwipeBegins: %f", offset));
        mView.leftSwipeBegins(v, offset);
    }

    public void OnTopSwipe(View v) {
        Log.d(TAG, "TopSwipe");
        mView.topSwipe(v);
    }

    public void OnBottomSwipe(View v) {
        Log.d(TAG, "BottomSwipe");
        mView.bottomSwipe(v);
    }

    public void OnEdgeOutSwipe(View v) {
        Log.d(TAG, "EgeOutSwipe");
        mView.edgeOutSwipe(v);
    }

    public void OnEdgeInSwipe(View v) {
        Log.d(TAG, "EgeInSwipe");
        mView.edgeInSwipe(v);
    }

    public SwipeDetector(SwipeInterface view, float density) {
        mView = view;
        // The compound assignment truncates the scaled value to int, e.g. 5 with density 1.5 gives
        // 7.
        edgeArea *= density;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                // A value of 0 (never set) or -1 (reset by up or cancel) means no drag is in
                // progress, and only then does this down become the start point.
                if (mDragStartX <= 0)
                    mDragStartX = mDownX;

                return true; // keep receiving the rest of the gesture
            }
            case MotionEvent.ACTION_MOVE: {
                // After up or cancel the start is -1, so moves without a fresh down are not
                // consumed.
                if (mDragStartX < 0) {
                    return false;
                }
                // A positive dist means the finger is left of the start. For a start at 400, x 250
                // gives 150, a right-swipe-begins offset; x 550 gives -150, a left-swipe-begins; x
                // 330 gives 70, which is under the threshold.
                float dist = mDragStartX - event.getRawX();
                if (Math.abs(dist) > MIN_DISTANCE) {
                    if (dist < 0) {
                        leftSwipeBegins = true;
                        rightSwipeBegins = false;
                        OnLeftSwipeBegins(v, dist);
                    }
                    if (dist > 0) {
                        rightSwipeBegins = true;
                        leftSwipeBegins = false;
                        OnRightSwipeBegins(v, dist);
                    }
                    return true;
                } else {
                    return false; // don't consume event to allow scroll take
                    // place
                }
            }
            case MotionEvent.ACTION_UP: {

                mUpX = event.getRawX();
                mUpY = event.getRawY();
                mDragStartX = -1;

                Log.d(TAG, String.format("mDownX: %f; mUpX: %f", mDownX, mUpX));

                // The last direction reported during the moves decides the result: right-begins
                // ends as edge-out and left-begins as edge-in. A gesture that never passed the
                // threshold is not consumed.
                if (rightSwipeBegins || leftSwipeBegins) {
                    if (rightSwipeBegins) {
                        rightSwipeBegins = false;
                        leftSwipeBegins = false;
                        OnEdgeOutSwipe(v);
                        return true;
                    }
                    if (leftSwipeBegins) {
                        rightSwipeBegins = false;
                        leftSwipeBegins = false;
                        OnEdgeInSwipe(v);
                        return true;
                    }

                } else {
                    return false; // We don't consume the event
                }

                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture ends with no swipe, and the next one starts afresh.
                mDragStartX = -1;
                rightSwipeBegins = false;
                leftSwipeBegins = false;
                return false;
            }
        }
        return false;
    }

}
