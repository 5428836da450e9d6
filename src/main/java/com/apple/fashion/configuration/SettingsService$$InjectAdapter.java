/*
 * Dagger binding that builds SettingsService. attach asks the linker for the bindings of the four
 * constructor dependencies, getDependencies reports them to the graph, and get calls each
 * binding's get to construct the service. attach must run before get, because the binding fields
 * stay null until it does.
 */
package com.apple.fashion.configuration;

import com.apple.fashion.utils.NetworkUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection code for {@link SettingsService} so that it can be injected by dagger.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
		implements
			Provider<SettingsService> {
	private Binding<ConfigService> configService;
	private Binding<LocalSettingsReader> localSettingsReader;
	private Binding<BackgroundExecutor> backgroundExecutor;
	private Binding<NetworkUtils>  networkUtils;

	public SettingsService$$InjectAdapter() {
		// The true flag marks the binding singleton, matching the @Singleton annotation on
		// SettingsService.
		super("com.apple.fashion.configuration.SettingsService",
				"members/com.apple.fashion.configuration.SettingsService",
				true, SettingsService.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is a fully qualified class name, and SettingsService.class is passed as the
		// requester of the binding.
		configService = (Binding<ConfigService>) linker
				.requestBinding(
						"com.apple.fashion.configuration.ConfigService",
						SettingsService.class);
		localSettingsReader = (Binding<LocalSettingsReader>) linker
				.requestBinding(
						"com.apple.fashion.configuration.LocalSettingsReader",
						SettingsService.class);
		backgroundExecutor = (Binding<BackgroundExecutor>) linker
				.requestBinding(
						"com.apple.fashion.utils.concurrent.BackgroundExecutor",
						SettingsService.class);
		networkUtils = (Binding<NetworkUtils>) linker
				.requestBinding(
						"com.apple.fashion.utils.NetworkUtils",
						SettingsService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> bindings,
			Set<Binding<?>> injectedBindings) {
		// Only the first set is filled, because the service takes all its dependencies through the
		// constructor.
		bindings.add(configService);
		bindings.add(localSettingsReader);
		bindings.add(backgroundExecutor);
		bindings.add(networkUtils);
	}

	@Override
	public SettingsService get() {
		// The arguments must follow the constructor's parameter order.
		SettingsService result = new SettingsService(configService.get(),
				localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
		return result;
	}
}
