/*
 * Supplies FolioPreviewProviderDependencyFactory instances to the Dagger object graph. attach
 * resolves one binding per dependency by type key. getDependencies reports six of them as
 * constructor dependencies and the helper as a member-injection dependency. get builds the object
 * through its constructor and then sets _helper through injectMembers. attach must run before get
 * or injectMembers, since every binding field stays null until then.
 */
package com.apple.fashion.library.preview;

import com.apple.fashion.distribution.DistributionService;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.persistence.ApplicationOpenHelper;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code FolioPreviewProviderDependencyFactory}.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory>
    implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  /**
   * Each field holds a linked binding that get and injectMembers read from; none is usable before
   * attach has filled it.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The boolean argument marks the binding as a singleton, which matches the @Singleton
    // annotation on the produced class.
    super("com.apple.fashion.library.preview.FolioPreviewProviderDependencyFactory", "members/com.apple.fashion.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the dependency, so it has to match the key
    // under which that type is bound elsewhere in the graph.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.apple.fashion.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.apple.fashion.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.apple.fashion.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("com.apple.fashion.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.apple.fashion.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  /**
   * Used internally gather all dependencies of the bindings/providers in
   * the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // The helper goes into the members set rather than the get set because it is assigned to a
    // field after construction instead of being passed to the constructor.
    injectMembersBindings.add(helper);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<FolioPreviewProviderDependencyFactory>}.
   */
  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // The arguments must follow the constructor's parameter order: signal factory, executor, file
    // utils, bitmap factory, stream factory, distribution service.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    // Member injection runs before the instance is returned, so _helper is already set when a
    // caller first calls createDiskCache.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // This assigns whatever instance the helper binding yields, replacing any earlier value on the
    // object.
    object._helper = helper.get();
  }

}
