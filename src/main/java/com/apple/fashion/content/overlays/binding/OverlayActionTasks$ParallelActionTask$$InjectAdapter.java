package com.apple.fashion.content.overlays.binding;

import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<OverlayActionTasks.ParallelActionTask>} implementation which injects the
 * dependencies of OverlayActionTasks.ParallelActionTask instances.
 *
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    // A members-only, non-singleton binding keyed by the class name.
    super(null, "members/com.apple.fashion.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Requests the bindings of all injected fields from the linker.
   */
  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Adds the bindings acquired in {@link #attach} to the set of dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
    dependencies.add(_backgroundExecutor);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // Runs from the ParallelActionTask constructor, so the executor is set before run() submits
    // any member.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
