/*
 * Dagger members-injection binding for CustomVideoControls: attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as a member dependency, and injectMembers
 * copies its value into the view's field, so attach must run before injectMembers.
 */
package com.apple.fashion.content.overlays;

import com.apple.fashion.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
			implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;

	public CustomVideoControls$$InjectAdapter() {
		// Null provide key and a members-only key: this binding only fills fields and never
		// constructs the view; false marks it non-singleton.
		super(null, "members/com.apple.fashion.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
	}

	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.apple.fashion.signal.SignalFactory", CustomVideoControls.class);
	}

	@Override
    public void getDependencies(Set<Binding<?>> required, Set<Binding<?>> injectMembers) {
	  injectMembers.add(_signalFactory);

	}

	@Override
	public void injectMembers(CustomVideoControls object) {
	  object._signalFactory = _signalFactory.get();

	}
}
