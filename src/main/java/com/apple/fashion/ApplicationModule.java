/*
 * Declares how the application graph builds its shared services and which classes it may inject.
 * The module holds the running application and returns it, its resources and its object graph on
 * request. The remaining providers build single instances of a database open helper, a download
 * manager, an animator factory, the connectivity service, an authentication provider, an image
 * loader and a scheduled thread pool. Several providers reach back into the application's graph to
 * inject or fetch further objects, so they need a module built with an application whose graph
 * already exists.
 */
package com.apple.fashion;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.apple.fashion.analytics.AnalyticsAppStartCloseMonitor;
import com.apple.fashion.analytics.AnalyticsFolioController;
import com.apple.fashion.analytics.AnalyticsOverlayTrackingMonitor;
import com.apple.fashion.analytics.OmnitureTracker;
import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.analytics.TrackerServiceUtils;
import com.apple.fashion.analytics.overlays.OverlayStartTracker;
import com.apple.fashion.analytics.overlays.OverlayTracker;
import com.apple.fashion.analytics.overlays.VideoOverlayTracker;
import com.apple.fashion.auth.AuthProgressDialogFactory;
import com.apple.fashion.auth.AuthenticationFragment;
import com.apple.fashion.auth.AuthenticationHandler;
import com.apple.fashion.auth.AuthenticationHandlerFactory;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.AssetView;
import com.apple.fashion.content.ContentFactory;
import com.apple.fashion.content.CrossfadeView;
import com.apple.fashion.content.HtmlAssetView;
import com.apple.fashion.content.MediaPlaybackManager;
import com.apple.fashion.content.MemoryManager;
import com.apple.fashion.content.RendererFactory;
import com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory;
import com.apple.fashion.content.overlays.AnimatorSetFactory;
import com.apple.fashion.content.overlays.BackgroundAudioService;
import com.apple.fashion.content.overlays.ButtonOverlayView;
import com.apple.fashion.content.overlays.CrossfadeOverlayView;
import com.apple.fashion.content.overlays.CustomVideoControls;
import com.apple.fashion.content.overlays.CustomVideoView;
import com.apple.fashion.content.overlays.FullscreenCustomVideoControls;
import com.apple.fashion.content.overlays.FullscreenVideoActivity;
import com.apple.fashion.content.overlays.ImageOverlayView;
import com.apple.fashion.content.overlays.ImagePanOverlayView;
import com.apple.fashion.content.overlays.ImageSequenceOverlayView;
import com.apple.fashion.content.overlays.MultiStateOverlayView;
import com.apple.fashion.content.overlays.ScrollableFrameOverlayView;
import com.apple.fashion.content.overlays.SlideshowAnimator;
import com.apple.fashion.content.overlays.VideoOverlayView;
import com.apple.fashion.content.overlays.binding.OverlayActionTasks;
import com.apple.fashion.content.overlays.binding.OverlayBindingActionService;
import com.apple.fashion.content.overlays.web.WebOverlayView;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.entitlement.DirectEntitlementParser;
import com.apple.fashion.entitlement.DirectEntitlementService;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.entitlement.EntitlementXmlParser;
import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.folioview.FolioActivity;
import com.apple.fashion.folioview.controller.ArticleContentViewController;
import com.apple.fashion.folioview.controller.ArticleViewController;
import com.apple.fashion.folioview.controller.FolioViewController;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.controller.NavigationController;
import com.apple.fashion.folioview.controller.ViewControllerFactory;
import com.apple.fashion.folioview.model.ContentViewModel;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.folioview.model.VideoOverlayViewModel;
import com.apple.fashion.folioview.toc.TocListAdapter;
import com.apple.fashion.folioview.toc.TocListItemView;
import com.apple.fashion.folioview.toc.TocListView;
import com.apple.fashion.folioview.view.ArticleInfoView;
import com.apple.fashion.folioview.view.ScrollView2D;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.image.BitmapPool;
import com.apple.fashion.jsapi.AnalyticsApi;
import com.apple.fashion.jsapi.ConfigurationApi;
import com.apple.fashion.jsapi.DeviceApi;
import com.apple.fashion.jsapi.DialogApi;
import com.apple.fashion.jsapi.FolioDataApi;
import com.apple.fashion.jsapi.JsApiMediator;
import com.apple.fashion.jsapi.LibraryApi;
import com.apple.fashion.jsapi.LibraryApiMediator;
import com.apple.fashion.jsapi.ReadingApi;
import com.apple.fashion.jsapi.ReadingApiMediator;
import com.apple.fashion.jsapi.SettingsApi;
import com.apple.fashion.jsapi.TransactionApi;
import com.apple.fashion.library.CoverGridView;
import com.apple.fashion.library.CoverView;
import com.apple.fashion.library.EntitlementBannerView;
import com.apple.fashion.library.FolioOpenController;
import com.apple.fashion.library.HtmlLibraryView;
import com.apple.fashion.library.PreviewCachingStrategyFactory;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.model.LibraryViewModel;
import com.apple.fashion.library.operation.ArticleParse;
import com.apple.fashion.library.operation.BaseFolioDownload;
import com.apple.fashion.library.operation.BaseSectionDownload;
import com.apple.fashion.library.operation.DownloadManager;
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioParse;
import com.apple.fashion.library.operation.FolioPurchase;
import com.apple.fashion.library.operation.FolioUpdate;
import com.apple.fashion.library.operation.GetFolioInfo;
import com.apple.fashion.library.operation.LibraryUpdate;
import com.apple.fashion.library.operation.LoadPreview;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.operation.OperationManager;
import com.apple.fashion.library.operation.PartDownload;
import com.apple.fashion.library.operation.PersistenceUtils;
import com.apple.fashion.library.operation.RegisterReceipt;
import com.apple.fashion.library.operation.SectionDownload;
import com.apple.fashion.library.operation.SectionUpdate;
import com.apple.fashion.library.operation.SignIn;
import com.apple.fashion.library.operation.SignOut;
import com.apple.fashion.library.operation.StackDownloadManager;
import com.apple.fashion.library.operation.Subscribe;
import com.apple.fashion.library.operation.ViewFolio;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.library.preview.FolioPreviewProviderDependencyFactory;
import com.apple.fashion.library.settings.SettingsActivity;
import com.apple.fashion.library.settings.SettingsFragment;
import com.apple.fashion.library.settings.StorageSelectorFragment;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioFactory;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.Subscription;
import com.apple.fashion.net.HttpUrlConnectionFactory;
import com.apple.fashion.pdf.MuPdfLibrary;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.persistence.ModelObjectCache;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.persistence.UpgradeHelper;
import com.apple.fashion.placeholder.SdcardBrowserActivity;
import com.apple.fashion.purchasing.PurchasingServiceFactory;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.signal.collection.SignalingArrayList;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.BitmapUtils;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.ExternalIntentHandler;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.FolioDescriptorUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.JsonUtils;
import com.apple.fashion.utils.MediaUtils;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.NotificationHelper;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.RenditionUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.StorageLocation;
import com.apple.fashion.utils.StorageLocationFactory;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;
import com.apple.fashion.utils.factories.ScrollerFactory;
import com.apple.fashion.utils.factories.StreamFactory;
import com.apple.fashion.utils.factories.ViewFactory;
import com.apple.fashion.web.WebViewUtils;
import com.apple.fashion.webview.DpsAbstractWebView;
import com.apple.fashion.webview.DpsWebViewClient;
import com.apple.fashion.webview.DpsWebViewGestureListener;
import com.apple.fashion.webview.DpsWebViewJavascriptInterface;
import com.apple.fashion.webview.InAppBrowserFragment;
import com.apple.fashion.webview.JavascriptEventToViewerGesture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

