/*
 * Wires a BaseFolioDownload instance through Dagger 1 members injection. attach asks the Linker
 * for one binding per injected field, plus a members binding for the Operation superclass.
 * getDependencies reports all of these as members-injection dependencies. injectMembers copies
 * each binding's value into the matching field and then lets the superclass binding inject its own
 * fields. The binding fields stay null until attach has run, so attach must come before the other
 * two calls.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.analytics.TrackerService;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.utils.AlertUtils;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.NotificationHelper;
import com.apple.fashion.utils.PreferencesService;
import com.apple.fashion.utils.StorageUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Extending Binding lets the Linker resolve this adapter, and implementing MembersInjector lets
 * callers inject into an instance that already exists; nothing here constructs a
 * BaseFolioDownload.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
	private Binding<PersistenceUtils> _persistenceUtils;
	private Binding<OperationFactory> _operationFactory;
	private Binding<DownloadManager> _downloadManager;
	private Binding<DistributionService> _distributionService;
	private Binding<NotificationHelper> _notificationHelper;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<TrackerService> _trackerService;
	private Binding<BackgroundExecutor> _executor;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<AlertUtils> _alertUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<StorageUtils> _storageUtils;
	private Binding<LoggingService> _loggingService;
	private Binding<PreferencesService> _preferencesService;
	private Binding<FolioPreviewProvider> _folioPreviewProvider;
	/**
	 * Members binding for the Operation superclass, so the fields declared there are injected as
	 * well.
	 */
	private Binding<Operation> supertype;

	public BaseFolioDownload$$InjectAdapter() {
		// The null provide key means the graph cannot be asked for a BaseFolioDownload instance;
		// only the members key is registered, and NOT_SINGLETON keeps this binding from caching a
		// shared instance.
		super(null, "members/com.apple.fashion.library.operation.BaseFolioDownload", NOT_SINGLETON, BaseFolioDownload.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependencies.  This method is only called once
	 * all bindings have been created from the @Inject annotations and
	 * @Provides methods.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each request is keyed by the fully qualified type name and records BaseFolioDownload as
		// the class that requires it, which the Linker uses when it reports a binding it cannot
		// satisfy.
		_persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.apple.fashion.library.operation.PersistenceUtils", BaseFolioDownload.class);
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.apple.fashion.library.operation.OperationFactory", BaseFolioDownload.class);
		_downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.apple.fashion.library.operation.DownloadManager", BaseFolioDownload.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("com.apple.fashion.distribution.DistributionService", BaseFolioDownload.class);
		_notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.apple.fashion.utils.NotificationHelper", BaseFolioDownload.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.apple.fashion.image.BitmapFactory", BaseFolioDownload.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.apple.fashion.analytics.TrackerService", BaseFolioDownload.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils", BaseFolioDownload.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.apple.fashion.utils.AlertUtils", BaseFolioDownload.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", BaseFolioDownload.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.apple.fashion.configuration.SettingsService", BaseFolioDownload.class);
		_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.apple.fashion.utils.factories.StreamFactory", BaseFolioDownload.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.apple.fashion.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.apple.fashion.utils.StorageUtils", BaseFolioDownload.class);
		_loggingService = (Binding<LoggingService>) linker.requestBinding("com.apple.fashion.logging.LoggingService", BaseFolioDownload.class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.apple.fashion.utils.PreferencesService", BaseFolioDownload.class);
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.apple.fashion.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
		// The members/ key requests the superclass's members injector rather than a provider;
		// mustHaveInjections is false, so an Operation with no @Inject members still links, and
		// the library flag is true.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.apple.fashion.library.operation.Operation", BaseFolioDownload.class, false, true);
	}

	/**
	 * Returns the binding for the static dependencies of this object
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Everything goes into the members-injection set and nothing into getBindings, because
		// this adapter only injects and never constructs; supertype is included so the graph also
		// checks the superclass chain.
		injectMembersBindings.add(_persistenceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_notificationHelper);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_alertUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_folioPreviewProvider);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any fields and methods in instance, plus instances of
	 * superclasses.
	 */
	@Override
	public void injectMembers(BaseFolioDownload instance) {
		// Each get() asks the linked binding for a value at injection time, so a field receives
		// whatever instance that binding's scope yields.
		instance._persistenceUtils = _persistenceUtils.get();
		instance._operationFactory = _operationFactory.get();
		instance._downloadManager = _downloadManager.get();
		instance._distributionService = _distributionService.get();
		instance._notificationHelper = _notificationHelper.get();
		instance._bitmapFactory = _bitmapFactory.get();
		instance._trackerService = _trackerService.get();
		instance._executor = _executor.get();
		instance._networkUtils = _networkUtils.get();
		instance._alertUtils = _alertUtils.get();
		instance._fileUtils = _fileUtils.get();
		instance._settingsService = _settingsService.get();
		instance._streamFactory = _streamFactory.get();
		instance._folioXmlReader = _folioXmlReader.get();
		instance._storageUtils = _storageUtils.get();
		instance._loggingService = _loggingService.get();
		instance._preferencesService = _preferencesService.get();
		instance._folioPreviewProvider = _folioPreviewProvider.get();
		// Superclass members are injected last, after every field of this class has been set.
		supertype.injectMembers(instance);
	}

}
