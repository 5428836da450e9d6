/*
 * Fills SignalingHashMap's static SignalFactory field. attach() resolves the factory binding, and
 * inject() then reads that binding and assigns the static, so attach must come first.
 */
package com.apple.fashion.signal.collection;

import com.apple.fashion.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection of the SignalFactory used by SignalingHashMap.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
    	_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", SignalingHashMap.class);
    }

    @Override
    public void inject() {
    	// This must run before any SignalingHashMap is constructed, because its field initializers
    	// call createSignal on this static field.
    	SignalingHashMap._signalFactory = _signalFactory.get();
    }

}
