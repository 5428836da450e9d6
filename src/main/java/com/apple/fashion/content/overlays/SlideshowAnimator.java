/*
 * Cross-fades two StateViews inside a MultiStateOverlayView by running a fade-in and a fade-out
 * alpha animation together in one AnimatorSet. The constructor builds the set. start() lifts the
 * overlay's visibility blocker from the incoming view and plays the set. Both cancel() and the
 * set's own end callback funnel into terminate(), which blocks the outgoing view again and reports
 * the incoming view to the registered handler only on natural completion. Every state change
 * happens under the caller-supplied synchronizer object, so animators that share it serialize
 * their starts and terminations.
 */
package com.apple.fashion.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

public class SlideshowAnimator implements Animator.AnimatorListener {

    @Inject
    AnimatorSetFactory _animatorSetFactory;

    /**
     * Receives the fade-in view once the set ends without cancellation; if it is never set,
     * completion is silent.
     */
    private Signal.Handler<StateView> _handler;
    /**
     * Set only through cancel(); once it is true, terminate() does nothing more.
     */
    private boolean _isCanceled = false;
    /**
     * Set by any termination and checked by start(), so an animator that was canceled or has
     * finished cannot be started again.
     */
    private boolean _isTerminated = false;
    private final MultiStateOverlayView _msoView;
    private final StateView _fadeInView;
    private final StateView _fadeOutView;
    private final Object _synchronizer;
    private final AnimatorSet _animatorSet;
    private final boolean _needsSoftwareRendering;

    public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, SignalFactory signalFactory, Object synchronizer) {
        // Injection must run before the factory is used below; otherwise _animatorSetFactory is
        // still null.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // At least one view is required; if only one is given, the set plays a single animator.
        if (fadeInView == null && fadeOutView == null) {
            throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
        }

        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        final Collection<Animator> animators = new ArrayList<>();
        if (fadeInView != null) {
            final Animator fadeInAnimator = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0, 1);
            fadeInAnimator.setDuration(duration);

            animators.add(fadeInAnimator);
        }

        if (fadeOutView != null) {
            final Animator fadeOutAnimator = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1, 0);
            fadeOutAnimator.setDuration(duration);

            animators.add(fadeOutAnimator);
        }

        _animatorSet.addListener(this);
        // playTogether starts both fades at once. With equal durations, for example 500 ms each,
        // the outgoing view reaches alpha 0 as the incoming one reaches 1.
        _animatorSet.playTogether(animators);

        // Software layers are swapped in only on API level 15; on every other level the layer type
        // is left alone.
        _needsSoftwareRendering = Build.VERSION.SDK_INT == 15;
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
        _handler = handler;
    }

    public void start() {
        synchronized (_synchronizer) {
            // Skipped once terminated, so calling start after a cancel or a completion does
            // nothing.
            if (!_isTerminated) {
                if (_fadeInView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }

                    // Removes the blocker keyed by the overlay view so the incoming view can show
                    // while its alpha rises.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                if (_fadeOutView != null) {
                    if (_needsSoftwareRendering) {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }

                _animatorSet.start();
            }
        }
    }

    public void cancel() {
        terminate(false);
    }

    public boolean isCanceled() { return _isCanceled; }

    private void terminate(boolean isCompleted) {
        synchronized (_synchronizer) {
            if (!_isCanceled) {
                _isTerminated = true;

                if (!isCompleted) {
                    // Set before ending the set. end() can call onAnimationEnd on this thread, and
                    // the re-entrant terminate(true) then sees this flag and returns, so a cancel
                    // never fires the handler.
                    _isCanceled = true;

                    if (_animatorSet.isRunning()) {
                        _animatorSet.end();
                    }

                    if (_fadeInView != null) {
                        if (_needsSoftwareRendering) {
                            // After a cancel on API level 15, switches the views to hardware
                            // layers.
                            _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                        }
                    }
                    if (_fadeOutView != null) {
                        if (_needsSoftwareRendering) {
                            _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                        }
                    }
                }

                if (_fadeOutView != null) {
                    // On both cancel and completion, the outgoing view is blocked by the overlay
                    // view again, which hides it once it has faded out.
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }

                if (isCompleted && _handler != null) {
                    // Passes the fade-in view, which is null when only a fade-out was built.
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {}

    @Override
    public void onAnimationRepeat(Animator animator) {}

    @Override
    public void onAnimationEnd(Animator animator) {
        // A natural end reports completion. onAnimationCancel does nothing because cancel()
        // performs its own cleanup through terminate(false).
        terminate(true);
    }

    @Override
    public void onAnimationCancel(Animator animator) {}
}
