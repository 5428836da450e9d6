/*
 * Injectable singleton that returns a new OverScroller for the given Context on every call.
 */
package com.apple.fashion.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory
{
  @Inject
  public ScrollerFactory()
  {
    
  }
  
  public OverScroller createOverScroller(Context context)
  {
    return new OverScroller(context);
  }
}
