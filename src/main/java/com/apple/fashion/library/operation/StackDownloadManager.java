package com.apple.fashion.library.operation;

import com.apple.fashion.MainApplication;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.Folio;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Runs one folio download at a time, the most recently requested first. A download that starts or
 * resumes goes on top of the stack and pauses the one running. When the running download ends
 * (completes, is cancelled, fails or is suspended), the most recent download that this manager
 * paused resumes. Downloads that something else paused (the user, a metered network) stay paused.
 */
public class StackDownloadManager implements DownloadManager
{
    @Inject
    BackgroundExecutor _executor;

    /**
     * The monitored downloads, most recently requested first. Guarded by this.
     */
    private final LinkedList<BaseFolioDownload<?>> _stack = new LinkedList<BaseFolioDownload<?>>();

    /**
     * The downloads of the stack that this manager paused and so resumes. Guarded by this.
     */
    private final Set<BaseFolioDownload<?>> _pausedByManager = new HashSet<BaseFolioDownload<?>>();

    /**
     * State changes are dispatched while the download holds its state lock, so the answer runs on
     * the executor, where pausing or resuming other downloads can't deadlock with it.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> operation)
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    update((BaseFolioDownload<?>) operation);
                }
            });
        }
    };

    /**
     * Built by ApplicationModule, which is not the graph, so the members come from the graph here.
     */
    public StackDownloadManager(MainApplication app)
    {
        app.getApplicationGraph().inject(this);
    }

    /**
     * Called by each download when its work starts; the download is running, so it goes on top.
     */
    @Override
    public synchronized void monitor(BaseFolioDownload<?> folioDownload)
    {
        folioDownload.getStateChangeSignal().add(_stateChangeHandler);
        update(folioDownload);
    }

    /**
     * The archived folio's downloads are forgotten.
     */
    @Override
    public synchronized void informOfArchive(Folio folio)
    {
        boolean removed = false;
        Iterator<BaseFolioDownload<?>> it = _stack.iterator();
        while (it.hasNext())
        {
            BaseFolioDownload<?> download = it.next();
            if (download.getFolio() == folio)
            {
                it.remove();
                forget(download);
                removed = true;
            }
        }
        if (removed)
        {
            resumeNext();
        }
    }

    /**
     * Forgets every download but the top one. They keep their state: those this manager paused
     * are no longer resumed by it.
     */
    @Override
    public synchronized void clearDownloadQueueExceptTop()
    {
        while (_stack.size() > 1)
        {
            forget(_stack.removeLast());
        }
    }

    /**
     * Brings the stack in line with the download's current state: a running download goes on top
     * and pauses the others that run; an ended one leaves the stack, and if nothing runs any more,
     * the most recent download paused by this manager resumes.
     */
    private synchronized void update(BaseFolioDownload<?> download)
    {
        OperationState state = download.getState();

        if (state == OperationState.ACTIVE)
        {
            _stack.remove(download);
            _stack.addFirst(download);
            _pausedByManager.remove(download);

            for (BaseFolioDownload<?> other : new ArrayList<BaseFolioDownload<?>>(_stack))
            {
                if (other != download && other.isActive() && other.pause())
                {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "Download %s paused for the download %s", other.getId(), download.getId());
                    _pausedByManager.add(other);
                    other.trackPausedByAnotherDownload();
                }
            }
        }
        else if (download.isDone() && _stack.remove(download))
        {
            forget(download);
            resumeNext();
        }
    }

    /**
     * Resumes the most recent download that this manager paused, unless one of the stack runs.
     */
    private void resumeNext()
    {
        List<BaseFolioDownload<?>> waiting = new ArrayList<BaseFolioDownload<?>>();
        for (BaseFolioDownload<?> download : _stack)
        {
            if (download.isActive())
            {
                return;
            }
            if (_pausedByManager.contains(download))
            {
                waiting.add(download);
            }
        }

        for (BaseFolioDownload<?> download : waiting)
        {
            _pausedByManager.remove(download);
            if (download.isPaused() && download.resume())
            {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Download %s resumed", download.getId());
                return;
            }
        }
    }

    private void forget(BaseFolioDownload<?> download)
    {
        _pausedByManager.remove(download);
        download.getStateChangeSignal().remove(_stateChangeHandler);
    }
}
