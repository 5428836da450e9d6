/*
 * Builds the collaborators a preview provider needs from injected services: a memory cache, a disk
 * cache, a remote preview source and prefetchers. Every create method returns a new object on each
 * call. The disk cache is stored in a private app directory and uses a record manager built on
 * _helper. Because of that, _helper must be field-injected before createDiskCache is called.
 */
package com.apple.fashion.library.preview;

import android.content.Context;

import com.apple.fashion.MainApplication;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.Orientation;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {

  /**
   * These are set once in the constructor and shared by every object this factory creates.
   */
  private final SignalFactory _signalFactory;
  private final BackgroundExecutor _executor;
  private final FileUtils _fileUtils;
  private final BitmapFactory _bitmapFactory;
  private final StreamFactory _streamFactory;
  private final DistributionService _distributionService;

  /**
   * This field is filled by field injection after construction, so it is null inside the
   * constructor.
   */
  @Inject ApplicationOpenHelper _helper;

  @Inject
  public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory,
                                               BackgroundExecutor executor,
                                               FileUtils fileUtils,
                                               BitmapFactory bitmapFactory,
                                               StreamFactory streamFactory,
                                               DistributionService distributionService) {
    _signalFactory = signalFactory;
    _executor = executor;
    _fileUtils = fileUtils;
    _bitmapFactory = bitmapFactory;
    _streamFactory = streamFactory;
    _distributionService = distributionService;
  }

  /**
   * The method depends on MainApplication already holding an application context. MODE_PRIVATE
   * keeps the directory readable only by this app.
   */
  private static File getCacheDirectory() {
    // Context.getDir creates the directory if it is missing.
    return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
  }

  public PreviewCache createDiskCache() {
    // Every disk cache returned points at the same directory, so separate instances share the
    // files stored there.
    return new DiskPreviewCache(
        getCacheDirectory(),
        new DiskPreviewCache.RecordManager(_helper),
        _fileUtils,
        _streamFactory,
        _bitmapFactory,
        _executor);
  }

  public PreviewCache createMemoryCache() {
    // The memory cache needs none of the injected services.
    return new MemoryPreviewCache();
  }

  public PreviewProvider createRemotePreviewProvider() {
    return new RemotePreviewProvider(_distributionService, _bitmapFactory);
  }

  public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache,
                                                   FolioPreviewProvider previewProvider,
                                                   PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                   int portraitWidth,
                                                   int landscapeWidth,
                                                   List<Folio> foliosToCache,
                                                   Orientation highPriorityOrientation) {
    // The factory adds its own signal factory and executor after the caller's arguments, so
    // callers never supply them.
    return new PreviewPrefetcher(cache,
        previewProvider,
        priorityGenerator,
        portraitWidth,
        landscapeWidth,
        foliosToCache,
        highPriorityOrientation,
        _signalFactory,
        _executor);
  }
}
