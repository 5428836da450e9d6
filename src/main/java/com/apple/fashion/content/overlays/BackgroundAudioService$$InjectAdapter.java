package com.apple.fashion.content.overlays;

import com.apple.fashion.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<BackgroundAudioService>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the BackgroundAudioService class</li>
 * </ul>
 */
public final class BackgroundAudioService$$InjectAdapter extends Binding<BackgroundAudioService> implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    // The key strings must match the fully qualified class names. NOT_SINGLETON means each get()
    // builds a new service.
    super("com.apple.fashion.content.overlays.BackgroundAudioService", "members/com.apple.fashion.content.overlays.BackgroundAudioService", NOT_SINGLETON, BackgroundAudioService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by class-name key and must be attached before injectMembers() runs.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.apple.fashion.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("com.apple.fashion.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  /**
   * Used internally retrieve the set of values that this Binding depends on.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set because they are field injections, not constructor arguments.
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public BackgroundAudioService get() {
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract specified in {@link Binding#injectMembers}.
   */
  @Override
  public void injectMembers(BackgroundAudioService object) {
    // This works because the @Inject fields are package-private and this adapter shares their
    // package.
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
