/*
 * Creates AlertUtils through its empty constructor and then fills its three injected fields.
 * attach() resolves the preferences, network and thread bindings. getDependencies() reports them
 * as member-injection dependencies rather than constructor ones. get() and injectMembers() read
 * them afterwards, so attach must run first.
 */
package com.apple.fashion.utils;

import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs AlertUtils and injects its fields.
 */
public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {
	private Binding<PreferencesService>	_preferencesService;
	private Binding<NetworkUtils>		_networkUtils;
	private Binding<ThreadUtils>		_threadUtils;

	public AlertUtils$$InjectAdapter() {
		// The true flag keeps a single AlertUtils in the graph, which matches its @Singleton
		// annotation.
		super("com.apple.fashion.utils.AlertUtils", "members/com.apple.fashion.utils.AlertUtils", true, AlertUtils.class);
	}

	@Override
	public void attach(Linker linker) {
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.apple.fashion.utils.PreferencesService", AlertUtils.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.apple.fashion.utils.NetworkUtils", AlertUtils.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", AlertUtils.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public AlertUtils get() {
		AlertUtils result = new AlertUtils();
		// The constructor takes no arguments, so all three fields stay null until injectMembers
		// assigns them here.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AlertUtils target) {
		target._preferencesService = _preferencesService.get();
		target._networkUtils = _networkUtils.get();
		target._threadUtils = _threadUtils.get();
	}
}
