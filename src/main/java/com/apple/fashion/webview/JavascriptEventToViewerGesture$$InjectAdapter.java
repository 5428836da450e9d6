/*
 * Fills the gesture detector field of JavascriptEventToViewerGesture from the Dagger graph. With a
 * null provide key the graph can only inject an existing instance, never create one. attach()
 * looks up the FolioViewGestureDetector binding, getDependencies() reports it, and injectMembers()
 * copies its current value into the field; attach() has to run first.
 */
package com.apple.fashion.webview;

import com.apple.fashion.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adapter for the JavaScript event handler.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter
    extends Binding<JavascriptEventToViewerGesture>
    implements MembersInjector<JavascriptEventToViewerGesture>
{
    public JavascriptEventToViewerGesture$$InjectAdapter()
    {
        // Instances are built by their own constructor, which takes a web view and then requests
        // injection, so only the members key is given.
        super(null, "members/com.apple.fashion.webview.JavascriptEventToViewerGesture",
            false, JavascriptEventToViewerGesture.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding(
            "com.apple.fashion.folioview.gesture.FolioViewGestureDetector",
            JavascriptEventToViewerGesture.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_centralGestureDetector);
    }

    @Override
    public void injectMembers(JavascriptEventToViewerGesture object)
    {
        object._centralGestureDetector = _centralGestureDetector.get();
    }

    private Binding<FolioViewGestureDetector> _centralGestureDetector;
}
