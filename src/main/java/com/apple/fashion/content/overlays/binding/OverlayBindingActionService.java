package com.apple.fashion.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.apple.fashion.MainApplication;
import com.apple.fashion.content.overlays.IOverlayView;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.BaseOverlayAction;
import com.apple.fashion.foliomodel.BindableOverlay;
import com.apple.fashion.foliomodel.IOverlayBinding;
import com.apple.fashion.foliomodel.MatchOverlayBinding;
import com.apple.fashion.foliomodel.OnEventOverlayBinding;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Poor-man's event bus
 */
@Singleton
public class OverlayBindingActionService {

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * Reference to the current folio.
     */
    private Folio _currentFolio;

    /**
     * List of overlays that have been registered with this instance. The key is built
     * with the article index and the overlay id.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<>();

    /**
     * Listener subscriptions that are pending for a given binding. The key is in the hashkey format,
     * which indicates what overlay it is meant to be bound to. The values are a list of overlay views
     * that are trying to hook up to that overlay.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<>();

    /**
     * Event Handlers that are currently registered at the Event Signal level. We need to keep
     * track of these so that we can properly unregister them when resetting this service.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<>();

    /**
     * Change Handlers that are currently registered at the PropChange Signal level. We need to keep
     * track of these so that we can properly unregister them when resetting this service.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<>();

    /**
     * For each listener overlay, how to take the handlers that its bindings added to overlays'
     * signals off again, so they go when the listener is unregistered.
     */
    private Map<IOverlayView, List<Runnable>> _listenerHandlerRemovals = new HashMap<>();

    /**
     * Schedules overlay action tasks so that we can easily avoid executing the same action multiple
     * times for the same overlay.
     *
     * WARNING! Do not perform any long-running tasks or synchronously modify the UI using this service.
     * The tasks scheduled by this service are run on a worker thread.
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    /**
     * Tracks whether the activity is in the foreground. While it is not, pending overlay
     * tasks are disposed of and new requests are ignored.
     */
    private boolean _isActivityInForeground;

