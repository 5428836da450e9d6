package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.ViewerException;
import com.apple.fashion.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public FolioDownloadException(ViewerExceptionCode code, String message)
	{
		super(code, message);
	}

	@Override
	public String getUserFacingErrorMessage() {
        // Codes not listed return null, so callers must cope with no user-facing message.
        String message = null; // no message for other error codes

        switch(getErrorCode()){
        	case ENTITLEMENT_VERIFICATION_FAILED:
	        	message = MainApplication.getResourceString(2131296314);
	        	break;
            // This uses the same resource id as MetadataRetrievalFailedException's message.
            case DOWNLOAD_VERIFICATION_FAILED:
	        	message = MainApplication.getResourceString(2131296317);
            	break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
	        	message = MainApplication.getResourceString(2131296312);
	        	break;
            case EXTERNAL_STORAGE_ERROR:
	        	message = MainApplication.getResourceString(2131296313);
	        	break;
            case APP_VERSION_NOT_SUPPORTED:
	        	message = MainApplication.getResourceString(2131296316);
            	break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
	        	message = MainApplication.getResourceString(2131296318);
	        	break;
			// SD_FILESYSTEM_ERROR and EXTERNAL_STORAGE_ERROR use different resource ids.
			case SD_FILESYSTEM_ERROR:
				message = MainApplication.getResourceString(2131296320);
				break;
            default:
				break;
        }
        return message;
    }
}
