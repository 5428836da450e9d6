/*
 * Wraps the failures collected while downloading a section and picks one error code to stand for
 * all of them. The constructor derives that code with getDominantCauseError, which maps each cause
 * through getErrorCodeFromThrowable and then ranks the results. getUserFacingErrorMessage turns
 * the chosen code into a resource string. The list is kept so the stack trace overrides can print
 * every cause when there are several.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * The causes passed to the constructor, stored as given.
	 */
	private final List<Throwable> _throwables;


	public SectionDownloadException(String message, List<Throwable> throwables)
	{
		super(getDominantCauseError(throwables), message,
              (throwables.size() == 1 ? throwables.iterator().next() : null));
		_throwables = throwables;
	}
	
	@Override
	public void printStackTrace(PrintStream err)
	{
		super.printStackTrace(err);
		// With one cause, the standard trace already shows it as the cause. So each cause is
		// printed with a Suppressed prefix only when there are two or more.
		if (_throwables.size() > 1)
		{
			for (Throwable e : _throwables)
			{
				err.append("\tSuppressed: ");
				e.printStackTrace(err);
			}
		}
	}
	
	@Override
	public void printStackTrace(PrintWriter err)
	{
		// Same as the PrintStream version, for writers.
		super.printStackTrace(err);
		if (_throwables.size() > 1)
		{
			for (Throwable e : _throwables)
			{
				err.append("\tSuppressed: ");
				e.printStackTrace(err);
			}
		}
	}
	
	@Override
	public String getUserFacingErrorMessage() {
        String message;

        // Unlisted codes, UNKNOWN_ERROR among them, fall back to the same fulfillment string that
        // FULFILLMENT_ERROR gets.
        switch(getErrorCode()){
            case NETWORK_UNAVAILABLE:
            	message = MainApplication.getResourceString(R.string.download_error_network_unavailable);
            	break;
            case INVALID_MD5:
            	message = MainApplication.getResourceString(R.string.download_error_invalid_md5);
            	break;
        	case SD_FILESYSTEM_ERROR:
            	message = MainApplication.getResourceString(R.string.download_error_external_storage);
            	break;
            case NO_FREE_DISK_SPACE:
            	message = MainApplication.getResourceString(R.string.download_error_no_free_disk_space);
            	break;               
            case FULFILLMENT_ERROR:
            	message = MainApplication.getResourceString(R.string.download_error_fulfillment);
            	break;
            case ENTITLEMENT_ERROR:
            	message = MainApplication.getResourceString(R.string.download_error_entitlement);
            	break;
            default:
            	message = MainApplication.getResourceString(R.string.download_error_fulfillment);
        }

        return message;
    }
	
	/**
	 * Maps one cause to the coarse codes the ranking uses. For PartDownloadException,
	 * NETWORK_UNAVAILABLE and INVALID_MD5 pass through, the filesystem and extraction codes fold
	 * into SD_FILESYSTEM_ERROR, and anything else becomes UNKNOWN_ERROR. Any DistributionException
	 * becomes FULFILLMENT_ERROR, and every other type is UNKNOWN_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable e)
	{
        ViewerExceptionCode code = ViewerExceptionCode.UNKNOWN_ERROR;
        if (e instanceof PartDownloadException)
		{
        	final PartDownloadException pe = (PartDownloadException) e;
	        switch (pe.getErrorCode())
	        {
				case NETWORK_UNAVAILABLE:
				{
					code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
	        		break;
				}
                case INVALID_MD5:
                    code = ViewerExceptionCode.INVALID_MD5;
                    break;
	        	case SD_FILESYSTEM_ERROR:
				case INTERNAL_FILESYSTEM_EXCEPTION:
				case EXTRACTION_EXCEPTION:
				{
					code = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
	        		break;
				}
	        		
	        	default:
	        	{
	        		code = ViewerExceptionCode.UNKNOWN_ERROR;
	        	}
	        }
		}
        else if (e instanceof DistributionException) 
		{
        	code =  ViewerExceptionCode.FULFILLMENT_ERROR;
        }
        return code;
	}

    
    /**
     * Static because the constructor calls it inside the super call, before the instance exists.
     */
    public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables){
        ViewerExceptionCode code = ViewerExceptionCode.UNKNOWN_ERROR;

        
        // Null or empty input gives UNKNOWN_ERROR. A single cause gives its mapped code unchanged,
        // so a lone INVALID_MD5 survives.
        if (throwables == null || throwables.size() == 0)
        {
            // no causes: UNKNOWN_ERROR
        }
        else if (throwables.size() == 1)
        {
        	code = getErrorCodeFromThrowable(throwables.get(0));
        }
	    else
	    {
	    	int numFulfillmentErrors = 0;
	    	int numNetworkErrors = 0;
	    	int numUnknownErrors = 0;
	    	int total = throwables.size();
	        Iterable<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();
	        // A filesystem error in any cause takes precedence
	        for(Throwable t : throwables){
	            // One filesystem cause decides the result at once, however many other causes there
	            // are, and the remaining causes are not mapped.
	            if(getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR){
	            	return ViewerExceptionCode.SD_FILESYSTEM_ERROR;
	            }
	            ((Collection<ViewerExceptionCode>) errorCodes).add(getErrorCodeFromThrowable(t));
	        }
	        // Count the error codes by kind
	        for(ViewerExceptionCode errorCode : errorCodes){
	        	// INVALID_MD5 has no case here, so in a list of two or more it counts as unknown.
	        	switch (errorCode)
	        	{
					case NETWORK_UNAVAILABLE: ++numNetworkErrors; break;
	            	case FULFILLMENT_ERROR: ++numFulfillmentErrors; break;
	            	case UNKNOWN_ERROR:
	            	default: ++numUnknownErrors;
	        	}
	        }
	        
	        // A majority needs more than half. For 4 causes, maj and tri are both 2, so 3 network
	        // errors win outright, while 2 network and 2 fulfillment fall to the first pair check
	        // and give NETWORK_UNAVAILABLE. For 3 causes of different kinds, maj and tri are 1,
	        // and that same pair check also gives NETWORK_UNAVAILABLE.
	        final int maj = (int) Math.floor((total/2.0d));	// majority      (50%)
	        final int tri = (int) Math.ceil((total/3.0d));	// tri-section   (33%)
	        
	        // First try to find a majority
	        if (numNetworkErrors > maj)
	        {
	        	code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
	        }
	        else if (numUnknownErrors > maj)
	        {
	        	code = ViewerExceptionCode.UNKNOWN_ERROR;
	        }
	        else if (numFulfillmentErrors > maj)
	        {
	        	code = ViewerExceptionCode.FULFILLMENT_ERROR;
	        }
	        // Next look for a tri-section
	        else if (numNetworkErrors >= tri && numFulfillmentErrors >= tri)
	        {
	        	// roughly equal number of network errors and fulfillment errors..
	        	// assume mostly likely cause is network
	        	code = ViewerExceptionCode.NETWORK_UNAVAILABLE;
	        }
	        else if (numNetworkErrors >= tri && numUnknownErrors >= tri)
	        {
	        	// Without a majority or a network-fulfillment pair, any pair that includes unknown
	        	// errors gives UNKNOWN_ERROR.
	        	code = ViewerExceptionCode.UNKNOWN_ERROR;
	        }
	        else if (numFulfillmentErrors >= tri && numUnknownErrors >= tri)
	        {
	        	// roughly equal number of unknown errors and fulfillment errors..
	        	// assume mostly likely cause is an unknown
	        	code = ViewerExceptionCode.UNKNOWN_ERROR;
	        }
	        else
	        {
	        	// For 7 causes split 3 network, 2 fulfillment and 2 unknown, maj is 3 and tri is
	        	// 3. No count passes 3 and no pair reaches 3, so even the network plurality ends
	        	// as UNKNOWN_ERROR here.
	        	code = ViewerExceptionCode.UNKNOWN_ERROR;
	        }
	    }
		return code;
    }
    
    
}
