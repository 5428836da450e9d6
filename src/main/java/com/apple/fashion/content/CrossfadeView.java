/*
 * Stacks up to three content views (an optional background, a required foreground and an optional
 * viewport) and fades the foreground in once it becomes fully ready. Lifecycle calls made on the
 * composite's delegate are forwarded to each child in back-to-front order. The composite's ready
 * state is derived from the foreground and background states. While the foreground is not fully
 * ready, the composite blocks its visibility; lifting that block starts the crossfade. The
 * crossfade must run on the UI thread, so a request from another thread is posted there, or
 * deferred until the view is attached. When a background exists, it is blocked once the foreground
 * is fully shown and unblocked when the foreground becomes invisible.
 */
package com.apple.fashion.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.delegates.ContentLifecycleDelegate;
import com.apple.fashion.content.delegates.IContentLifecycle;
import com.apple.fashion.folioview.controller.WindowLocation;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.UiUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * UI class for content that fades a foreground view in over an optional background view,
 * with an optional viewport view placed on top.
 *
 */

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    /**
     * Injected from the application graph in the constructor; every crossfade path uses it to test
     * for the main thread or post to it.
     */
    @Inject
    ThreadUtils _threadUtils;    
    
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    
    /**
     * Records a crossfade requested from another thread while the view had no handler, so
     * onAttachedToWindow can replay it. The object is also the lock that orders that check against
     * attachment.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from a crossfade request until the fade ends, a zero or negative duration finishes it
     * at once, or a cancel clears it. While it is true, the foreground becoming visible does not
     * block the background.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    
    protected final IContent _backgroundView;    
    protected final IContent _foregroundView;
    protected final IContent _viewportView;    
    /**
     * Reacts to foreground readiness by blocking or unblocking the foreground, which in turn
     * cancels or starts the crossfade.
     */
    private final Signal.Handler<IContent> _foregroundReadyHandler;
    /**
     * Only created when a background exists; set to null otherwise.
     */
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;
    /**
     * Stays null when there is no background.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
        
    /**
     * Zero or less skips the animation. onAttachedToWindow replays a deferred crossfade for any
     * value.
     */
    private final int _crossfadeDuration;

    /**
     * Last positive scale applied; it starts at 1, so a first unforced call with 1 is ignored.
     */
    private float _viewportViewScale = 1f;    
    /**
     * Scratch rects reused by both scaling methods under the same lock instead of being allocated
     * on each call.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);
    
    /**
     * Single reusable task for posting the crossfade to the UI thread.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();            
        }
    };

    /**
     * Class constructor.
     *
     * @param context This view's context.
     * @param contentType content type for this view
     * @param background the background view (or null if not needed)
     * @param foreground the foreground view (required)
     * @param viewport the view that should be in front of the foreground (or null if not needed)
     * @param signalFactory A factory for creating signals.
     * @param crossfadeDuration duration in ms for crossfade (or -1 to set instantly)
     */

    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent background, IContent foreground, IContent viewport, SignalFactory signalFactory, int crossfadeDuration) {
        // The next statement injects _threadUtils from the application graph, which every
        // crossfade path needs for its thread checks.
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        
        // The foreground is required because lifecycle calls, ready checks and memory estimates
        // all read it without a null check.
        if (foreground == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }
        // The viewport is cast to IScalableContent in both scaling methods, so a viewport that is
        // not scalable is refused up front.
        if (viewport != null && !(viewport instanceof IScalableContent))  {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }
              
        _backgroundView = background;
        _foregroundView = foreground;
        _viewportView = viewport;
        _crossfadeDuration = crossfadeDuration;
        
        // Each lifecycle call goes to the background, then the foreground, then the viewport, and
        // only afterwards to super for the composite's own state.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {

            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView(); 
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();                    
                }
                super.onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(subPriority, windowLocation);  
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(subPriority, windowLocation);          
                }
                super.onNear(subPriority, windowLocation);
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(subPriority, windowLocation); 
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(subPriority, windowLocation);                    
                }
                // Recomputes the composite ready state only after the children have received
                // onFar.
                updateReadyState();
                super.onFar(subPriority, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();                    
                }
                // Outside and exit-far reset the composite to NONE whatever the children's states.
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();                    
                }
                setReadyState(IContentLifecycle.ReadyState.NONE);
                super.onExitFar();
            }

            // Blockers go only to the viewport and the foreground; the result reported is the
            // foreground's, and the viewport's is ignored.
            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }
                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public  boolean removeVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }
                
                // When the foreground reports the blocker removed, the fade-in is started; a false
                // result leaves any fade untouched.
                boolean result = _foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                
                if (result) {
                    postCrossfadeToForegroundView();
                }
                
                return result;
            }
            
        };
        
        // Tie into foreground content ready events.
        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent foregroundView) {
                // Anything below FULL cancels a pending fade and blocks the foreground through the
                // composite delegate. Reaching FULL removes that block, and the
                // removeVisibilityBlocker override then starts the crossfade. For example, PARTIAL
                // followed by FULL first blocks, then unblocks and fades in.
                if (foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);                  
                }
                updateReadyState();
            }
        };
        
        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);   
        
        if (_backgroundView != null) {
            // Children are added background, foreground, viewport in that order, so later ones
            // draw on top.
            addView(_backgroundView.getView(), ViewGroup.LayoutParams.MATCH_PARENT);             
            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent backgroundView) {
                    updateReadyState();
                }
            };        
            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);                
            // Hides the background behind a foreground that is shown with no fade in progress, and
            // lets it show again when the foreground goes invisible. Other values, such as GONE,
            // change nothing.
            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer foregroundVisibility) {
                    switch(foregroundVisibility) {
                        case View.VISIBLE:
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        case View.INVISIBLE:
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                    }
                };
            };    
            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);  
        }
        else {
            _foregroundChangingVisibilityHandler = null;
        }
        
        addView(_foregroundView.getView(), ViewGroup.LayoutParams.MATCH_PARENT);
        
        if (_viewportView != null) {
            addView(_viewportView.getView(), ViewGroup.LayoutParams.MATCH_PARENT);      
        }
    }

    /**
     * Returns the lifecycle delegate for this content object.
     *
     * @return An {@link IContentLifecycle}.
     */

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Handles the immediate on screen entry callback.
     *
     * While the foreground is not fully ready, passes the call on to the background, if appropriate.
     */

    @Override
    public void onImmediateScreenEnter() {
        if (_backgroundView instanceof OnImmediateScreenChangeListener && _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    /**
     * Handles the immediate off screen exit callback.
     */

    @Override
    public void onImmediateScreenExit() {
        // nothing to do
    }
    
    /**
     * FULL and PARTIAL are copied from the foreground. A NONE foreground yields PARTIAL when a
     * background has any readiness. For example, a NONE foreground with a FULL background gives
     * PARTIAL, and with no background gives NONE.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                }
                else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }    
    }
    
    /**
     * Marks the fade as requested, then runs it at once on the main thread. From another thread it
     * posts the shared runnable if the view has a handler, or else sets the deferred flag for
     * onAttachedToWindow. The lock keeps attachment from slipping in between the handler check and
     * setting the flag.
     */
    private void postCrossfadeToForegroundView() {
        _crossfadeToForegroundInitiated.set(true);

        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        }
        else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                }
                else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0L, true);
                }
            }
        }
    }

    /**
     * Must run on the UI thread, and does nothing unless a fade is still requested, so a cancel
     * that ran first wins. A positive duration attaches a 0-to-1 alpha animation that keeps its
     * final value; when it ends, it blocks the background and clears the request. Otherwise the
     * request is cleared with no animation, and the background is left as is.
     */
    private void crossfadeToForegroundView() {
        
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        
        if (_crossfadeToForegroundInitiated.get()) {
            if (_crossfadeDuration > 0) {
                AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
                showAnimation.setDuration(_crossfadeDuration);
                showAnimation.setFillAfter(true);

                showAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (_backgroundView != null) {
                            // block the background now that the foreground is fully shown
                            _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                        }
                        _crossfadeToForegroundInitiated.set(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });                

                // Times the fade from now rather than from the first frame drawn.
                showAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

                _foregroundView.getView().setAnimation(showAnimation);   
            }
            else {
                _crossfadeToForegroundInitiated.set(false);
            }
        } 
    }    

    /**
     * Mirrors the post method: on the main thread it cancels at once. Elsewhere it posts the
     * cancel through this view's handler, or, with no handler yet, only drops any deferred fade.
     */
    private void postCancelCrossfadeToForegroundView() {
        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        }
        else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                }
                else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();                               
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the request atomically and removes the foreground animation only if a fade had been
     * requested.
     */
    private void cancelCrossfadeToForegroundView() {

        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }
        
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }        

    /**
     * Reports the layer change as unsupported without touching the view's layer.
     */
    @Override
    public boolean setLayerType(int layerType) {
        // we don't really support this call
        return false;
    }

    @Override
    public View getView() {
        return this;
    }
    
    /**
     * Sums the estimates for the given state from the foreground and whichever optional children
     * exist.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState){
        int memory = _foregroundView.getMemoryEstimate(lifecycleState);        
        if (_backgroundView != null) {
            memory += _backgroundView.getMemoryEstimate(lifecycleState);
        }
        if (_viewportView != null) {
            memory += _viewportView.getMemoryEstimate(lifecycleState);
        }
        return memory;
    }    

    /**
     * Takes the full size offered by the specs whatever their mode, and lets each child be at most
     * that size. For example, a 1080x1920 spec gives every child AT_MOST 1080 by AT_MOST 1920.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST);               
            child.measure(widthSpec, heightSpec);
        }
    }    
    
    /**
     * Stacks every child that is not GONE over the whole view in local coordinates; with l=100 and
     * r=500, each child spans 0 to 400.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // default placement
        final int arrangedWidth = r - l;
        final int arrangedHeight = b - t;        
        int childLeft = 0;
        int childTop = 0;
        int childRight = arrangedWidth;
        int childBottom = arrangedHeight;        
        
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(childLeft, childTop, childRight, childBottom);
            }
        }        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the same lock as the post methods, so a thread that found no handler has already
        // set the flag by the time it is read here.
        synchronized (_needsCrossfadeOnAttach) {
            // A deferred request is replayed whatever the duration, and the flag is cleared
            // either way.
            if (_needsCrossfadeOnAttach.getAndSet(false)) {
                postCrossfadeToForegroundView();
            }
        }
    }    

    /**
     * Skips an unchanged scale unless forced, and ignores scales of zero or less. Background and
     * foreground get no viewport rect; only the viewport child gets this view's bounds mapped into
     * the parent viewport. For example, after a call with 0.5, a second unforced call with 0.5
     * does nothing.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect parentViewportRect, boolean forceUpdate) {
        // The lock guards the stored scale and the scratch rects shared with
        // setViewportWhenScaled.
        synchronized (this) {
            if (forceUpdate || scalingFactor != _viewportViewScale) {
                if (scalingFactor > 0) {
                    _viewportViewScale = scalingFactor;

                    if (_backgroundView != null) {
                        ((IScalableContent) _backgroundView).setScalingFactor(anchorScalingFactor, scalingFactor, null, forceUpdate);
                    }

                    ((IScalableContent) _foregroundView).setScalingFactor(anchorScalingFactor, scalingFactor, null, forceUpdate);

                    if (_viewportView != null) {
                        // This view's bounds within its parent form the rect mapped into the
                        // parent viewport.
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewportRect, _viewportRect);
                        ((IScalableContent) _viewportView).setScalingFactor(anchorScalingFactor, scalingFactor, _viewportRect, forceUpdate);
                    }

                    // Relayout so the children are measured again at the new scale.
                    requestLayout();
                }
            }
        }        
    }

    /**
     * Only the viewport child is told, with this view's bounds mapped into the parent viewport;
     * without a viewport child the call does nothing.
     */
    @Override
    public void setViewportWhenScaled(Rect parentViewportRect, boolean forceUpdate) {
        synchronized (this) {
            
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewportRect, _viewportRect);
                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, forceUpdate);
            }
        }        
    }
}
