/*
 * Keeps a filtered, sorted list of folios for display and announces through a changed signal
 * whenever that list differs from the last one. updateDisplayableFolios copies the library model's
 * folios, drops those that fail an eligibility test or the current text filter, sorts them with
 * _folioComparator and swaps in the result; the async variant runs the same work on the background
 * executor. Listeners on the library model start refreshes: a library update or sign-out that
 * finishes without error triggers one. Callers can trigger one after changing the filter.
 */
package com.apple.fashion.library.model;

import com.apple.fashion.MainApplication;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.library.operation.FolioArchive;
import com.apple.fashion.library.operation.FolioDownload;
import com.apple.fashion.library.operation.FolioDownloadProgress;
import com.apple.fashion.library.operation.LibraryUpdate;
import com.apple.fashion.library.operation.Operation;
import com.apple.fashion.library.operation.OperationManager;
import com.apple.fashion.library.operation.SignOut;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.PropertyChange;
import com.apple.fashion.signal.Signal;
import com.apple.fashion.signal.SignalFactory;
import com.apple.fashion.utils.RenditionUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel 
{
	@Inject BackgroundExecutor _executor;
	@Inject LibraryModel _libraryModel;
	@Inject OperationManager _operationManager;
	@Inject RenditionUtils _renditionUtils;
	@Inject SettingsService _settingsService;
	
	/**
	 * Null until the first update, and replaced by a new list rather than changed in place, so a
	 * reference already returned by getDisplayableFolios is not altered by later updates in this
	 * class.
	 */
	private List<Folio> _displayableFolios = null;
	/**
	 * A null or empty value means no filtering; access goes through the synchronized getter and
	 * setter because updates may read it on the executor thread.
	 */
	private String _filterConstraint = null;
	private final SignalFactory.SignalImpl<Void> _changedSignal;
	
	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel) 
	{
		// dependency injection
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// Works only because of the self-injection call just above, since _operationManager is an
		// injected field and the adapter fills fields after this constructor returns.
		_operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
		
		_changedSignal = signalFactory.createSignal();
		
		// The handler reads the injected _libraryModel field, not this libraryModel argument, when
		// it looks up the current operation.
		libraryModel.getChangedSignal().add(_changeHandler);
	}
	
	public SignalFactory.SignalImpl<Void> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * Returns at once; the refresh, and any changed-signal dispatch it causes, happen on the
	 * background executor's thread.
	 */
	public void updateDisplayableFoliosAsync()
	{
		_executor.execute(new Runnable() {
			@Override
			public void run() 
			{
				updateDisplayableFolios();
			}
		});
	}

	public void updateDisplayableFolios() 
	{
		// Read once through the synchronized getter, so the whole pass filters with one value even
		// if the filter changes meanwhile.
		CharSequence constraint = getFilterConstraint();
		
		// Works on a copy of the model's folio values, so removing entries below leaves the model
		// untouched.
		List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());

		Iterator<Folio> itFolio = folios.iterator();
		while(itFolio.hasNext()) 
		{
			Folio f = itFolio.next();
			
			// In content-viewer mode only free or viewable folios are kept. Otherwise a folio also
			// stays when it has an operation in progress, a non-empty entitlement type or a
			// non-empty price, so a priced folio that is not yet viewable is kept only outside
			// this mode. In both modes the folio must also match the filter.
			if (_settingsService.isAdobeContentViewer())
			{
				if ((f.isFree() || f.isViewable()) && folioMatchesConstraint(f, constraint))
					continue;
			}
			else
			{
				if ((f.isViewable() || f.getCurrentStateChangingOperation() != null || f.isFree() || !Strings.isNullOrEmpty(f.getEntitlementType()) || !Strings.isNullOrEmpty(f.getPrice())) && folioMatchesConstraint(f, constraint))
					continue;
			}

		
			// Reached only when the folio failed the keep test for its mode.
			itFolio.remove();
		}

		// sort folios by date, then title, then issue
		Collections.sort(folios, _folioComparator);
		
		// List equality compares element by element, so an unchanged result dispatches nothing;
		// the first run always dispatches because the stored list starts as null.
		if (!folios.equals(_displayableFolios))
		{
			_displayableFolios = folios;
			_changedSignal.dispatch(null);
		}
	}
	
	public List<Folio> getDisplayableFolios()
	{
		return _displayableFolios;
	}
	
	/**
	 * Case-insensitive substring match against magazine title, folio number or product id,
	 * skipping null fields; with constraint "spr" a title "Spring Issue" matches, because both are
	 * upper-cased to SPR and SPRING ISSUE.
	 */
	private boolean folioMatchesConstraint(Folio folio, CharSequence constraint) 
	{
		if(constraint == null || constraint.length() == 0) 
			return true;
		
		String upperCaseConstraint = constraint.toString().toUpperCase();
		
		return (folio.getMagazineTitle() != null && folio.getMagazineTitle().toUpperCase().contains(upperCaseConstraint)) ||
				(folio.getFolioNumber() != null && folio.getFolioNumber().toUpperCase().contains(upperCaseConstraint)) ||
				(folio.getProductId() != null && folio.getProductId().toUpperCase().contains(upperCaseConstraint));
	}
	
	public synchronized void setFilterConstraint(String filterConstraint)
	{
		_filterConstraint = filterConstraint;
	}
	
	public synchronized String getFilterConstraint()
	{
		return _filterConstraint;
	}
	
	/**
	 * Reacts only to a change of the currentStateChangingOperation property. When the new
	 * operation is a LibraryUpdate or SignOut, _updateDoneHandler is attached once to its
	 * work-done signal, so each such operation causes at most one refresh.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() 
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) 
		{
			for (PropertyChange<LibraryModel> propertyChange : propertyChanges)
			{
				if (propertyChange.getPropertyName().equals("currentStateChangingOperation"))
				{
					Operation op = _libraryModel.getCurrentStateChangingOperation();
					if (op instanceof LibraryUpdate || op instanceof SignOut)
						op.getWorkDoneSignal().addOnce(_updateDoneHandler);
				}
			}
		}
	};
	
	private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>>() 
	{
		@Override
		public void onDispatch(final Operation<Void> operation) 
		{
			// A failed operation, marked by a non-null throwable, leaves the displayed list as it
			// was.
			if (operation.getThrowable() == null)
				updateDisplayableFoliosAsync();
		}
	};
	
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() 
	{
		@Override
		public void onDispatch(final Operation<FolioDownloadProgress> operation) 
		{
			// do nothing
		}
	};

	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() 
	{
		@Override
		public void onDispatch(final Operation<Void> operation) 
		{
			// do nothing
		}
	};
	
	/**
	 * Only the first operation in each dispatched list is examined; downloads and archives get a
	 * handler on their removed signal, and other operation types are ignored.
	 */
	private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() 
	{
		@Override
		public void onDispatch(List<Operation<?>> operations) 
		{
			Operation<?> op = operations.get(0);
			if (op instanceof FolioDownload)
				((FolioDownload)op).getRemovedSignal().add(_folioDownloadDoneHandler);
			else if (op instanceof FolioArchive)
				((FolioArchive)op).getRemovedSignal().add(_folioArchiveDoneHandler);
		}
	};
	
    /**
     * Orders folios newest date first, then by magazine title, then by folio number, both ignoring
     * case, and finally puts staged folios before unstaged ones; at the date, title and number
     * levels a null sorts before a non-null value.
     */
    public final Comparator<Folio> _folioComparator = new Comparator<Folio>() 
    {
        @Override
        public int compare(Folio F1, Folio F2) 
        {
        	Date date1 = F1.getDate();
        	Date date2 = F2.getDate();
        	
            int result;
        	// Non-null dates are compared with the sign flipped, so a later date gives a negative
        	// result and comes earlier in the list.
        	if (date1 == null && date2 == null)
        		result = 0;
        	else if (date1 == null)
        		result = -1;
        	else if (date2 == null)
        		result = 1;
        	else
        		result = - date1.compareTo(date2);
        		
        	// Later keys are consulted only on a tie.
        	if (result != 0)
        		return result;   

        	String magazine1 = F1.getMagazineTitle();
        	String magazine2 = F2.getMagazineTitle();
        	
        	if (magazine1 == null && magazine2 == null)
        		result = 0;
        	else if (magazine1 == null)
        		result = -1;
        	else if (magazine2 == null)
        		result = 1;
        	else
        		result = magazine1.compareToIgnoreCase(magazine2);
        		
        	if (result != 0)
        		return result;
        
        	String folioNumber1 = F1.getFolioNumber();
        	String folioNumber2 = F2.getFolioNumber();
        	
        	if (folioNumber1 == null && folioNumber2 == null)
        		result = 0;
        	else if (folioNumber1 == null)
        		result = -1;
        	else if (folioNumber2 == null)
        		result = 1;
        	else
        		result = folioNumber1.compareToIgnoreCase(folioNumber2);
	        	
        	if (result == 0)
        	{
        		Boolean stage1 = F1.isStage();
        		Boolean stage2 = F2.isStage();
        		
        		// The arguments are swapped, so when F2 is staged and F1 is not, the result is
        		// positive and the staged F2 is placed first.
        		result = stage2.compareTo(stage1);
        	}

        	return result;            		
        }
    };
}
