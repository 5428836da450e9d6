/*
 * Injects the fields of an ArticleParse that already exists. attach looks up five service bindings
 * plus the members binding of Operation, getDependencies reports all six as members-injection
 * dependencies, and injectMembers fills the five fields and then hands the object to the Operation
 * binding. The adapter implements no provider and constructs nothing, so callers create
 * ArticleParse themselves and pass it in; attach must run before the other methods.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of {@link ArticleParse}
 * and its members.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse>
		implements MembersInjector<ArticleParse> {
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<StreamFactory> _streamFactory;
	private Binding<FileUtils> _fileUtils;
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<LoggingService> _loggingService;
	private Binding<Operation> supertype;

	public ArticleParse$$InjectAdapter() {
		// A null provide key means the graph offers no ArticleParse instances, only members
		// injection under the members key; false marks the binding as not a singleton.
		super(null, "members/com.apple.fashion.library.operation.ArticleParse", false, ArticleParse.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
    @Override
	public void attach(Linker linker) {
		_folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.apple.fashion.foliomodel.parser.FolioXmlReader", ArticleParse.class);
		_streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.apple.fashion.utils.factories.StreamFactory", ArticleParse.class);
		_fileUtils = (Binding<FileUtils>)linker.requestBinding("com.apple.fashion.utils.FileUtils", ArticleParse.class);
		_persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.apple.fashion.persistence.PersistenceManager", ArticleParse.class);
		_loggingService = (Binding<LoggingService>)linker.requestBinding("com.apple.fashion.logging.LoggingService", ArticleParse.class);
		// Asks for the members binding of Operation rather than an instance, so that fields
		// Operation declares are injected into this same object as well.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.apple.fashion.library.operation.Operation", ArticleParse.class, false, true);
	}

	/**
	 * Used internally to obtain dependency information, such as for cyclical 
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * satisfying its' dependencies.
	 */
	@Override
	public void injectMembers(ArticleParse object) {
		object._folioXmlReader = _folioXmlReader.get();
		object._streamFactory = _streamFactory.get();
		object._fileUtils = _fileUtils.get();
		object._persistenceManager = _persistenceManager.get();
		object._loggingService = _loggingService.get();
		// Superclass fields are filled after this class's own fields, through the Operation
		// members binding.
		supertype.injectMembers(object);
	}

}
