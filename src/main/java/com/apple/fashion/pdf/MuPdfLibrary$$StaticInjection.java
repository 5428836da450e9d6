/*
 * Dagger static injection for MuPdfLibrary: attach resolves the BitmapPool binding during linking,
 * and inject writes the resulting pool into the static _bitmapPool field. attach must run first,
 * because inject reads the binding that attach stored.
 */
package com.apple.fashion.pdf;

import com.apple.fashion.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
      _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.apple.fashion.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override
  public void inject() {
      MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
