/*
 * Supplies TransactionApi instances to the Dagger object graph and fills their injected fields.
 * attach must run first. It looks up one binding for each dependency by its fully qualified type
 * name, plus a members binding for the JsApiService superclass. get builds a new instance through
 * the no-argument constructor and passes it to injectMembers. injectMembers copies each binding's
 * current value into the matching TransactionApi field, then lets the superclass binding fill the
 * inherited members.
 */
package com.apple.fashion.jsapi;

import com.apple.fashion.auth.AuthenticationProvider;
import com.apple.fashion.library.model.LibraryModel;
import com.apple.fashion.library.operation.OperationFactory;
import com.apple.fashion.library.operation.OperationManager;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Adapter Class for {@link TransactionApi}.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi> implements
        MembersInjector<TransactionApi>, Provider<TransactionApi>
{

    /**
     * Each binding field stays null until attach runs, so get and injectMembers fail with a
     * NullPointerException if they are called before linking.
     */
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationManager> _operationManager;
    private Binding<BackgroundExecutor> _executor;
    /**
     * Members-only binding for the superclass, used solely to inject the fields JsApiService
     * declares.
     */
    private Binding<JsApiService> supertype;
    private Binding<OperationFactory> _libraryOperationFactory;

    public TransactionApi$$InjectAdapter()
    {
        // Registers the provider key and the members key for TransactionApi; the true argument
        // marks the binding as a singleton, matching the @Singleton on the class.
        super("com.apple.fashion.jsapi.TransactionApi",
                "members/com.apple.fashion.jsapi.TransactionApi", true,
                TransactionApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // The concatenated pieces form plain fully qualified class names, which serve as lookup
        // keys; TransactionApi is passed as the class that requires each one.
        _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("com" +
                ".apple" +
                ".fashion.library.operation.OperationFactory",
                TransactionApi.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com" +
                ".apple.fashion.auth.AuthenticationProvider", TransactionApi.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.apple" +
                                                                              ".fashion.library" +
                                                                              ".model" +
                                                                              ".LibraryModel",
                TransactionApi
                .class);
        _operationManager = (Binding<OperationManager>) linker.requestBinding("com.apple.fashion" +
                                                                                      ".library" +
                                                                                      ".operation" +
                                                                                      ".OperationManager",
                TransactionApi.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils" +
                                                                                ".concurrent" +
                                                                                ".BackgroundExecutor",
                TransactionApi.class);
        // The members/ prefix asks for a binding that only injects fields into an existing object
        // and does not construct one.
        supertype = (Binding<JsApiService>) linker.requestBinding("members/com.apple.fashion" +
                ".jsapi.JsApiService",
                TransactionApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies)
    {
        // All six bindings are reported as dependencies and none as injectables, so the graph can
        // link and check them before this binding is used.
        dependencies.add(_libraryOperationFactory);
        dependencies.add(_authenticationProvider);
        dependencies.add(_libraryModel);
        dependencies.add(_operationManager);
        dependencies.add(_executor);
        dependencies.add(supertype);
    }

    @Override
    public TransactionApi get()
    {
        // The constructor is empty, so the fields are filled only by the injectMembers call that
        // follows.
        TransactionApi result = new TransactionApi();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TransactionApi object)
    {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();
        // Superclass members are injected last, after the five TransactionApi fields.
        supertype.injectMembers(object);
    }
}
