/*
 * Dagger binding that builds the singleton EntitlementXmlParser. attach resolves a LoggingService
 * binding and the members-injection binding of BaseXmlParser. get constructs the parser with the
 * resolved LoggingService and then hands it to injectMembers, which delegates to the BaseXmlParser
 * binding so inherited injected members are filled. The Linker must call attach before get or
 * injectMembers, since both binding fields stay null until then.
 */
package com.apple.fashion.entitlement;

import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link EntitlementXmlParser}'s constructor.
 *
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser>
		implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
	private Binding<LoggingService> loggingService;
	private Binding<BaseXmlParser> supertype;

	public EntitlementXmlParser$$InjectAdapter() {
		// The third argument, true, marks the binding as a singleton, and the class argument
		// records who requires it.
		super("com.apple.fashion.entitlement.EntitlementXmlParser", "members/com.apple.fashion.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
	}

	@Override

	public void attach(Linker linker) {
		loggingService = (Binding<LoggingService>)linker.requestBinding("com.apple.fashion.logging.LoggingService", EntitlementXmlParser.class);
		supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.apple.fashion.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
	}
	@Override

	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		getBindings.add(loggingService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public EntitlementXmlParser get() {
		EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(EntitlementXmlParser object) {
		supertype.injectMembers(object);
	}

}
