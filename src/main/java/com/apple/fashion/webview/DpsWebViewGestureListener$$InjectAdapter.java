/*
 * Supplies members injection only for DpsWebViewGestureListener. attach resolves the
 * TrackerService binding and the members binding of its superclass, and injectMembers sets the
 * tracker field and then lets the superclass binding inject its own fields. The listener is
 * created by its own constructor, which then asks the application graph to inject it.
 */
package com.apple.fashion.webview;

import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Auto-generated class by dagger to handle injecting utilities required by {@link DpsWebViewGestureListener}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
    private Binding<TrackerService> _trackerService;
    private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

    public DpsWebViewGestureListener$$InjectAdapter() {
        // The null provide key means the graph cannot create this type itself, so only the members
        // key is registered.
        super(null, "members/com.apple.fashion.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
    }

    @Override
    public void attach(Linker linker) {
        _trackerService = (Binding<TrackerService>)linker.requestBinding("com.apple.fashion.analytics.TrackerService", DpsWebViewGestureListener.class);
        supertype = (Binding<OnGestureListener.SimpleOnGestureListener>)linker.requestBinding("members/com.apple.fashion.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_trackerService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DpsWebViewGestureListener object) {
        object._trackerService = _trackerService.get();
        // Delegating to the superclass binding fills any injected fields declared higher in the
        // hierarchy, after the tracker field is set.
        supertype.injectMembers(object);
    }
}
