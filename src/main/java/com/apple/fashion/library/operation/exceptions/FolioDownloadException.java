/*
 * A folio download failure whose user-facing message is chosen by error code from string
 * resources. It returns null for any code it does not list.
 */
package com.apple.fashion.library.operation.exceptions;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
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
        // Because this starts as null and the default branch leaves it alone, an unlisted code
        // yields null rather than a generic text.
        String message = null; // no message for other error codes

        // Each listed code maps to exactly one resource string. EXTERNAL_STORAGE_ERROR and
        // SD_FILESYSTEM_ERROR use different strings.
        switch(getErrorCode()){
        	case ENTITLEMENT_VERIFICATION_FAILED:
	        	message = MainApplication.getResourceString(R.string.download_error_entitlement);
	        	break;
            case DOWNLOAD_VERIFICATION_FAILED:
	        	message = MainApplication.getResourceString(R.string.download_error_fulfillment);
            	break;
            case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
	        	message = MainApplication.getResourceString(R.string.download_error_no_free_disk_space);
	        	break;
            case EXTERNAL_STORAGE_ERROR:
	        	message = MainApplication.getResourceString(R.string.download_error_external_storage);
	        	break;
            case APP_VERSION_NOT_SUPPORTED:
	        	message = MainApplication.getResourceString(R.string.download_error_app_version_not_supported);
            	break;
            case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
	        	message = MainApplication.getResourceString(R.string.download_error_folio_format_not_supported);
	        	break;
			case SD_FILESYSTEM_ERROR:
				message = MainApplication.getResourceString(R.string.download_error_sd_filesystem);
				break;
            default:
				break;
        }
        return message;
    }
}
