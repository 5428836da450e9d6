package com.apple.fashion.library.operation;

import com.apple.fashion.library.FolioOpenController;
import com.apple.fashion.model.Folio;

import javax.inject.Inject;

/**
 * This operation handles open & view requests from the model level.
 *
 */
public class ViewFolio extends Operation<Void>
{
	@Inject
	FolioOpenController _folioOpenController;

	/**
	 * Constructor
	 *
	 * @param folio The Folio to view
	 */
	protected ViewFolio(Folio folio)
	{
		super(false);
		_folio = folio;
	}

	@Override
	public void postConstruct ()
	{
		super.postConstruct();
		// The operation is owned by the folio it opens.
		setOwner(_folio);
	}

	/**
	 * This relies on _folioOpenController having been injected before doWork runs.
	 */
	@Override
	protected void doWork() throws Throwable
	{
		//send the request to the folio open controller
		_folioOpenController.openFolio(_folio);
	}

	Folio _folio;
}
