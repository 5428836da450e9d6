/*
 * Adapts ContentFactory to Dagger's binding graph. The constructor registers the provider key, the
 * members key, the class, and a true flag that marks the binding as a singleton, matching the
 * @Singleton annotation on ContentFactory. attach fills the seven binding fields, so it must run
 * before getDependencies, get or injectMembers, which all read those fields. get builds an
 * instance with the no-argument constructor and passes it to injectMembers. injectMembers pulls
 * each dependency from its binding and writes it straight into ContentFactory's fields.
 */
package com.apple.fashion.content;

import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.folioview.model.FolioViewModel;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for
 * <code>com.apple.fashion.content.ContentFactory</code>.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
		implements
			MembersInjector<ContentFactory>,
			Provider<ContentFactory> {
	/**
	 * Each field holds the linked binding for the ContentFactory field of the same name, and stays
	 * null until attach has run.
	 */
	private Binding<RendererFactory> _rendererFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<PdfManager> _pdfManager;
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ActivityLifecycleService> _activityLifecycleService;

	public ContentFactory$$InjectAdapter() {
		// The members key carries a "members/" prefix, so the instance binding and the
		// field-injection binding are looked up under different keys.
		super("com.apple.fashion.content.ContentFactory",
				"members/com.apple.fashion.content.ContentFactory", true,
				ContentFactory.class);
	}

	/**
	 * Requests the bindings of the injected fields from {@code linker}.
	 *
	 * @param linker
	 *            the linker that fulfills this binding
	 */
	@Override
	public void attach(Linker linker) {
		// Each binding is requested by the fully qualified type name of the field, with
		// ContentFactory.class passed as the requesting class; the cast narrows the wildcard
		// binding that the linker returns.
		_rendererFactory = (Binding<RendererFactory>) linker
				.requestBinding("com.apple.fashion.content.RendererFactory",
						ContentFactory.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
				"com.apple.fashion.folioview.controller.FolioViewUtils",
				ContentFactory.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker
				.requestBinding("com.apple.fashion.image.BitmapFactory",
						ContentFactory.class);
		_pdfManager = (Binding<PdfManager>) linker.requestBinding(
				"com.apple.fashion.pdf.PdfManager", ContentFactory.class);
		_folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
				"com.apple.fashion.folioview.model.FolioViewModel",
				ContentFactory.class);
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding(
				"com.apple.fashion.signal.SignalFactory", ContentFactory.class);
		_activityLifecycleService = (Binding<ActivityLifecycleService>) linker
				.requestBinding(
						"com.apple.fashion.utils.ActivityLifecycleService",
						ContentFactory.class);
	}

	/**
	 * Adds this binding's direct dependencies to
	 * {@code injectableMembersBindings}.
	 */
	@Override
	public void getDependencies(
			Set<Binding<?>> injectMembersBindings,
			Set<Binding<?>> injectableMembersBindings) {
		// Only the second set is filled because ContentFactory's constructor takes no arguments,
		// so construction itself depends on nothing; all seven dependencies are field injections.
		injectableMembersBindings.add(_rendererFactory);
		injectableMembersBindings.add(_folioViewUtils);
		injectableMembersBindings.add(_bitmapFactory);
		injectableMembersBindings.add(_pdfManager);
		injectableMembersBindings.add(_folioViewModel);
		injectableMembersBindings.add(_signalFactory);
		injectableMembersBindings.add(_activityLifecycleService);
	}

	/**
	 * Returns a fully-injected instance of this binding.
	 */
	@Override
	public ContentFactory get() {
		// The instance is created first and injected afterwards, so ContentFactory's fields are
		// still null while its constructor runs.
		ContentFactory result = new ContentFactory();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects the {@code @Inject} annotated fields in the given instance.
	 *
	 * @param object
	 *            the instance whose members should be injected.
	 */
	@Override
	public void injectMembers(ContentFactory object) {
		// Assignment goes directly to the fields, which works because this class shares
		// ContentFactory's package and those fields have default access.
		object._rendererFactory = _rendererFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._pdfManager = _pdfManager.get();
		object._folioViewModel = _folioViewModel.get();
		object._signalFactory = _signalFactory.get();
		object._activityLifecycleService = _activityLifecycleService.get();
	}
}