@Module
( injects =
    { ActivityLifecycleService.class, AlertUtils.class, AnalyticsAppStartCloseMonitor.class
      , AnalyticsApi.class, AnalyticsFolioController.class, AnalyticsOverlayTrackingMonitor.class
      , ApplicationOpenHelper.class, Article.class, ArticleContentViewController.class, ArticleInfoView.class
      , ArticleParse.class, ArticleViewController.class, AssetView.class, AuthenticationFragment.class
      , AuthenticationHandler.class, AuthenticationHandlerFactory.class, AuthProgressDialogFactory.class
      , BackgroundAudioService.class, BackgroundExecutor.class, BitmapFactory.class, BitmapPool.class
      , BitmapUtils.class, ButtonOverlayView.class, SettingsService.class, ContentFactory.class
      , ContentLifecycleDelegateFactory.class, ContentViewModel.class, CoverGridView.class, CoverView.class
      , CrossfadeOverlayView.class, CrossfadeView.class, CustomVideoControls.class, CustomVideoView.class
      , DeviceApi.class, ConfigurationApi.class, DeviceUtils.class, DialogApi.class, DirectEntitlementParser.class
      , DirectEntitlementService.class, DistributionService.class, DpsAbstractWebView.class, DpsWebViewClient.class
      , DpsWebViewGestureListener.class, DpsWebViewJavascriptInterface.class, EntitlementBannerView.class
      , EntitlementService.class, EntitlementXmlParser.class, ExternalIntentHandler.class, FileUtils.class, Folio.class
      , FolioActivity.class, FolioArchive.class, FolioDescriptorUtils.class, FolioFactory.class, FolioDataApi.class
      , FolioDownload.class, FolioOpenController.class, FolioParse.class, FolioPreviewProvider.class
      , FolioPreviewProviderDependencyFactory.class, FolioPurchase.class, FolioUpdate.class, FolioViewController.class
      , FolioViewModel.class, FolioViewUtils.class, FolioXmlReader.class, GetFolioInfo.class
      , FullscreenCustomVideoControls.class, FullscreenVideoActivity.class, HtmlLibraryFragment.class
      , HtmlLibraryView.class, HtmlAssetView.class, HttpUrlConnectionFactory.class, HttpUtils.class
      , ImageOverlayView.class, ImagePanOverlayView.class, ImageSequenceOverlayView.class
      , JavascriptEventToViewerGesture.class, JsApiMediator.class, JsonUtils.class, LibraryActivity.class
      , LibraryApi.class, LibraryApiMediator.class, LibraryModel.class, LibraryUpdate.class, LibraryViewModel.class
      , LoadPreview.class, LoggingService.class, MediaPlaybackManager.class, MediaUtils.class, MemoryManager.class
      , ModelObjectCache.class, MultiStateOverlayView.class, NativeLibraryFragment.class, NavigationController.class
      , NetworkUtils.class, NotificationHelper.class, OmnitureTracker.class, OperationFactory.class
      , OperationManager.class, OtherFolioPart.class, OverlayActionTasks.OpenLinkActionTask.class
      , OverlayActionTasks.ParallelActionTask.class, OverlayBindingActionService.class, OverlayStartTracker.class
      , OverlayTracker.class, PartDownload.class, PdfManager.class, PersistenceManager.class, PersistenceUtils.class
      , PreviewCachingStrategyFactory.class, PreferencesService.class, PurchasingServiceFactory.class, ReadingApi.class
      , ReadingApiMediator.class, RegisterReceipt.class, RendererFactory.class, RenditionUtils.class
      , ScrollableFrameOverlayView.class, ScrollerFactory.class, ScrollView2D.class, SdcardBrowserActivity.class
      , ViewerSdkService.SdkBinder.class, Section.class, SectionDownload.class, SectionUpdate.class
      , SettingsActivity.class, SettingsApi.class, SettingsFragment.class, SharedPreferencesFactory.class
      , SignalFactory.class, SignIn.class, SignOut.class, StorageLocation.class, StorageLocationFactory.class
      , StorageSelectorFragment.class, StorageUtils.class, InAppBrowserFragment.class, SlideshowAnimator.class
      , StackDownloadManager.class, StreamFactory.class, Subscription.class, Subscribe.class, TransactionApi.class
      , ThreadUtils.class, TocListAdapter.class, TocListView.class, TocListItemView.class, TrackerService.class
      , TrackerServiceUtils.class, UpgradeHelper.class, VideoOverlayTracker.class, VideoOverlayView.class
      , VideoOverlayViewModel.class, ViewControllerFactory.class, ViewerSdkService.class, ViewFactory.class
      , ViewFolio.class, WebOverlayView.class, WebViewActivity.class, WebViewUtils.class
    }
  , staticInjections = {
      Folio.class, Article.class, Subscription.class, Section.class, OtherFolioPart.class
      , FolioArchive.class, FolioViewUtils.class, BaseSectionDownload.class
      , BaseFolioDownload.class, BitmapFactory.class, SignalingHashMap.class, SignalingArrayList.class
      , MuPdfLibrary.class, ARApp.class
    }
  , library = true )
