/*
 * Builds the AssetUtils for the graph. attach() resolves the Context binding, getDependencies()
 * reports it as a constructor dependency, and get() passes its value to the AssetUtils
 * constructor.
 */
package com.apple.fashion.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs the AssetUtils singleton.
 */
public final class AssetUtils$$InjectAdapter extends Binding<AssetUtils> implements Provider<AssetUtils> {
    private Binding<Context> context;

	public AssetUtils$$InjectAdapter() {
		// The true flag keeps one instance in the graph, which matches @Singleton.
		super("com.apple.fashion.utils.AssetUtils", "members/com.apple.fashion.utils.AssetUtils", true, AssetUtils.class);
	}

    @Override
    public void attach(Linker linker) {
    	context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	    getBindings.add(context);
    }

    @Override
  public AssetUtils get() {
	    return new AssetUtils(context.get());
  }
}
