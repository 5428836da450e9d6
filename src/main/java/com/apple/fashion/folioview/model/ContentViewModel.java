/*
 * Abstract base for view models that wrap a required model object together with its article. It
 * gives subclasses a shared read/write lock and a SignalFactory that is injected at the end of the
 * constructor.
 */
package com.apple.fashion.folioview.model;

import com.apple.fashion.MainApplication;
import com.apple.fashion.model.Article;
import com.apple.fashion.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {

    public enum DispatchChange {
        YES,
        NO;

    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

	public final T model;
    public final Article article;

    @Inject SignalFactory _signalFactory;
	
	public ContentViewModel ( T model, Article article )
	{
		// Only the model is checked; article may be null.
		if ( model == null )
		{
			throw new IllegalArgumentException ( "Overlay must not be null" );
		}

		this.model = model;
        this.article = article;

        // Injection runs here, before any subclass field initializers, so subclass initializers
        // can already use _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
	}

}
