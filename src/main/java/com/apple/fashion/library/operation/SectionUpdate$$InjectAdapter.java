package com.apple.fashion.library.operation;

import com.apple.fashion.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link com.apple.fashion.library.operation.SectionUpdate}.
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements Provider<SectionUpdate>, MembersInjector<SectionUpdate> {

  /**
   * Dagger binding that builds SectionUpdate and fills its injected fields.
   */
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // Registered under both the provider key and the members key; the third argument marks it as
    // not a singleton.
    super("com.apple.fashion.library.operation.SectionUpdate", "members/com.apple.fashion.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   *
   * @param linker  the linker that knows which {@link dagger.internal.Binding} instance represents a dependency
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.apple.fashion.model.FolioFactory", SectionUpdate.class);
    // BaseSectionDownload is requested as a members binding so its own injected fields are filled
    // too.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.apple.fashion.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  /**
   * Used internally to collect the transitive dependencies that were not previously attached.
   *
   * @param getBindings         a collection of dependencies required to invoke
   * the bindings linked in {@link #attach}
   * @param injectMembersBindings   a collection of dependencies required to invoke
   * {@link #injectMembers} of the bindings linked in {@link #attach}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@code SectionUpdate}.
   *
   * @return a fully-injected instance of {@code SectionUpdate}.
   */
  @Override
  public SectionUpdate get() {
    // Creates the instance through the package-private no-arg constructor and injects it;
    // postConstruct is not called here.
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   *
   * @param object  the instance to inject fields in.
   */
  @Override
  public void injectMembers(SectionUpdate object) {
    object._folioFactory = _folioFactory.get();
    // The subclass field is set first, then the supertype's fields.
    supertype.injectMembers(object);
  }

}
