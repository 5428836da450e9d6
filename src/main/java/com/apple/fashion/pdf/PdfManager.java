/*
 * Singleton that chooses the PDF backend: getPdfLibrary returns the MuPDF library when
 * PdfUtils.enableMuPDF is set and the Tetra library otherwise. Each library lives in its own
 * holder class, so it is built from the application context only on first request and only once,
 * under the JVM's class-initialization locking.
 */
package com.apple.fashion.pdf;

import com.apple.fashion.MainApplication;
import com.apple.fashion.utils.PdfUtils;
import com.apple.fashion.utils.concurrent.BackgroundExecutor;
import com.apple.fashion.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
	// DI
	@Inject
	BackgroundExecutor _backgroundExecutor;
	PrioritizedTaskScheduler<Integer> _taskScheduler = new PrioritizedTaskScheduler<>(_backgroundExecutor, 1);

	@Inject
	public PdfManager(){}

	public PdfLibrary getPdfLibrary() {
		return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance :
			TetraPdfLibraryHolder.tetraPdfLibraryInstance;
	}

	private static class TetraPdfLibraryHolder {
		public final static TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(
			MainApplication.getAppContext());
	}

	/**
	 * Building this instance starts the MuPDF worker thread and waits until it is ready, so the
	 * first request for the MuPDF library blocks briefly.
	 */
	private static class MuPdfLibraryHolder {
		public final static MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
	}
}
