/*
 * Lets Dagger build and inject OverlayBindingActionService. attach looks up the executor and
 * lifecycle-service bindings by key, get builds the service with the executor, and injectMembers
 * then fills its lifecycle-service field. attach must run before get or injectMembers, since both
 * read the bindings it sets.
 */
package com.apple.fashion.content.overlays.binding;

import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Implementation of {@link Binding} for {@link OverlayBindingActionService}.
 * Contains injection points (fields and methods) annotated with {@code @Inject}.
 */
public final class OverlayBindingActionService$$InjectAdapter
    extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    // The two strings are the provide key and the members-injection key; true marks the binding as
    // a singleton.
    super("com.apple.fashion.content.overlays.binding.OverlayBindingActionService", "members/com.apple.fashion.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  /**
   * Used internally by dagger to inject fields lazily.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.apple.fashion.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  /**
   * Used internally by dagger to retrieve dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is a constructor argument, so it is a get dependency, while the lifecycle
    // service is only set on a field after construction.
    getBindings.add(executorBinding);
    injectMembersBindings.add(activityLifecycleServiceBinding);
  }

  @Override public OverlayBindingActionService get() {
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    // Without this call, an instance built here would be returned with its lifecycle-service field
    // unset.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }
}
