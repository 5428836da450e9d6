/*
 * Runs the persisted download of one section's parts, with a way to move one article to the front
 * and a signal that fires once when no high-priority part is left. preDownloadSection saves the
 * operation, records the section's installed version, rebuilds the queue from parts that are not
 * installed and not active, and arms the high-priority flag. notifyOthersPartDone then dispatches
 * the signal the first time no high-priority part is active or at the head of the queue.
 * postConstruct must run before getPriorityDownloadDoneSignal is used, because it creates the
 * signal.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.OtherFolioPart;
import com.apple.fashion.model.vo.DownloadPriority;
import com.apple.fashion.persistence.ModelObjectCache;
import com.apple.fashion.persistence.Persistable;
import com.apple.fashion.persistence.PostConstruct;
import com.apple.fashion.signal.SignalFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Section download operation
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct
{
	/**
	 * Shared by every SectionDownload instance; the first getDao call creates it and later calls
	 * reuse it.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	public static Dao<SectionDownload, String> getDao() throws SQLException
	{
		if (_dao == null)
		{
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}

	/*
	 * Once no high priority parts remain, dispatch the priority-done signal (only once).
	 * @see com.apple.fashion.library.operation.BaseSectionDownload#notifyOthersPartDone()
	 */
	@Override
	protected void notifyOthersPartDone()
	{
		// Only preDownloadSection sets this flag. It is cleared before dispatching, so later calls
		// never send the signal again.
		if (_shouldNotifyHighPriorityDone)
		{
			if ( ! hasHighPriorityPart() )
			{
				_shouldNotifyHighPriorityDone = false;
				_highPriorityDoneSignal.dispatch(null);
			}
		}
	}

	/**
	 * Starts false, so the signal stays silent unless preDownloadSection finds a pending
	 * high-priority part.
	 */
	private boolean _shouldNotifyHighPriorityDone = false;

	SectionDownload()
	{
		super();
	}

	/**
	 * Returns false only when the folio is not viewable. It still returns true when nothing
	 * changed because the article is installed or already at the head of the queue.
	 */
	boolean reprioritizeArticle(Article article)
	{
		boolean didReprioritize = true;
		if (_getSection().getFolio().isViewable())
		{
			// peek compares by reference, so the article counts as already next only if it is the
			// same instance at the head of the queue.
			if ( ! article.isInstalled() && _downloadQueue.peek() != article)
			{
				_prioritizedArticle = article;
				boolean found = false;

				// -- suspend all active downloads
				//    remove suspended downloads from active download
				synchronized (_activeDownloads)
				{
					for (FolioPart<?> activeDownload : _activeDownloads)
					{
						Operation currentOp = activeDownload.getCurrentStateChangingOperation();
						// The article keeps running only if its operation is live, meaning neither
						// cancelled nor suspended. Every other active part that has an operation
						// is suspended, including the article itself when its operation was
						// already cancelled or suspended.
						if (activeDownload.equals(article) && currentOp != null && ! currentOp.isCancelled() && ! currentOp.isSuspended())
						{
							found = true;
						}
						else if (currentOp != null)
						{
							currentOp.suspend();
						}
					}

					// Clearing the list and then re-adding only the found article leaves it as the
					// single active download. If it was not found, it is queued again with the
					// other parts below.
					_activeDownloads.clear();
					if (found)
					{
						if ( ! article.getCurrentStateChangingOperation().isActive() )
						{
							article.getCurrentStateChangingOperation().resume();
						}
						_activeDownloads.add(article);
					}
				}

				// get all the parts in the section and add them back into the download queue
				synchronized (_activeDownloads)
				{
					synchronized (_downloadQueue)
					{
						// The state is PAUSED while the queue is rebuilt, and the resume call
						// below restarts the work.
						setState(OperationState.PAUSED);
						_downloadQueue.clear();

						for (FolioPart<?> part : getSection().getPartsMap().values())
						{
							if ( ! part.isInstalled() && ! _activeDownloads.contains(part) )
							{
								_downloadQueue.add(part);
							}
						}
					}
				}

				// now we have essentially only 1 running download
				NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;

				// start downloading
				resume();
			}
		}
		else
		{
			didReprioritize = false;
		}
		return didReprioritize;
	}

	@Override
	public void postConstruct()
	{
		try
		{
			if (getId() != null)
			{
				((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionDownload.class, this.getId(), this);
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
		}
		super.postConstruct();

		// Created after the superclass setup; until then getPriorityDownloadDoneSignal returns
		// null.
		_highPriorityDoneSignal = _signalFactory.createSignal();
	}

	private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
	public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal()
	{
		return _highPriorityDoneSignal;
	}

	@Override
	public Dao<SectionDownload, String> getInternalDao() throws SQLException
	{
		return SectionDownload.getDao();
	}

	protected void preDownloadSection()
	{
		try
		{
			persist();	// to have on the next startup to restore this SectionDownload

			// Persist the version immediately before beginning download
			_getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());

			synchronized (_activeDownloads)
			{
				synchronized (_downloadQueue)
				{
					_downloadQueue.clear();
					for (FolioPart<?> part : getSection().getPartsMap().values())
					{
						if ( ! part.isInstalled() && ! _activeDownloads.contains(part) )
						{
							_downloadQueue.add(part);
						}
					}

					// If the high priority download has finished we should not look for more
					_shouldNotifyHighPriorityDone = hasHighPriorityPart();
				}
			}
		}
		catch (SQLException sqlException)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", sqlException.toString());
		}
	}

	/**
	 * Looks at the active downloads and only the head of the queue. For example, if the head is a
	 * normal-priority article at index 3 and the index-0 article sits further back, the result is
	 * false.
	 */
	private boolean hasHighPriorityPart()
	{
		synchronized (_activeDownloads)
		{
			for (FolioPart<?> part : _activeDownloads)
			{
				if (isHighPriorityPart(part))
				{
					return true;
				}
			}
		}
		synchronized (_downloadQueue)
		{
			final FolioPart<?> part = _getDownloadQueue().peek();
			if (part != null && isHighPriorityPart(part))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A part counts as high priority if its priority is HIGH, if it is any OtherFolioPart, or if
	 * it is the article at index 0.
	 */
	private boolean isHighPriorityPart(FolioPart<?> part)
	{
		return (part.getDownloadPriority().equals(DownloadPriority.HIGH)
				|| part instanceof OtherFolioPart
				|| (part instanceof Article && ((Article) part).getIndex() == 0));
	}
}
