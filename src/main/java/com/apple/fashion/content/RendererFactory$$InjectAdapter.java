/*
 * Dagger binding that builds the RendererFactory singleton: the BackgroundExecutor goes through
 * the constructor, and the other five dependencies are assigned to its package-visible fields. The
 * linker must call attach() first, since every binding field stays null until then. get() then
 * constructs the factory and immediately calls injectMembers() on it.
 */
package com.apple.fashion.content;

import com.apple.fashion.folioview.controller.FolioViewUtils;
import com.apple.fashion.image.BitmapFactory;
import com.apple.fashion.pdf.PdfManager;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger Adapter for injecting an instance of the {@link com.apple.fashion.content.RendererFactory} singleton.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<FileUtils> fileUtilsBinding;
  private Binding<FolioViewUtils> folioViewUtilsBinding;
  private Binding<PdfManager> pdfManagerBinding;
  private Binding<ThreadUtils> threadUtilsBinding;
  private Binding<BackgroundExecutor> executorBinding;

  public RendererFactory$$InjectAdapter() {
    // The provide key and the members key both name RendererFactory, and true marks the binding as
    // a singleton, matching the @Singleton annotation on the class.
    super("com.apple.fashion.content.RendererFactory", "members/com.apple.fashion.content.RendererFactory", true, RendererFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is requested by its fully qualified class name, with RendererFactory
    // recorded as the requester.
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("com.apple.fashion.pdf.PdfManager", RendererFactory.class);
    folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("com.apple.fashion.folioview.controller.FolioViewUtils", RendererFactory.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.apple.fashion.image.BitmapFactory", RendererFactory.class);
    threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.apple.fashion.utils.concurrent.ThreadUtils", RendererFactory.class);
    fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.apple.fashion.utils.FileUtils", RendererFactory.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor is a constructor dependency; the rest are listed as member-injection
    // dependencies, mirroring get() and injectMembers().
    getBindings.add(executorBinding);
    injectMembersBindings.add(pdfManagerBinding);
    injectMembersBindings.add(folioViewUtilsBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(threadUtilsBinding);
    injectMembersBindings.add(fileUtilsBinding);
  }

  @Override
  public RendererFactory get() {
    // Fields are injected only after construction, so the RendererFactory constructor cannot rely
    // on any injected field.
    RendererFactory result = new RendererFactory(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    // Each field is filled here from its binding, after the constructor has returned.
    object._pdfManager = pdfManagerBinding.get();
    object._folioViewUtils = folioViewUtilsBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._threadUtils = threadUtilsBinding.get();
    object._fileUtils = fileUtilsBinding.get();
  }
}
