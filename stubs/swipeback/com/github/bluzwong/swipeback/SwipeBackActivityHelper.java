package com.github.bluzwong.swipeback;

import android.app.Activity;

/**
 * Stand-in for the swipe-back library, which no registry serves: it takes the settings the player
 * makes and closes the activity on finish(), without the swipe gesture or its animation.
 */
public class SwipeBackActivityHelper {
    private Activity activity;

    public SwipeBackActivityHelper setEdgeMode(boolean edgeMode) {
        return this;
    }

    public SwipeBackActivityHelper setParallaxMode(boolean parallaxMode) {
        return this;
    }

    public SwipeBackActivityHelper setParallaxRatio(float ratio) {
        return this;
    }

    public SwipeBackActivityHelper setNeedBackgroundShadow(boolean shadow) {
        return this;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void finish() {
        activity.finish();
    }
}
