/*
 * Helpers for Android's main thread, built on one static Handler tied to the main Looper, plus a
 * factory for named threads. runOnUiThread runs the Runnable at once when called on the main
 * thread and posts it otherwise. postOnUiThread always posts, optionally after first removing
 * pending copies of the same Runnable.
 */
package com.apple.fashion.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils
{
  /**
   * Created once when the class loads, so every instance posts to the same main-thread queue.
   */
  private static final Handler _uiHandler = new Handler(Looper.getMainLooper());
  
  public static ThreadFactory getNamedThreadFactory(final String name)
  {
    return new ThreadFactory()
    {
      // Each factory keeps its own counter: the first thread from getNamedThreadFactory("Decoder")
      // is Decoder-Thread-0, and the next is Decoder-Thread-1.
      private int count = 0;
      
      @Override
      public Thread newThread(Runnable r)
      {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setName(name + "-Thread-" + (count++));
        return thread;
      }
    };
  }
  
  @Inject
  public ThreadUtils()
  {
    
  }
  
  public boolean isMainThread()
  {
    return Looper.myLooper() == Looper.getMainLooper();
  }
  
  /**
   * Runs the specified {@link Runnable} on the UI thread immediately if the
   * calling thread is the UI thread, otherwise posts to the UI thread
   * @param r
   * The {@link Runnable} to run
   */
  public void runOnUiThread(Runnable r)
  {
    if (Looper.getMainLooper() == Looper.myLooper())
    {
      r.run();
    }
    else
    {
      _uiHandler.post(r);
    }
  }
  
  public void postOnUiThread(Runnable r, long delayMillis, boolean removePrevious)
  {
    if (removePrevious)
    {
      _uiHandler.removeCallbacks(r);
    }
    
    // A delay of zero or less posts with no delay.
    if (delayMillis > 0)
      _uiHandler.postDelayed(r, delayMillis);
    else
      _uiHandler.post(r);
  }
  
  public void post(View v, Runnable r)
  {
    v.post(r);
  }
  
  public void removeUiThreadRunnable(Runnable r)
  {
    _uiHandler.removeCallbacks(r);
  }
}