/**
 * Dagger module for FashionMagazine application object graph.
 *
 * This class is responsible for providing all of the types that can be injected
 * within the package com.apple.fashion.
 */
public class ApplicationModule
{
    // The running application, set only by the constructors and read by most provider methods. It
    // is null when the no-argument constructor was used.
    private MainApplication _app;

    // Constructor for building the graph around the running application, so providers have an
    // application to return or build from.
    public ApplicationModule(MainApplication app)
    {
        this._app = app;
    }

    // Dagger's module adapter uses this constructor in newModule. Providers that call methods on
    // _app require a module built with the other constructor.
    public ApplicationModule()
    {
        this._app = null;
    }

    // The Application, MainApplication and Context bindings all return this same object.
    @Provides
    Application provideApplication() { return _app; }

    // Typed as the concrete class so injected code can reach methods such as getApplicationGraph
    // without a cast.
    @Provides
    MainApplication provideMainApplication() { return _app; }

    // Context resolves to the application itself, not to an activity.
    @Provides
    Context provideContext() { return _app; }

    // Gives injected objects the graph that produced them, so they can fetch or inject more
    // objects later. It returns whatever graph the application holds at the time of the call.
    @Provides
    ObjectGraph provideGraph() { return this._app.getApplicationGraph(); }

    // Not @Singleton, so this is read from the application on every request.
    @Provides
    Resources provideResources() { return this._app.getResources(); }

