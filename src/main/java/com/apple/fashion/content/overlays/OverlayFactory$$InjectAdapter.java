/*
 * Dagger binding that builds OverlayFactory instances and fills their thirteen injected fields.
 * The linker calls attach first to resolve one binding per dependency. getDependencies then
 * reports those bindings so the graph can link them, and get or injectMembers read values from
 * them. Calling get or injectMembers before attach would dereference null binding fields.
 */
package com.apple.fashion.content.overlays;

import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.MediaUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Acts as binding, members injector and provider at once, so the same object can create a new
 * OverlayFactory or fill the fields of an existing one.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
    /**
     * Each field holds the resolved binding for one injected field of OverlayFactory, and all of
     * them stay null until attach runs.
     */
    private Binding<RendererFactory> _rendererFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<PdfManager> _pdfManager;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<ActivityLifecycleService> _activityLifecycleService;
    private Binding<OverlayBindingActionService> _bindingService;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<MediaUtils> _mediaUtils;

    public OverlayFactory$$InjectAdapter() {
        // The two keys are the provide key and the members key for OverlayFactory; true marks the
        // binding as a singleton, matching @Singleton on the class.
        super("com.apple.fashion.content.overlays.OverlayFactory", "members/com.apple.fashion.content.overlays.OverlayFactory", true, OverlayFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request is keyed by the dependency's fully qualified class name, with
        // OverlayFactory as the requester, so each string must match the key under which that
        // dependency is bound.
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.apple.fashion.content.RendererFactory", OverlayFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", OverlayFactory.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.apple.fashion.image.BitmapFactory", OverlayFactory.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.apple.fashion.pdf.PdfManager", OverlayFactory.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.apple.fashion.folioview.model.FolioViewModel", OverlayFactory.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", OverlayFactory.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", OverlayFactory.class);
        _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.apple.fashion.utils.ActivityLifecycleService", OverlayFactory.class);
        _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.apple.fashion.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.apple.fashion.utils.BitmapUtils", OverlayFactory.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.apple.fashion.content.MediaPlaybackManager", OverlayFactory.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.apple.fashion.utils.MediaUtils", OverlayFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All thirteen go into the members-injection set and none into the get set, because
        // OverlayFactory receives them through fields rather than constructor arguments.
        injectMembersBindings.add(_rendererFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_pdfManager);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_activityLifecycleService);
        injectMembersBindings.add(_bindingService);
        injectMembersBindings.add(_bitmapUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public OverlayFactory get() {
        // The no-argument constructor is used, so every dependency arrives through injectMembers
        // right after; the instance has null fields until that call returns.
        OverlayFactory result = new OverlayFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OverlayFactory object) {
        // Each assignment asks its binding for a value; whether that is a shared or a new instance
        // depends on how the dependency is bound.
        object._rendererFactory = _rendererFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._pdfManager = _pdfManager.get();
        object._folioViewModel = _folioViewModel.get();
        object._threadUtils = _threadUtils.get();
        object._signalFactory = _signalFactory.get();
        object._activityLifecycleService = _activityLifecycleService.get();
        object._bindingService = _bindingService.get();
        object._bitmapUtils = _bitmapUtils.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._mediaUtils = _mediaUtils.get();
    }
}
