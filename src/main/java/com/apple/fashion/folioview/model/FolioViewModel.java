/*
 * Holds the app-wide view state for the folio being shown: the folio itself, its anchor scale, the
 * orientation, a cache of overlay view models and the fullscreen video overlay. Changing the folio
 * passes it on to the binding service, drops per-folio listeners and cached view models, resets
 * the scale, and signals subscribers with the old and new folio. Plain fields are guarded by the
 * instance monitor, while the cache is guarded by its own map monitor; setCurrentFolio takes both,
 * instance first, and getOverlay takes only the map lock.
 */
package com.apple.fashion.folioview.model;

import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.foliomodel.Overlay;
import com.apple.fashion.foliomodel.SupportedOrientations;
import com.apple.fashion.foliomodel.VideoOverlay;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.signal.ChangeSignalMessage;
import com.apple.fashion.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel {

    private OverlayBindingActionService _bindingService;

    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1.0f;
    private volatile Orientation _currentOrientation = null;
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        _bindingService = bindingService;
        // One signal is created per view model, and every folio change goes through it.
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * Setting the same folio again still calls the binding service and resets the scale to 1.0,
     * but it keeps the cache and sends no message. For example, from null to A sends (null, A) and
     * clears nothing, A to A sends nothing, and A to B clears A's listeners and the cache, then
     * sends (A, B).
     */
    public synchronized void setCurrentFolio ( Folio folio )
    {
        _bindingService.setCurrentFolio(folio);

        synchronized(_currentOverlays) {
            if (_currentFolio != null && _currentFolio != folio) {
                /*
                 * If the folio has changed then remove the scroll position changed listeners
                 * and drop the cached overlay view models.
                 */
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for(Article a : _currentFolio.getArticles()) {
                    a.getScrollPositionChangedSignal().removeAll();
                }

                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> msg = null;
        // The message is built before the assignment so that it records the old folio.
        if ( _currentFolio != folio )
            msg = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
        _currentFolio = folio;
        _currentFolioAnchorScale = 1.0f;
        // Dispatching after the update means a listener on this thread that calls getCurrentFolio
        // sees the new folio, because the monitor is reentrant.
        if ( msg != null )
            _currentFolioChangedSignal.dispatch(msg);
    }

    public synchronized Folio getCurrentFolio()
    {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float scale) {
        _currentFolioAnchorScale = scale;
    }

    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation ( Orientation orientation )
    {
        _currentOrientation = orientation;
    }

    public synchronized Orientation getCurrentOrientation()
    {
        return _currentOrientation;
    }

    /**
     * Only VideoOverlay models get a view model; for any other overlay this returns null and
     * caches nothing. The same Overlay returns the same instance until a folio change clears the
     * cache, and article is used only when that instance is first created.
     */
    public ContentViewModel<?> getOverlay(Overlay model, Article article) {
        synchronized(_currentOverlays) {
            ContentViewModel<?> vm = _currentOverlays.get(model);

            if (vm == null) {
                if (model instanceof VideoOverlay) {
                    vm = new VideoOverlayViewModel((VideoOverlay)model, article);
                    _currentOverlays.put(model, vm);
                }
            }

            return vm;
        }
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay) {
        _fullscreenVideoOverlay = fullscreenVideoOverlay;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest()
    {
        // Needs a current folio to have been set.
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal()
    {
        return _currentFolioChangedSignal;
    }
}
