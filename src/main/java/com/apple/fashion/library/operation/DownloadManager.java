/*
 * Declares calls to trim the download queue to its top entry, to report an archived folio and to
 * monitor a download.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.model.Folio;

public interface DownloadManager 
{
	public void clearDownloadQueueExceptTop();

	public void informOfArchive(Folio folio);

	public void monitor(BaseFolioDownload<?> folioDownload);
}
