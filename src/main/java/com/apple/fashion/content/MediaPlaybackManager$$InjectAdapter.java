package com.apple.fashion.content;

import com.apple.fashion.utils.ActivityLifecycleService;
import com.apple.fashion.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MediaPlaybackManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor {@link MediaPlaybackManager MediaPlaybackManager}.
 * <li>Injecting the annotated fields of {@link MediaPlaybackManager MediaPlaybackManager}.
 * <li>Retrieving the dependencies of the above.
 * </ul>
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Arguments are the provider key, the members-injection key, the singleton flag (true) and the
    // injected class.
    super("com.apple.fashion.content.MediaPlaybackManager", "members/com.apple.fashion.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.apple.fashion.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.apple.fashion.utils.MediaUtils", MediaPlaybackManager.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor takes no arguments, so every dependency is a members-injection binding and
    // nothing goes into getBindings.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Returns the fully injected instance with this binding's bindings.
   * The returned instance will not be reused for future requests.
   */
  @Override public MediaPlaybackManager get() {
    // The constructor may already inject from the application graph. injectMembers then assigns
    // both fields again from these bindings.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  /**
   * Injects members on {@code @Inject}-annotated fields in the given instance.
   */
  @Override public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
