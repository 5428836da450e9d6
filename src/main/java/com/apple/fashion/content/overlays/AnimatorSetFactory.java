package com.apple.fashion.content.overlays;

import android.animation.AnimatorSet;

/**
 * Factory to create AnimatorSet objects.
 */
public class AnimatorSetFactory {
    /**
     * Each call returns a new AnimatorSet that only the caller holds and configures.
     */
    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
