package com.apple.fashion.content.overlays.binding;

import com.apple.fashion.content.overlays.IOverlayView;
import com.apple.fashion.foliomodel.MatchOverlayBinding;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.signal.Signal;

/**
 * Contract of an {@link IOverlayView} that may participate in binding actions.
 * 
 * It exposes two {@link Signal} instances through which listeners can follow view state changes or events that
 * may trigger actions specified in {@link OnEventOverlayBinding}s. In addition the interface exposes means to
 * handle {@link MatchOverlayBinding}s.
 */
public interface IBindableOverlayView extends IOverlayView {

    /**
     * Signal following state modifications in this view.
     * 
     * @return - the Signal instance to emit view state modifications
     */
    public Signal<PropertyChange> getPropertyChangeSignal();

    /**
     * Signal following events raised by this view.
     * 
     * @return - the Signal instance to emit view event notifications
     */
    public Signal<Event> getEventSignal();

    /**
     * Instructs the view to filter the content based on the conditions specified in the provided 'binding'.
     * 
     * @param match - the match condition to apply
     * @param newMatchState - true if we are currently matching the view state, false otherwise
     */
    public void handleMatch(MatchOverlayBinding match, boolean newMatchState);

    /**
     * Registers this view's bindable children with the given binding service. It is paired with
     * unregisterChildrenForBinding, which takes the same service type.
     */
    public void registerChildrenForBinding(OverlayBindingActionService service);

    /**
     * Counterpart of registerChildrenForBinding. Pass the service the children were registered
     * with.
     */
    public void unregisterChildrenForBinding(OverlayBindingActionService service);

    /**
     * Represents a view state modification since these may trigger binding actions for certain binding types.
     *
     */
    public static final class PropertyChange {

        /**
         * The view emitting the signal
         */
        public IBindableOverlayView view;

        /**
         * The modification in effect as a tuple [name, value] where the name is the state property and
         * the value its new live value in String format.
         */
        public String name, value;
    }

    /**
     * Represents a view event produced on the signal
     *
     */
    public static final class Event {

        /**
         * The view emitting the signal
         */
        public IBindableOverlayView view;

        /**
         * The event type i.e., if it's a 'tap', 'swipe' or otherwise
         */
        public OnEventOverlayBinding.Type type;
    }
}
