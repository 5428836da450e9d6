/*
 * Checked exception for folio reading failures. Each constructor writes the message or cause to
 * the folio-processing error log, so an entry is logged as soon as the exception is created, even
 * if it is never thrown.
 */
package com.apple.fashion.foliomodel.parser;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;

public class FolioReaderException extends Exception {
    private static final long serialVersionUID = -857706129862830410L;

    public FolioReaderException(String msg) {
        super(msg);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, msg);
    }

    public FolioReaderException(Throwable t) {
        super(t);
        DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, t);
    }
}
