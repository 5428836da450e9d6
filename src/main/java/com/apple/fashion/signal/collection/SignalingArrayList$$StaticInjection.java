/*
 * Fills SignalingArrayList's static SignalFactory field. attach() resolves the factory binding,
 * and inject() then reads that binding and assigns the static, so attach must run before inject.
 */
package com.apple.fashion.signal.collection;

import com.apple.fashion.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger static injection of the SignalFactory used by SignalingArrayList.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    public void attach(Linker linker) {
    	_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", SignalingArrayList.class);
    }

    @Override
    public void inject() {
    	// This must run before the first SignalingArrayList is constructed, because that class's
    	// instance field initializers call createSignal on this static field.
    	SignalingArrayList._signalFactory = _signalFactory.get();
    }

}
