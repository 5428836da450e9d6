/*
 * Stand-in for com.adobe.widget.ProgressBar (an Android widget that can't be had here):
 * android.widget.ProgressBar styled by the theme's progressBarStyle, which also takes the app's
 * ProgressBar attributes (R.styleable.ProgressBar) from a layout. indeterminateDuration,
 * indeterminateBehavior and mirrorForRtl have no public setter on the platform widget and are not
 * applied; indeterminateOnly turns indeterminate mode on.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;

import com.apple.fashion.R;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.progressBarStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar,
                R.attr.progressBarStyle, 0);
        try {
            // max first, since progress values are clamped to it.
            if (a.hasValue(R.styleable.ProgressBar_max)) {
                setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
            }
            if (a.hasValue(R.styleable.ProgressBar_progress)) {
                setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
            }
            if (a.hasValue(R.styleable.ProgressBar_secondaryProgress)) {
                setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress,
                        getSecondaryProgress()));
            }
            if (a.hasValue(R.styleable.ProgressBar_progressDrawable)) {
                setProgressDrawable(a.getDrawable(R.styleable.ProgressBar_progressDrawable));
            }
            if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable)) {
                setIndeterminateDrawable(a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable));
            }
            if (a.hasValue(R.styleable.ProgressBar_interpolator)) {
                setInterpolator(context, a.getResourceId(R.styleable.ProgressBar_interpolator, 0));
            }
            if (a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false)) {
                setIndeterminate(true);
            } else if (a.hasValue(R.styleable.ProgressBar_indeterminate)) {
                setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
            }
            // The size limits have public setters from API 29 on.
            if (Build.VERSION.SDK_INT >= 29) {
                if (a.hasValue(R.styleable.ProgressBar_minWidth)) {
                    setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, getMinWidth()));
                }
                if (a.hasValue(R.styleable.ProgressBar_maxWidth)) {
                    setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, getMaxWidth()));
                }
                if (a.hasValue(R.styleable.ProgressBar_minHeight)) {
                    setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, getMinHeight()));
                }
                if (a.hasValue(R.styleable.ProgressBar_maxHeight)) {
                    setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, getMaxHeight()));
                }
            }
        } finally {
            a.recycle();
        }
    }
}