    /**
     * The default constructor
     * @param taskScheduler The action task scheduler
     */
    OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler) {

        // This must run before the signal subscriptions below. They read
        // _activityLifecycleService, which only member injection fills. The injecting provider
        // assigns it again, but only after this constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _isActivityInForeground = true;

        _taskScheduler = taskScheduler;

        // The service subscribes once and never removes these handlers. Pause, resume and destroy
        // therefore reach it for the lifetime of each instance.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    /**
     * Constructor used for injection
     * @param executor The background executor
     */
    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor) {
        this(new OverlayActionTaskScheduler(executor, 10));
    }

    /**
     * Set the current folio
     * @param folio The folio
     */
    public void setCurrentFolio(Folio folio) {

        // This is a reference comparison. Passing the same folio keeps all registrations. Any
        // other value, null included, cancels every task and clears all state.
        if (folio != _currentFolio) {
            _currentFolio = folio;

            reset();
        }
    }

    /**
     * Register an overlay with the binding service. Registration will cause the service to
     * wire up any listners contained within the overlay as well as find any appropriate
     * overlays the given overlay must bind to.
     * @param article Owning article
     * @param overlay The overlay data
     * @param view The overlay's visual representation
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {

        if (view instanceof IOverlayView) {

            // The key is "overlayId@articleIndex". Equal ids in different articles stay distinct,
            // and a repeated id in one article counts as a duplicate.
            OverlayHashKey hash = new OverlayHashKey(article, overlay);

            // It's possible that we're registering the same overlay twice
            // so we'll do a check here and only do the real work the first time.
            if (!_overlays.containsKey(hash)) {

                IOverlayView overlayView = (IOverlayView)view;

                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                // The map entry must exist before hooking up. Pending listeners processed at the
                // end of hookupListeners look this overlay up by id to bind to it.
                _overlays.put(hash, overlayView);

                // Go ahead and hook up listeners for this overlay
                hookupListeners(article, overlayView, null);

                // If this overlay is bindable then also hook up its children
                if (overlayView instanceof IBindableOverlayView) {
                    ((IBindableOverlayView)overlayView).registerChildrenForBinding(this);
                }
            }
            else {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    /**
     * Unregister the overlay from the binding service.
     * @param article Owning article
     * @param overlay The overlay data (for pulling the id mostly)
     */
    public void unregisterOverlay(Article article, Overlay overlay) {

        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);

        OverlayHashKey hash = new OverlayHashKey(article, overlay);
        // A null result from an unknown overlay is tolerated by every call below. removeListeners
        // ignores non-bindable views.
        IOverlayView overlayView = _overlays.remove(hash);

        removeListeners(overlayView);
        List<Runnable> removals = _listenerHandlerRemovals.remove(overlayView);
        if (removals != null) {
            for (Runnable removal : removals) {
                removal.run();
            }
        }
        if (overlayView instanceof IBindableOverlayView) {
            requeueListenersOf(article, overlay.id);
        }
        // An unregistered view is hooked up again by its own registration.
        for (Set<IOverlayView> pending : _pendingHookups.values()) {
            pending.remove(overlayView);
        }
        // Handler lists are keyed by the overlay whose signals carry them, so this drops the
        // bookkeeping for handlers just removed from this view.
        _eventHandlers.remove(hash);
        _changeHandlers.remove(hash);

        if (overlayView != null && overlayView instanceof IBindableOverlayView) {
            ((IBindableOverlayView)overlayView).unregisterChildrenForBinding(this);
        }
    }

    /**
     * Reset the service to a blank state
     */
    public void reset() {

        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        // Tasks are cancelled before views and handlers are dropped, so nothing queued still runs
        // against the discarded state.
        _taskScheduler.cancelAll();
        for (IOverlayView ov : _overlays.values()) {
            removeListeners(ov);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
        _listenerHandlerRemovals.clear();
    }

    /**
     * Get an overlay by id
     * @param article Owning article
     * @param id The overlay id
     */
    public synchronized View getOverlayById(Article article, String id) {

        OverlayHashKey hash = new OverlayHashKey(article, id);
        // This returns null when the id is unknown in that article or the registered view is not a
        // View.
        IOverlayView overlay = _overlays.get(hash);

        return overlay instanceof View ? (View)overlay : null;
    }

    /**
     * Cancel any tasks with a given id and the passed in event type. Will do nothing
     * if nothing exists with those constraints.
     * @param overlayId The id of the overlay that is either performing the action or the
     *                  target of the action.
     * @param type The event type
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
        // The id uses the same makeId format as scheduleAction, so only tasks scheduled for this
        // article and overlay match.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), type);
    }

    /**
     * Schedule an action to be performed
     * @param action The action
     * @param actionOwner Target of the action if not self
     */
    private void scheduleAction(
            BaseOverlayAction action,
            IOverlayView actionOwner,
            Article article,
            Overlay overlay/* Overlay to be bound */,
            OnEventOverlayBinding.Type eventType) {

        // This is the same lock the pause and resume handlers hold. The foreground check and the
        // scheduling cannot interleave with a pause, so no task is queued after its cancelAll.
        synchronized (_taskScheduler) {

            if (!_isActivityInForeground) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
            }
            else {
                String overlayId = overlay.id;
                // A null task means the action yields nothing to run. In that case existing tasks
                // for the overlay are left alone.
                Runnable task = OverlayActionTasks.createTaskForAction(action, actionOwner, overlayId, eventType, this);

                // If there is a valid task for the given action...
                if (task != null) {

                    // Cancel any tasks currently scheduled for the target of the action
                    // before scheduling the task
                    String id = makeId(article, overlayId);
                    _taskScheduler.cancelTasksById(id);

                    // Now schedule the task
                    _taskScheduler.schedule(task, id, eventType);
                }
            }
        }
    }

    /**
     * Remove all listeners from an overlay
     * @param view
     */
    private void removeListeners(IOverlayView view) {

        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView bindable = (IBindableOverlayView)view;
            // These calls remove every handler on the view's signals, including handlers added on
            // behalf of other overlays' bindings.
            bindable.getEventSignal().removeAll();
            bindable.getPropertyChangeSignal().removeAll();
        }
    }

    /**
     * Queue registered overlays of the article whose bindings target the given id, so they are
     * hooked up again when that overlay is registered.
     */
    private void requeueListenersOf(Article article, String targetId) {
        for (Map.Entry<OverlayHashKey, IOverlayView> entry : _overlays.entrySet()) {
            Overlay data = entry.getValue().getData();
            if (data instanceof BindableOverlay && ((BindableOverlay)data).bindings != null
                    && entry.getKey().equals(new OverlayHashKey(article, data.id))) {
                for (IOverlayBinding binding : ((BindableOverlay)data).bindings) {
                    String target = binding instanceof MatchOverlayBinding ? ((MatchOverlayBinding)binding).target
                            : binding instanceof OnEventOverlayBinding ? ((OnEventOverlayBinding)binding).target : null;
                    if (targetId.equals(target)) {
                        addPendingHookup(article, targetId, entry.getValue());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Register an event at the signal level. The handler being registered is exposed on an overlay's event
     * handling bus.
     *
     * @param id        Owning overlay id
     * @param handler   Event handler
     */
    private void registerEventHandler(Article article, String id, Signal.Handler<IBindableOverlayView.Event> handler) {

        // This is keyed by the target overlay, whose event signal holds the handler.
        OverlayHashKey hash = new OverlayHashKey(article, id);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(hash);
        if (handlers == null) {
            handlers = new ArrayList<>();
            _eventHandlers.put(hash, handlers);
        }

        handlers.add(handler);
    }

    /**
     * Register a change property change handler at the signal level. The handler being registered is exposed
     * on an overlay's property change bus.
     * @param overlay   The owning overlay
     * @param handler   The handler
     */
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler) {

        OverlayHashKey hash = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(hash);
        if (handlers == null) {
            handlers = new ArrayList<>();
            _changeHandlers.put(hash, handlers);
        }

        handlers.add(handler);
    }

    /**
     * Add an overlay to the list where we track change registrations
     * @param overlayId     The overlay to change registrations notifications on
     * @param handlerOwner  The overlay that holds the change handler
     */
    private void addPendingHookup(Article article, String overlayId, IOverlayView handlerOwner) {
        OverlayHashKey hash = new OverlayHashKey(article, overlayId);
        // A set keeps a listener once per target, even when several of its bindings wait on that
        // target. All of them are re-run by the single hookup later.
        Set<IOverlayView> handlers = _pendingHookups.get(hash);
        if (handlers == null) {
            handlers = new HashSet<>();
            _pendingHookups.put(hash, handlers);
        }

        handlers.add(handlerOwner);
    }

    /**
     * Wire up listeners for a given overlay. If an overlay's bindings define a custom target
     * that does not yet exist, the bindable view will not be hooked up until the target is registered.
     * @param view
     */
    private void hookupListeners(Article article, IOverlayView view, String targetRegistered) {

        // With targetRegistered null, as on first registration, every binding is processed.
        // Otherwise only bindings aimed at that id are processed, so bindings already wired are
        // not added twice.
        Overlay data = view.getData();
        String overlayId = data.id;
        if (data instanceof BindableOverlay) {

            BindableOverlay bindable = (BindableOverlay)data;
            if (bindable.bindings != null) {

                // Process bindings specific to this overlay
                for (IOverlayBinding binding : bindable.bindings) {
                    processBinding(article, binding, view, targetRegistered);
                }
            }
        }

        // Now try to see if there are any rogue listeners pending hookup for this overlay
        Set<IOverlayView> overlays = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
        // The entry is removed before the loop. A listener whose target is still missing re-adds
        // itself under its own key, not this one.
        if (overlays != null) {

            // If the current overlay is part of the list
            for (IOverlayView ov : overlays) {
                hookupListeners(article, ov, overlayId);
            }
        }
    }

    /**
     * Process a binding
     * @param article   The owning article
     * @param binding   The binding
     * @param listener  The bindable listener overlay
     * @param targetRegistered The overlay id of the overlay that was registered forcing this hookup
     */
    private void processBinding(Article article, IOverlayBinding binding, IOverlayView listener, String targetRegistered) {
        if (binding instanceof MatchOverlayBinding) {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
            final IOverlayView target;

            // If there is not target registered or the target registered is the same as the current binding...
            if (targetRegistered == null || targetRegistered.equals(matchBinding.target)) {
                if (matchBinding.target != null) {
                    // A binding with no target binds the listener to its own property changes.
                    target = _overlays.get(new OverlayHashKey(article, matchBinding.target));
                }
                else {
                    target = listener;
                }

                if (target != null) {
                    // If either side is not bindable, the binding is dropped without being queued
                    // as pending.
                    if (target instanceof IBindableOverlayView && listener instanceof IBindableOverlayView) {

                        // Hook up the target's property changed event
                        IBindableOverlayView bindableTarget = (IBindableOverlayView)target;
                        final IBindableOverlayView bindableListener = (IBindableOverlayView)listener;

                        final Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange evt) {

                                if (matchBinding.attributeToMatch.equals(evt.name)) {
                                    // A match binding with no value never calls handleMatch; it
                                    // only logs.
                                    if (matchBinding.valueToMatch != null) {
                                        // The second argument is true when the new value equals
                                        // valueToMatch and false for any other value of the
                                        // attribute.
                                        bindableListener.handleMatch(matchBinding, matchBinding.valueToMatch.equals(evt.value));
                                    }
                                    else {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };

                        // Now hook up the new handler
                        registerChangeHandler(article, target.getData(), handler);
                        bindableTarget.getPropertyChangeSignal().add(handler);
                        trackListenerHandler(listener, bindableTarget.getPropertyChangeSignal(), handler,
                                _changeHandlers.get(new OverlayHashKey(article, target.getData())));
                    }
                }
                else {

                    // Not yet ready to be hooked up. Register that there are listeners pending for this target
                    addPendingHookup(article, matchBinding.target, listener);
                }
            }
        }
        else if (binding instanceof OnEventOverlayBinding) {
            final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
            final IOverlayView target;

            if (targetRegistered == null || targetRegistered.equals(eventBinding.target)) {

                if (eventBinding.target != null) {
                    target = _overlays.get(new OverlayHashKey(article, eventBinding.target));
                }
                else {
                    target = listener;
                }

                if (target != null) {
                    // A non-bindable target has no event signal, so addEventHandler leaves the
                    // binding unwired.
                    addEventHandler(article, target, listener, eventBinding);
                }
                else {

                    // Not yet ready to be hooked up. Register that there are listeners pending for this target
                    addPendingHookup(article, eventBinding.target, listener);
                }
            }
        }
    }

    /**
     * Add the new overlay event handler
     * @param article   The owning article
     * @param target    The target
     * @param bindingOwner The overlay that holds the binding
     * @param eventBinding  The binding itself
     */
    private void addEventHandler(Article article, IOverlayView target, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {

        if (target instanceof IBindableOverlayView) {
            IBindableOverlayView bindableTarget = (IBindableOverlayView) target;

            final Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event evt) {

                    // The binding owner's data is passed, not the event source. Tasks are
                    // therefore scheduled and cancelled under the owner's id.
                    Overlay ov = bindingOwner.getData();

                    // If the event type being fired is matches with the current binding...
                    if (eventBinding.type == evt.type) {
                        scheduleAction(eventBinding.action, bindingOwner, article, ov, evt.type);
                    }
                }
            };

            // Now hook up the new handler
            bindableTarget.getEventSignal().add(eventHandler);

            // Add that we're referencing this one
            registerEventHandler(article, target.getData().id, eventHandler);
            trackListenerHandler(bindingOwner, bindableTarget.getEventSignal(), eventHandler,
                    _eventHandlers.get(new OverlayHashKey(article, target.getData())));
        }
    }

    /**
     * Remember how to take a listener's handler off the target's signal and out of the target's
     * handler list, for when the listener is unregistered.
     */
    private <T> void trackListenerHandler(IOverlayView listener, final Signal<T> signal,
            final Signal.Handler<T> handler, final List<Signal.Handler<T>> targetHandlers) {
        List<Runnable> removals = _listenerHandlerRemovals.get(listener);
        if (removals == null) {
            removals = new ArrayList<>();
            _listenerHandlerRemovals.put(listener, removals);
        }

        removals.add(new Runnable() {
            @Override
            public void run() {
                signal.remove(handler);
                targetHandlers.remove(handler);
            }
        });
    }

    /**
     * Build an id that uniquely identifies the overlay across the issue. Overlay ids can only be
     * unique to a given article.
     * @param article The article that owns the overlay
     * @param overlayId The id of the overlay
     * @return Unique id
     */
    static String makeId(Article article, String overlayId) {

        // For example, overlay id "btn" in the article at index 3 gives "btn@3".
        return overlayId + "@" + article.getIndex();
    }

    /**
     * Action State Hash Key for the hash table
     */
    public static class OverlayHashKey {

        private final String _key;

        public OverlayHashKey(Article article, Overlay overlay) {
            // Both constructors reduce to the same string, so a key built from an Overlay equals
            // one built from its id.
            _key = makeId(article, overlay.id);
        }

        public OverlayHashKey(Article article, String id) {
            _key = makeId(article, id);
        }

        @Override
        public int hashCode() {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object another) {
            // Equality and the hash use only the combined string, keeping them consistent for
            // HashMap use.
            return another instanceof OverlayHashKey && _key.equals(((OverlayHashKey) another)._key);
        }

        @Override
        public String toString() {
            return _key;
        }
    }

    /**
     * Activity paused handler
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            // Lifecycle events from any activity other than FolioActivity are ignored.
            if (activity instanceof FolioActivity) {

                synchronized (_taskScheduler) {
                    // Tasks cancelled here are not restored on resume. Only new requests are
                    // accepted again.
                    _isActivityInForeground = false;

                    // Cancel any outstanding tasks.
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    /**
     * Activity destroyed handler
     */
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                // Destruction clears everything, not just tasks. The foreground flag stays as the
                // pause left it until the next resume.
                reset();
            }
        }
    };

    /**
     * Activity resumed handler
     */
    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {

        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {

                synchronized (_taskScheduler) {
                    // This reopens scheduling only. Nothing is re-registered or rescheduled.
                    _isActivityInForeground = true;
                }
            }
        }
    };
}
