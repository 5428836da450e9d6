package com.apple.fashion.content.overlays.binding;

import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.OverlayAction;

/**
 * Defines the contract to respond to overlay actions.
 * Each UI element that is able to execute one of the aforementioned actions must implement this interface.
 */
public interface IOverlayActionTarget {
    
    /**
     * Receives the outcome of an action execution.
     */
    public static interface ExecutionDelegate {
        /**
         * Reports that the action finished. A grouped caller blocks until done() or cancel() is
         * called, so a target must call one of them or that caller waits forever.
         */
        public void done();
        /**
         * Reports that the action was abandoned. A grouped caller then throws
         * CancellationException, which stops an enclosing sequence.
         */
        public void cancel();
    }
    
    /**
     * Commands this overlay view to execute the given OverlayAction 'action' and report success/failure
     * to the provided {@link ExecutionDelegate}.
     * See {@link ExecutionDelegate#done()}, {@link ExecutionDelegate#cancel()} for details.
     * 
     * @param action - the action to execute
     * @param delegate - the execution delegate
     * @param eventType - the event type that is handled through this action, or null if not specified.
     */
    public abstract void executeAction (OverlayAction action,
                                        ExecutionDelegate delegate,
                                        OnEventOverlayBinding.Type eventType);

}
