/*
 * Slides a view horizontally over a set duration by rewriting its left and right margins on each
 * frame. The offset moves linearly, after interpolation, from a start distance to an end distance,
 * both given in dp.
 */
package com.calnerel.myex.adapter;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.calnerel.myex.utils.AndroidMetrics;

public class SlideAnimation extends Animation {
    private View animatedView;
    private float maxWidth = 0;
    private FrameLayout.LayoutParams lpView;
    private float from;
    private float to;

    public SlideAnimation(View view, int from, int to, long time) {
        super();
        // If the view has no context these stay 0, and lpView and animatedView are never set.
        this.from = 0;
        this.to = 0;

        if (view.getContext() != null) {
            setDuration(time);
            animatedView = view;
            // The sign comes only from the argument and the size from the absolute pixel value, so
            // 0 counts as positive: from = -10 dp gives a negative pixel offset, and to = 0 gives
            // 0.
            this.from = ((from >= 0) ? 1 : -1) * Math.abs(AndroidMetrics.DpToPix(from, view.getContext()));
            this.to = ((to < 0) ? -1 : 1) * Math.abs(AndroidMetrics.DpToPix(to, view.getContext()));

            maxWidth = view.getMeasuredWidth();
            if (maxWidth <= 0) {
                maxWidth = view.getWidth();
            }

            // A fresh MATCH_PARENT by WRAP_CONTENT params object replaces the view's layout params
            // on every frame, so no other params the view had are carried over.
            lpView = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear interpolation: with from = 0 px, to = 100 px and interpolatedTime = 0.5, width =
        // 50, giving a left margin of 50 and a right margin of -50. The view shifts right by 50 px
        // and keeps its width.
        float width = from + ((to - from) * interpolatedTime);
        if (from > to) {
            // hide
            lpView.setMargins((int)width, 0, (int)-width, 0);
        } else {
            // show
            lpView.setMargins((int)width, 0, (int)-width, 0);
        }
        animatedView.setLayoutParams(lpView);
        animatedView.requestLayout();
    }
}
