/*
 * Registers the twelve provider methods of ApplicationModule with Dagger's runtime as bindings
 * keyed by type name, and gives Dagger the module's injectable and statically injected classes.
 * The constructor passes the key and class lists to ModuleAdapter. getBindings then fills a map
 * from type name to a nested Binding whose get() calls the matching ApplicationModule method on
 * the module instance held by the base adapter. Two bindings take arguments: they request those
 * bindings from the Linker in attach, report them in getDependencies, and call get() on them to
 * build their value. Each singleton flag matches the @Singleton marks on the module's methods.
 */
package com.apple.fashion;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.content.overlays.AnimatorSetFactory;
import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.library.operation.BaseFolioDownload;
import com.apple.fashion.library.operation.BaseSectionDownload;
import com.apple.fashion.library.operation.DownloadManager;
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.Section;
import com.apple.fashion.model.Subscription;
import com.apple.fashion.pdf.MuPdfLibrary;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.signal.collection.SignalingArrayList;
import com.apple.fashion.signal.collection.SignalingHashMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for FashionMagazine.
 *
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = { "members/com.apple.fashion.utils.ActivityLifecycleService", "members/com.apple.fashion.utils.AlertUtils", "members/com.apple.fashion.analytics.AnalyticsAppStartCloseMonitor", "members/com.apple.fashion.jsapi.AnalyticsApi", "members/com.apple.fashion.analytics.AnalyticsFolioController", "members/com.apple.fashion.analytics.AnalyticsOverlayTrackingMonitor", "members/com.apple.fashion.persistence.ApplicationOpenHelper", "members/com.apple.fashion.model.Article", "members/com.apple.fashion.folioview.controller.ArticleContentViewController", "members/com.apple.fashion.folioview.view.ArticleInfoView", "members/com.apple.fashion.library.operation.ArticleParse", "members/com.apple.fashion.folioview.controller.ArticleViewController", "members/com.apple.fashion.content.AssetView", "members/com.apple.fashion.auth.AuthenticationFragment", "members/com.apple.fashion.auth.AuthenticationHandler", "members/com.apple.fashion.auth.AuthenticationHandlerFactory", "members/com.apple.fashion.auth.AuthProgressDialogFactory", "members/com.apple.fashion.content.overlays.BackgroundAudioService", "members/com.apple.fashion.utils.concurrent.BackgroundExecutor", "members/com.apple.fashion.image.BitmapFactory", "members/com.apple.fashion.image.BitmapPool", "members/com.apple.fashion.utils.BitmapUtils", "members/com.apple.fashion.content.overlays.ButtonOverlayView", "members/com.apple.fashion.configuration.SettingsService", "members/com.apple.fashion.content.ContentFactory", "members/com.apple.fashion.content.delegates.ContentLifecycleDelegateFactory", "members/com.apple.fashion.folioview.model.ContentViewModel", "members/com.apple.fashion.library.CoverGridView", "members/com.apple.fashion.library.CoverView", "members/com.apple.fashion.content.overlays.CrossfadeOverlayView", "members/com.apple.fashion.content.CrossfadeView", "members/com.apple.fashion.content.overlays.CustomVideoControls", "members/com.apple.fashion.content.overlays.CustomVideoView", "members/com.apple.fashion.jsapi.DeviceApi", "members/com.apple.fashion.jsapi.ConfigurationApi", "members/com.apple.fashion.utils.DeviceUtils", "members/com.apple.fashion.jsapi.DialogApi", "members/com.apple.fashion.entitlement.DirectEntitlementParser", "members/com.apple.fashion.entitlement.DirectEntitlementService", "members/com.apple.fashion.distribution.DistributionService", "members/com.apple.fashion.webview.DpsAbstractWebView", "members/com.apple.fashion.webview.DpsWebViewClient", "members/com.apple.fashion.webview.DpsWebViewGestureListener", "members/com.apple.fashion.webview.DpsWebViewJavascriptInterface", "members/com.apple.fashion.library.EntitlementBannerView", "members/com.apple.fashion.entitlement.EntitlementService", "members/com.apple.fashion.entitlement.EntitlementXmlParser", "members/com.apple.fashion.utils.ExternalIntentHandler", "members/com.apple.fashion.utils.FileUtils", "members/com.apple.fashion.model.Folio", "members/com.apple.fashion.folioview.FolioActivity", "members/com.apple.fashion.library.operation.FolioArchive", "members/com.apple.fashion.utils.FolioDescriptorUtils", "members/com.apple.fashion.model.FolioFactory", "members/com.apple.fashion.jsapi.FolioDataApi", "members/com.apple.fashion.library.operation.FolioDownload", "members/com.apple.fashion.library.FolioOpenController", "members/com.apple.fashion.library.operation.FolioParse", "members/com.apple.fashion.library.preview.FolioPreviewProvider", "members/com.apple.fashion.library.preview.FolioPreviewProviderDependencyFactory", "members/com.apple.fashion.library.operation.FolioPurchase", "members/com.apple.fashion.library.operation.FolioUpdate", "members/com.apple.fashion.folioview.controller.FolioViewController", "members/com.apple.fashion.folioview.model.FolioViewModel", "members/com.apple.fashion.folioview.controller.FolioViewUtils", "members/com.apple.fashion.foliomodel.parser.FolioXmlReader", "members/com.apple.fashion.library.operation.GetFolioInfo", "members/com.apple.fashion.content.overlays.FullscreenCustomVideoControls", "members/com.apple.fashion.content.overlays.FullscreenVideoActivity", "members/com.apple.fashion.HtmlLibraryFragment", "members/com.apple.fashion.library.HtmlLibraryView", "members/com.apple.fashion.content.HtmlAssetView", "members/com.apple.fashion.net.HttpUrlConnectionFactory", "members/com.apple.fashion.utils.HttpUtils", "members/com.apple.fashion.content.overlays.ImageOverlayView", "members/com.apple.fashion.content.overlays.ImagePanOverlayView", "members/com.apple.fashion.content.overlays.ImageSequenceOverlayView", "members/com.apple.fashion.webview.JavascriptEventToViewerGesture", "members/com.apple.fashion.jsapi.JsApiMediator", "members/com.apple.fashion.utils.JsonUtils", "members/com.apple.fashion.LibraryActivity", "members/com.apple.fashion.jsapi.LibraryApi", "members/com.apple.fashion.jsapi.LibraryApiMediator", "members/com.apple.fashion.library.model.LibraryModel", "members/com.apple.fashion.library.operation.LibraryUpdate", "members/com.apple.fashion.library.model.LibraryViewModel", "members/com.apple.fashion.library.operation.LoadPreview", "members/com.apple.fashion.logging.LoggingService", "members/com.apple.fashion.content.MediaPlaybackManager", "members/com.apple.fashion.utils.MediaUtils", "members/com.apple.fashion.content.MemoryManager", "members/com.apple.fashion.persistence.ModelObjectCache", "members/com.apple.fashion.content.overlays.MultiStateOverlayView", "members/com.apple.fashion.NativeLibraryFragment", "members/com.apple.fashion.folioview.controller.NavigationController", "members/com.apple.fashion.utils.NetworkUtils", "members/com.apple.fashion.utils.NotificationHelper", "members/com.apple.fashion.analytics.OmnitureTracker", "members/com.apple.fashion.library.operation.OperationFactory", "members/com.apple.fashion.library.operation.OperationManager", "members/com.apple.fashion.model.OtherFolioPart", "members/com.apple.fashion.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", "members/com.apple.fashion.content.overlays.binding.OverlayActionTasks$ParallelActionTask", "members/com.apple.fashion.content.overlays.binding.OverlayBindingActionService", "members/com.apple.fashion.analytics.overlays.OverlayStartTracker", "members/com.apple.fashion.analytics.overlays.OverlayTracker", "members/com.apple.fashion.library.operation.PartDownload", "members/com.apple.fashion.pdf.PdfManager", "members/com.apple.fashion.persistence.PersistenceManager", "members/com.apple.fashion.library.operation.PersistenceUtils", "members/com.apple.fashion.library.PreviewCachingStrategyFactory", "members/com.apple.fashion.utils.PreferencesService", "members/com.apple.fashion.purchasing.PurchasingServiceFactory", "members/com.apple.fashion.jsapi.ReadingApi", "members/com.apple.fashion.jsapi.ReadingApiMediator", "members/com.apple.fashion.library.operation.RegisterReceipt", "members/com.apple.fashion.content.RendererFactory", "members/com.apple.fashion.utils.RenditionUtils", "members/com.apple.fashion.content.overlays.ScrollableFrameOverlayView", "members/com.apple.fashion.utils.factories.ScrollerFactory", "members/com.apple.fashion.folioview.view.ScrollView2D", "members/com.apple.fashion.placeholder.SdcardBrowserActivity", "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder", "members/com.apple.fashion.model.Section", "members/com.apple.fashion.library.operation.SectionDownload", "members/com.apple.fashion.library.operation.SectionUpdate", "members/com.apple.fashion.library.settings.SettingsActivity", "members/com.apple.fashion.jsapi.SettingsApi", "members/com.apple.fashion.library.settings.SettingsFragment", "members/com.apple.fashion.utils.SharedPreferencesFactory", "members/com.apple.fashion.signal.SignalFactory", "members/com.apple.fashion.library.operation.SignIn", "members/com.apple.fashion.library.operation.SignOut", "members/com.apple.fashion.utils.StorageLocation", "members/com.apple.fashion.utils.StorageLocationFactory", "members/com.apple.fashion.library.settings.StorageSelectorFragment", "members/com.nostra13.universalimageloader.utils.StorageUtils", "members/com.apple.fashion.webview.InAppBrowserFragment", "members/com.apple.fashion.content.overlays.SlideshowAnimator", "members/com.apple.fashion.library.operation.StackDownloadManager", "members/com.apple.fashion.utils.factories.StreamFactory", "members/com.apple.fashion.model.Subscription", "members/com.apple.fashion.library.operation.Subscribe", "members/com.apple.fashion.jsapi.TransactionApi", "members/com.apple.fashion.utils.concurrent.ThreadUtils", "members/com.apple.fashion.folioview.toc.TocListAdapter", "members/com.apple.fashion.folioview.toc.TocListView", "members/com.apple.fashion.folioview.toc.TocListItemView", "members/com.apple.fashion.analytics.TrackerService", "members/com.apple.fashion.analytics.TrackerServiceUtils", "members/android.support.v4.util.TimeUtils", "members/com.apple.fashion.persistence.UpgradeHelper", "members/com.apple.fashion.analytics.overlays.VideoOverlayTracker", "members/com.apple.fashion.content.overlays.VideoOverlayView", "members/com.apple.fashion.folioview.model.VideoOverlayViewModel", "members/com.apple.fashion.folioview.controller.ViewControllerFactory", "members/com.adobe.dps.sdk.ViewerSdkService", "members/com.apple.fashion.utils.factories.ViewFactory", "members/com.apple.fashion.library.operation.ViewFolio", "members/com.apple.fashion.content.overlays.web.WebOverlayView", "members/com.apple.fashion.WebViewActivity", "members/com.apple.fashion.web.WebViewUtils" };
  private static final Class<?>[] STATIC_INJECTIONS = { BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class, BaseSectionDownload.class, FolioArchive.class, Article.class, Folio.class, MuPdfLibrary.class, OtherFolioPart.class, Section.class, SignalingHashMap.class, SignalingArrayList.class, Subscription.class, ARApp.class };
  /**
   * Empty because the module annotation names no included modules.
   */
  private static final Class<?>[] INCLUDES = {  };

  public ApplicationModule$$ModuleAdapter() {
    // Arguments in ModuleAdapter order: the injectable keys; the static-injection classes;
    // overrides off, so these bindings do not replace others with the same key; no includes;
    // complete, so Dagger expects every dependency reached from here to resolve; and library, so
    // bindings that nothing uses are not reported.
    super(INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, true /*complete*/, true /*library*/);
  }

  /**
   * Dagger calls this when the graph is built from the module class rather than from an instance.
   * The no-argument constructor leaves the module with no application, so providers that read the
   * application need a module built with the application instead.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Keys are fully qualified type names and must equal the strings that other bindings pass to
   * Linker.requestBinding. For example, the Context binding registered here is the one the
   * open-helper adapter requests in its attach. Every adapter gets the same module instance, so
   * all provider methods see one stored application.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    // The Application, MainApplication and Context keys all end up returning the module's one
    // stored application object.
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("com.apple.fashion.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Binding the graph itself lets injected objects ask it for more objects at run time.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    // The key names the concrete helper type. Its provider needs the Context binding registered
    // above, which its adapter requests by that same key.
    map.put("com.apple.fashion.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("com.apple.fashion.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("com.apple.fashion.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    // Its provider needs SettingsService, which has no entry in this map, so the linker must
    // resolve that key from other bindings in the graph.
    map.put("com.apple.fashion.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    // Last of the twelve entries. A repeated key in this map would silently replace the earlier
    // adapter, so each provided type appears once.
    map.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
  }

  /**
   * A {@code Binding<Application>} which was declared by {@link com.apple.fashion.ApplicationModule#provideApplication()}.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    /**
     * Module whose provider method get() delegates to; the other adapters created in getBindings
     * share the same instance.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Arguments: the provide key, no members key, and the singleton flag off, so Dagger calls
      // get() for every request. The last argument is a description of the provider method that
      // Dagger shows when it reports on this binding.
      super("android.app.Application", null, false, "com.apple.fashion.ApplicationModule.provideApplication()");
      this.module = module;
      // Marks the binding as part of a library module, so Dagger does not complain if nothing in
      // the graph uses it.
      setLibrary(true);
    }

    /**
     * Not cached by Dagger, but the same object comes back each time, because the module sets its
     * application field only in its constructors.
     */
    @Override public Application get() {
      return module.provideApplication();
    }
  }

  /**
   * A {@code Binding<MainApplication>} which was declared by {@link com.apple.fashion.ApplicationModule#provideMainApplication()}.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Same key string that getBindings uses for this adapter. Injection points typed
      // MainApplication resolve only through this exact name.
      super("com.apple.fashion.MainApplication", null, false, "com.apple.fashion.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Returns the same stored object as the Application and Context bindings, typed as the
     * concrete application class.
     */
    @Override public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * A {@code Binding<Context>} which was declared by {@link com.apple.fashion.ApplicationModule#provideContext()}.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Unscoped like the other application bindings: no caching is needed, because the provider
      // returns a stored field.
      super("android.content.Context", null, false, "com.apple.fashion.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Any Context injected through this binding is the application object, not an activity.
     */
    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@code Binding<ObjectGraph>} which was declared by {@link com.apple.fashion.ApplicationModule#provideGraph()}.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton, so each request asks the application again for the graph it currently
      // holds.
      super("dagger.ObjectGraph", null, false, "com.apple.fashion.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Delegates to the module, which reads the graph from the stored application; this needs a
     * module built with an application.
     */
    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * A {@code Binding<Resources>} which was declared by {@link com.apple.fashion.ApplicationModule#provideResources()}.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Unscoped, so Resources is read fresh from the application on each injection rather than
      // captured once.
      super("android.content.res.Resources", null, false, "com.apple.fashion.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Delegates to the application's getResources() through the module.
     */
    @Override public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * A {@code Binding<ApplicationOpenHelper>} which was declared by {@link com.apple.fashion.ApplicationModule#providesApplicationOpenHelper(android.content.Context)}.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Binding for the provider's Context argument. It stays null until attach runs, so get()
     * depends on the graph having been linked first.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, matching @Singleton on the provider, so Dagger keeps the first helper
      // built and gives it to later requests instead of opening another.
      super("com.apple.fashion.persistence.ApplicationOpenHelper", null, true, "com.apple.fashion.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * The Linker calls this during linking. The second argument names the module as the requester
     * in any error Dagger raises if no Context binding can be found.
     */
    @Override public void attach(Linker linker) {
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    /**
     * Reporting appContext as a get-dependency lets Dagger include it when it validates and links
     * the graph. The members-injection set is left untouched, because this binding fills no fields
     * itself.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(appContext);
    }

    /**
     * Resolves the Context and passes it to the module. With the singleton flag this body runs
     * once per graph, and later requests reuse the stored helper.
     */
    @Override public ApplicationOpenHelper get() {
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@code Binding<DownloadManager>} which was declared by {@link com.apple.fashion.ApplicationModule#provideDownloadManager()}.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, so every injection of the DownloadManager key within one graph gets the
      // same manager.
      super("com.apple.fashion.library.operation.DownloadManager", null, true, "com.apple.fashion.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Callers see only the DownloadManager type; the concrete implementation is chosen inside the
     * module.
     */
    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * A {@code Binding<AnimatorSetFactory>} which was declared by {@link com.apple.fashion.ApplicationModule#provideAnimatorSetFactory()}.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, so one factory object is shared per graph.
      super("com.apple.fashion.content.overlays.AnimatorSetFactory", null, true, "com.apple.fashion.ApplicationModule.provideAnimatorSetFactory()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Takes no dependencies, so this adapter has no attach or getDependencies overrides.
     */
    @Override public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * A {@code Binding<ConnectivityManager>} which was declared by {@link com.apple.fashion.ApplicationModule#provideConnectivityManager()}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, so the system-service lookup runs once per graph and the result is
      // reused.
      super("android.net.ConnectivityManager", null, true, "com.apple.fashion.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Delegates to the module, which fetches the service from the application context.
     */
    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@code Binding<AuthenticationProvider>} which was declared by {@link com.apple.fashion.ApplicationModule#provideAuthenticationProvider(com.apple.fashion.configuration.SettingsService)}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Binding for SettingsService, set in attach. The provider reads it to decide which
     * authentication service to return.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, so the choice between authentication services made in get() is fixed
      // for the life of the graph.
      super("com.apple.fashion.auth.AuthenticationProvider", null, true, "com.apple.fashion.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * SettingsService is requested by key string. It has to be bindable somewhere in the linked
     * graph, otherwise linking fails and names ApplicationModule as the requester.
     */
    @Override public void attach(Linker linker) {
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", ApplicationModule.class);
    }

    /**
     * Declaring settingsService here lets Dagger check and link it before this binding's get() can
     * run.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(settingsService);
    }

    /**
     * Resolves SettingsService and passes it to the module, which returns one of two services from
     * the graph.
     */
    @Override public AuthenticationProvider get() {
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * A {@code Binding<ImageLoader>} which was declared by {@link com.apple.fashion.ApplicationModule#provideImageLoader()}.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, so the module configures the image loader at most once per graph.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.apple.fashion.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }

    /**
     * Returns the configured loader that the module's provider sets up.
     */
    @Override public ImageLoader get() {
      return module.provideImageLoader();
    }
  }

  /**
   * A {@code Binding<ScheduledExecutorService>} which was declared by {@link com.apple.fashion.ApplicationModule#provideScheduledExecutor()}.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      // Singleton flag on, so all injections share one thread pool rather than creating a new pool
      // on each request.
      super("java.util.concurrent.ScheduledExecutorService", null, true, "com.apple.fashion.ApplicationModule.provideScheduledExecutor()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ScheduledExecutorService get() {
      // Delegates to the module, which builds the pool with its named thread factory.
      return module.provideScheduledExecutor();
    }
  }
}
