package com.apple.fashion.content;

import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.DeviceUtils;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MemoryManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link MemoryManager MemoryManager}.
 * <li>Injecting the annotated fields of {@link MemoryManager MemoryManager}.
 * <li>Retrieving the dependencies of the above.
 * </ul>
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<ThreadUtils> threadUtilsBinding;

  public MemoryManager$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag (true) and the
    // injected class.
    super("com.apple.fashion.content.MemoryManager", "members/com.apple.fashion.content.MemoryManager", true, MemoryManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", MemoryManager.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.apple.fashion.utils.DeviceUtils", MemoryManager.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // SignalFactory is a constructor argument, so it goes into getBindings. DeviceUtils and
    // ThreadUtils fill fields, so they are members bindings.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(threadUtilsBinding);
  }

  /**
   * Returns the fully injected instance with this binding's bindings.
   * The returned instance will not be reused for future requests.
   */
  @Override public MemoryManager get() {
    // The constructor reads _deviceUtils before injectMembers runs, so it relies on its own
    // application graph injection. The bindings here then overwrite both fields.
    MemoryManager result = new MemoryManager(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects members on {@code @Inject}-annotated fields in the given instance.
   */
  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = deviceUtilsBinding.get();
    object._threadUtils = threadUtilsBinding.get();
  }
}