    @Provides @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext)
    {
        // Register the OpenHelper class before requesting the helper instance.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);

        // ORMLite returns its own managed helper instance, not one built by Dagger, so the
        // helper's @Inject fields are still unset at this point.
        ApplicationOpenHelper openHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Fills those fields from the application graph. ApplicationOpenHelper appears in the
        // injects list, which permits this members injection.
        this._app.getApplicationGraph().inject(openHelper);
        // @Singleton caches this helper, so the lookup and the injection run once per graph.
        return openHelper;
    }

    @Provides @Singleton
    DownloadManager provideDownloadManager()
    {
        // The DownloadManager key is answered with the StackDownloadManager implementation, built
        // around the application object.
        return new StackDownloadManager(this._app);
    }

    @Provides @Singleton
    AnimatorSetFactory provideAnimatorSetFactory()
    {
        // Plain construction; @Singleton makes this one factory shared by every injected user in
        // the graph.
        return new AnimatorSetFactory();
    }

    @Provides @Singleton
    ConnectivityManager provideConnectivityManager()
    {
        // Uses the static MainApplication.getAppContext() rather than _app, so this provider does
        // not read the module's field. The cast is needed because getSystemService returns Object.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService)
    {
        // Picks the provider once. When the settings service's content-viewer check returns true,
        // the graph's DistributionService is returned; otherwise its EntitlementService is
        // returned. Because the result is @Singleton, a later change to that setting does not
        // switch providers within the same graph.
        return settingsService.isAdobeContentViewer()
                ? _app.getApplicationGraph().get(DistributionService.class)
                : _app.getApplicationGraph().get(EntitlementService.class);
    }

    @Provides @Singleton
    ImageLoader provideImageLoader()
    {
        // Uses the static application context, not _app, for both the loader configuration and the
        // cache directory.
        final Context appContext = MainApplication.getAppContext();

        // Default for display calls that pass no options of their own: images are cached on disk
        // but not in the loader's memory cache.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheOnDisc(true)
            .cacheInMemory(false)
            .build();

        // threadPriority(3) runs loader threads below Java's normal priority of 5. The disk cache
        // has no size limit, and LIFO ordering makes the most recently requested image load first,
        // ahead of older queued requests.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
            .threadPriority(3)
            .defaultDisplayImageOptions(defaultOptions)
            .discCache(new UnlimitedDiscCache(
                    StorageUtils.getIndividualCacheDirectory(appContext),
                    new Md5FileNameGenerator() // custom file generator to ignore query strings in url from being included in the key
                    {
                        // Cache file names are MD5 hashes of the URI with its query string
                        // removed, so one image requested with different query parameters maps to
                        // one cached file.
                        @Override
                        public String generate(String imageUri)
                        {
                            // indexOf finds the first '?', so anything after it, including a later
                            // '?', is dropped; -1 means the URI has no query.
                            int queryStart = imageUri.indexOf("?");
                            // Example: "covers/a.jpg?w=200" and "covers/a.jpg?w=400" both become
                            // "covers/a.jpg" and share one cache file, while a URI with no '?' is
                            // hashed unchanged.
                            String bareUrl = queryStart < 0 ? imageUri : imageUri.substring(0, queryStart);
                            // The parent generator does the hashing on the trimmed URI, so only
                            // the key input changes, not the naming scheme.
                            return super.generate(bareUrl);
                        }
                    }))
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();

        // Configures the process-wide loader instance; @Singleton keeps this provider from running
        // again within one graph.
        ImageLoader.getInstance().init(config);

        // Returns that same static instance, so the injected loader and any direct getInstance()
        // call share one configuration.
        return ImageLoader.getInstance();
    }

    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutor()
    {
        // Six core threads serve all scheduled tasks, and tasks beyond six running at once wait in
        // the pool's queue. Threads come from ThreadUtils' factory with the label
        // ScheduledExecutor.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }
}
