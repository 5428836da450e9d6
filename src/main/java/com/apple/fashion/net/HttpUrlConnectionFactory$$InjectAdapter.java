/*
 * Dagger binding that supplies HttpUrlConnectionFactory by calling its no-argument constructor
 * directly, since the factory has no dependencies to attach.
 */
package com.apple.fashion.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

	public HttpUrlConnectionFactory$$InjectAdapter() {
		// The true argument marks the binding as a singleton, matching the @Singleton on the
		// factory.
		super("com.apple.fashion.net.HttpUrlConnectionFactory", "members/com.apple.fashion.net.HttpUrlConnectionFactory", true, com.apple.fashion.net.HttpUrlConnectionFactory.class);
	}

	@Override
	public HttpUrlConnectionFactory get() {
		return new HttpUrlConnectionFactory();
	}
}
