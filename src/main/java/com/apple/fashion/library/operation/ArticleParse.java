/*
 * Parses one article's Folio.xml manifest into an ArticleDescriptor and applies it to the article,
 * as an Operation whose doWork does the work. Its five service fields are filled by field
 * injection after construction, so doWork must not run before injection. A missing manifest or a
 * parse failure is reported to the logging service and the debug log, then rethrown so the
 * operation fails.
 */
package com.apple.fashion.library.operation;

import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.foliomodel.parser.FolioReaderException;
import com.apple.fashion.foliomodel.parser.FolioXmlReader;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.model.Article;
import com.apple.fashion.model.vo.ArticleDescriptor;
import com.apple.fashion.persistence.PersistenceManager;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void> 
{	
	/**
	 * Forwarded unchanged to the XML reader along with the manifest stream.
	 */
	boolean _isRightBinding = false;
	
	@Inject FolioXmlReader _folioXmlReader;
	@Inject StreamFactory _streamFactory;
	@Inject FileUtils _fileUtils;
	@Inject PersistenceManager _persistenceManager;
	@Inject LoggingService _loggingService;
	
	private Article _article;

	
	public ArticleParse(Article article, boolean isRightBinding)
	{
		super(true);
		
		_article = article;
		_isRightBinding = isRightBinding;
		
		setOwner(article);
	}
	
	@Override
	public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
	{
		InputStream in;

		try
		{
			File directory = _article.getRoot();
			// The manifest is always named Folio.xml directly inside the article root; a root of
			// /data/a1 gives /data/a1/Folio.xml on a system whose separator is a slash.
			File articlemanifestFile = _fileUtils.createFile(directory.getAbsolutePath() + File.separatorChar + "Folio.xml");
			in = _streamFactory.createFileInputStream(articlemanifestFile);
		
			ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(in, directory, _isRightBinding);	
			_article.updateWith(_key, descriptor);
		}
		catch(FileNotFoundException ex)
		{
			// Both catch blocks send the same event for this folio and article and differ only in
			// the error type: MISSING_DATA here, XML_PARSE for a reader failure.
			_loggingService.createLogBuilder().setIssueId(_article.getFolio().getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.MISSING_DATA)
					.setArticleId(_article.getId())
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
					.send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, ex, "Article manifest was not found %s", new Object[]{null});
			// Rethrowing keeps the failure visible to the operation; exceptions of other types
			// skip this reporting and propagate directly.
			throw ex;
		}
		catch (FolioReaderException ex)
		{
			_loggingService.createLogBuilder().setIssueId(_article.getFolio().getId())
					.setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
					.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
					.setArticleId(_article.getId())
					.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_LOAD_ARTICLE)
					.send();
			DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, ex, "Exception thrown while reading folio.");
			throw ex;
		}
	}
}
