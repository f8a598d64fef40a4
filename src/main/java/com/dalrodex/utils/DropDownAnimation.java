/*
 * Moves the view vertically through the animation's transformation matrix while it runs.
 */
package com.dalrodex.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view {@code distance} pixels: with {@code up} it comes into place from above (the
 * categories toolbar showing), otherwise it leaves upwards.
 */
public class DropDownAnimation extends Animation {

    private final View mView;
    private final boolean mShow;
    private final int mDistance;

    public DropDownAnimation(View view, boolean up, int distance) {
        mView = view;
        mShow = up;
        mDistance = distance;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // shown goes from 0 to 1 when showing and from 1 to 0 when hiding. The offset is -distance
        // times (1 - shown), so with distance 100 a showing view starts at -100, is at -75 a
        // quarter of the way through and ends at 0.
        float shown = mShow ? interpolatedTime : 1 - interpolatedTime;
        t.getMatrix().setTranslate(0, -mDistance * (1 - shown));
        mView.invalidate();
    }
}
