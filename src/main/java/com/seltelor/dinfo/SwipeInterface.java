package com.seltelor.dinfo;

import android.view.View;

/**
 * Callbacks that SwipeDetector forwards to. onTouch itself only triggers the two begins callbacks
 * and the edge-out and edge-in callbacks.
 */
public interface SwipeInterface {
    // You have to implement these functions in your activity
    public void rightSwipe(View v);

    public void leftSwipe(View v);

    public void topSwipe(View v);

    public void bottomSwipe(View v);

    public void rightSwipeBegins(View v, float offset);

    public void leftSwipeBegins(View v, float offset);

    public void edgeOutSwipe(View v);

    public void edgeInSwipe(View v);
}
