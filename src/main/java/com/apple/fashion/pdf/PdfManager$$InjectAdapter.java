/*
 * Dagger binding for the singleton PdfManager. attach looks up the BackgroundExecutor binding,
 * getDependencies reports it as a member-injection dependency, and get builds a PdfManager and
 * then fills its field.
 */
package com.apple.fashion.pdf;

import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.apple.fashion.pdf.PdfManager", "members/com.apple.fashion.pdf.PdfManager", true, PdfManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.apple.fashion.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public PdfManager get() {
    // The constructor runs in full, including field initializers, before injectMembers assigns the
    // executor.
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PdfManager object) {
    // The field is simply assigned on each call, so injecting the same object twice just reads the
    // binding again.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
