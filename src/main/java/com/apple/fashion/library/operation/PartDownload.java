package com.apple.fashion.library.operation;

import android.content.Context;
import android.net.Uri;

import com.apple.fashion.ViewerExceptionCode;
import com.apple.fashion.configuration.SettingsService;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.apple.fashion.entitlement.EntitlementService;
import com.apple.fashion.library.operation.exceptions.DistributionException;
import com.apple.fashion.library.operation.exceptions.PartDownloadException;
import com.apple.fashion.logging.LoggingService;
import com.apple.fashion.model.Content;
import com.apple.fashion.model.Folio;
import com.apple.fashion.model.FolioPart;
import com.apple.fashion.model.vo.ArticleInstallationDescriptor;
import com.apple.fashion.utils.FileUtils;
import com.apple.fashion.utils.HttpUtils;
import com.apple.fashion.utils.SharedPreferencesFactory;
import com.apple.fashion.utils.UriUtils;
import com.apple.fashion.utils.factories.StreamFactory;
import com.google.common.base.Strings;
import com.google.common.io.CountingInputStream;

import dagger.Lazy;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Downloads one part of a folio section from the fulfillment server
 * (GET {origin}/folios/{folioId}/parts/{partId}) into the part's temp file, checks its size and
 * md5 when the part's descriptor gives them, and extracts the archive into the part's root. The
 * part is then marked installed.
 * <p>
 * The temp file outlives a pause, a suspension or a failure, so the next attempt asks only for the
 * missing bytes (Range). Progress counts bytes of the downloaded file in each of the three steps.
 * Not persisted: a restarted section download creates new part downloads.
 */
public class PartDownload extends Operation<PartDownload.Progress>
{
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Progress is dispatched at most once per this many bytes of a step, and at its end.
     */
    private static final long PROGRESS_INTERVAL = 64 * 1024;

    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject Lazy<EntitlementService> _entitlementService;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject StreamFactory _streamFactory;
    @Inject FileUtils _fileUtils;
    @Inject LoggingService _loggingService;

    private final FolioPart<?> _part;

    /**
     * The part URL without its query, kept for failure reports.
     */
    private String _url = null;
    private int _responseCode = 0;

    /**
     * Byte counters of one part download. Each update of the operation's progress is a new
     * instance; clone() gives a copy that does not follow later changes.
     */
    public static class Progress
    {
        protected final Content<?> _content;
        protected long _totalBytes = 0;
        protected long _bytesDownloaded = 0;
        protected long _bytesValidated = 0;
        protected long _bytesExtracted = 0;

        public Progress(FolioPart<?> part)
        {
            this(part.getDownloadSize(), part);
        }

        protected Progress(long totalBytes, Content<?> content)
        {
            _totalBytes = totalBytes;
            _content = content;
        }

        public Content<?> getContent() { return _content; }
        public long getTotalBytes() { return _totalBytes; }
        public long getBytesDownloaded() { return _bytesDownloaded; }
        public long getBytesValidated() { return _bytesValidated; }
        public long getBytesExtracted() { return _bytesExtracted; }

        @Override
        public Progress clone()
        {
            Progress newInstance = new Progress(_totalBytes, _content);
            newInstance._bytesDownloaded = _bytesDownloaded;
            newInstance._bytesValidated = _bytesValidated;
            newInstance._bytesExtracted = _bytesExtracted;
            return newInstance;
        }
    }

    PartDownload(FolioPart<?> part)
    {
        super(true);

        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;

        _part = part;
        _progress = new Progress(part);
    }

    /**
     * The part becomes the owner here, once the operation manager has given this operation its id.
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_part);
    }

    public FolioPart<?> getPart()
    {
        return _part;
    }

    @Override
    protected void doWork() throws Throwable
    {
        ArticleInstallationDescriptor descriptor = _part.createArticleInstallationDescriptor(false);
        long size = (descriptor.downloadSize != null) ? descriptor.downloadSize : 0;

        // The version is recorded before the download, as the section and folio downloads do.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        // The files go to the folio's storage volume.
        Folio folio = _part.getFolio();
        if (_part.getVolumeId() == null && folio != null && folio.getVolumeId() != null)
        {
            _part.setVolumeId(_key, folio.getVolumeId());
        }

        File tempFile;
        try
        {
            tempFile = _part.getTempFile(_key);
        }
        catch (IOException e)
        {
            throw failure(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, LoggingService.ClientEventErrorType.MISSING_DATA,
                    LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to create the temp file of " + _part, e);
        }

        DpsLog.d(DpsLogCategory.DOWNLOAD, "PartDownload of %s starts at %d of %d bytes", _part, tempFile.length(), size);

        // Each pass resumes from what the temp file holds. A pass stops early on a pause, which
        // waits here for the resume, or on a cancel or suspension, which throws here.
        while (!download(tempFile, size))
        {
            checkForInterruption();
        }
        checkForInterruption();

        validate(tempFile, size, descriptor.md5);
        checkForInterruption();

        extract(tempFile, size);

        if (!tempFile.delete())
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete the temp file %s of %s", tempFile, _part);
        }

        _part.setInstalled(_key, true);
        DpsLog.d(DpsLogCategory.DOWNLOAD, "PartDownload of %s installed in %s", _part, _part.getRoot());
    }

    /**
     * A cancelled download starts over next time. A failed one keeps its temp file so the retry
     * resumes, unless the bytes themselves were found bad (see validate and extract).
     */
    @Override
    protected void cleanUp()
    {
        if (!_part.isInstalled())
        {
            deleteRoot();
        }

        try
        {
            if (isCancelled())
            {
                deleteTempFile();
            }
            if (!_part.isInstalled())
            {
                _part.setInstalledVersion(_key, -1);
            }
        }
        catch (IllegalArgumentException e)
        {
            // The part has already been released by this operation.
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to clean up the download of %s", _part);
        }
    }

    /**
     * One request for the bytes the temp file lacks. Returns false when it stopped because this
     * operation was paused, cancelled or suspended, true when the file is complete.
     */
    private boolean download(File tempFile, long size) throws PartDownloadException, DistributionException
    {
        long offset = tempFile.length();
        if (size > 0 && offset >= size)
        {
            updateProgress(size, offset, 0, 0);
            return true;
        }

        Folio folio = _part.getFolio();
        _url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"),
                "/folios/" + Uri.encode(folio.getId()) + "/parts/" + Uri.encode(_part.getId()));

        HttpURLConnection connection = _httpUtils.createConnection(_url, createTicketParams(), offset);
        if (connection == null)
        {
            throw failure(ViewerExceptionCode.NETWORK_UNAVAILABLE, null, null, "No connection for " + _url, null);
        }

        InputStream in = null;
        OutputStream out = null;
        try
        {
            try
            {
                connection.connect();
                _responseCode = connection.getResponseCode();
            }
            catch (IOException e)
            {
                throw failure(ViewerExceptionCode.NETWORK_UNAVAILABLE, null, null, "Unable to reach " + _url, e);
            }

            boolean append;
            if (HttpUtils.canSupportRange(_responseCode))
            {
                append = true;
            }
            else if (_responseCode == HttpURLConnection.HTTP_OK)
            {
                // The server sends the whole file.
                append = false;
                offset = 0;
            }
            else if (_responseCode == 416 && offset > 0)
            {
                // Nothing left to send: the temp file already holds the whole file, which
                // validate() then checks.
                return true;
            }
            else
            {
                // A part the fulfillment server refuses is a fulfillment error of its section (see
                // SectionDownloadException).
                String message = "The server did not serve " + _part + ". ";
                failure(ViewerExceptionCode.BAD_RESPONSE, LoggingService.ClientEventErrorType.FAILURE_RESPONSE,
                        LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED, message, null);
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, message, null, connection.getURL(), _responseCode);
            }

            try
            {
                in = connection.getInputStream();
            }
            catch (IOException e)
            {
                throw failure(ViewerExceptionCode.NETWORK_UNAVAILABLE, null, null, "Unable to read " + _url, e);
            }

            try
            {
                out = _streamFactory.createFileOutputStream(tempFile, append, BUFFER_SIZE);
            }
            catch (IOException e)
            {
                throw failure(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, LoggingService.ClientEventErrorType.MISSING_DATA,
                        LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to write " + tempFile, e);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            long downloaded = offset;
            long reported = offset;
            updateProgress(size, downloaded, 0, 0);

            while (true)
            {
                if (wasInterrupted())
                {
                    return false;
                }

                int count;
                try
                {
                    count = in.read(buffer);
                }
                catch (IOException e)
                {
                    throw failure(ViewerExceptionCode.NETWORK_UNAVAILABLE, null, null, "Download of " + _part + " broke off at " + downloaded, e);
                }
                if (count == -1)
                {
                    break;
                }

                try
                {
                    out.write(buffer, 0, count);
                }
                catch (IOException e)
                {
                    throw failure(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, LoggingService.ClientEventErrorType.MISSING_DATA,
                            LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to write " + tempFile, e);
                }

                downloaded += count;
                if (downloaded - reported >= PROGRESS_INTERVAL)
                {
                    reported = downloaded;
                    updateProgress(size, downloaded, 0, 0);
                }
            }

            try
            {
                out.close();
                out = null;
            }
            catch (IOException e)
            {
                throw failure(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, LoggingService.ClientEventErrorType.MISSING_DATA,
                        LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to write " + tempFile, e);
            }
            updateProgress(size, downloaded, 0, 0);
            return true;
        }
        finally
        {
            closeQuietly(out);
            closeQuietly(in);
            connection.disconnect();
        }
    }

    /**
     * Checks the size and the md5 of the downloaded file, where the descriptor gives them. Bad
     * bytes are dropped so that the retry downloads them again.
     */
    private void validate(File tempFile, long size, String md5) throws PartDownloadException, InterruptedException
    {
        long length = tempFile.length();
        if (size > 0 && length != size)
        {
            deleteTempFile();
            throw failure(ViewerExceptionCode.BAD_RESPONSE, LoggingService.ClientEventErrorType.VALIDATE,
                    LoggingService.ClientEventUnderlyingReason.ARTICLE_SIZE_MISMATCH,
                    "Downloaded " + length + " bytes of " + _part + ", expected " + size, null);
        }

        long total = (size > 0) ? size : length;
        if (Strings.isNullOrEmpty(md5))
        {
            updateProgress(total, length, length, 0);
            return;
        }

        InputStream in = null;
        String actual;
        try
        {
            MessageDigest digest = _streamFactory.getMD5Digest();
            in = _streamFactory.createFileInputStream(tempFile, BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            long validated = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                digest.update(buffer, 0, count);
                validated += count;
                if (validated - reported >= PROGRESS_INTERVAL)
                {
                    reported = validated;
                    updateProgress(total, length, validated, 0);
                    checkForInterruption();
                }
            }
            actual = toHex(digest.digest());
        }
        catch (IOException e)
        {
            throw failure(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, LoggingService.ClientEventErrorType.VALIDATE,
                    LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to read " + tempFile, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw failure(ViewerExceptionCode.INVALID_MD5, null, null, "No MD5 digest available", e);
        }
        finally
        {
            closeQuietly(in);
        }

        if (!actual.equalsIgnoreCase(md5.trim()))
        {
            deleteTempFile();
            throw failure(ViewerExceptionCode.INVALID_MD5, LoggingService.ClientEventErrorType.VALIDATE,
                    LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH,
                    "MD5 of " + _part + " is " + actual + ", expected " + md5, null);
        }
        updateProgress(total, length, length, 0);
    }

    /**
     * Unpacks the downloaded zip archive into the part's root, replacing whatever a broken earlier
     * attempt left there. Extraction progress counts the archive bytes consumed.
     */
    private void extract(File tempFile, long size) throws PartDownloadException, InterruptedException
    {
        long length = tempFile.length();
        long total = (size > 0) ? size : length;

        File root = _part.getRoot();
        if (root == null)
        {
            throw failure(ViewerExceptionCode.SD_FILESYSTEM_ERROR, LoggingService.ClientEventErrorType.EXTRACTION,
                    LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "The storage of " + _part + " is unavailable", null);
        }
        deleteRoot();
        if (_fileUtils.ensureDirExists(root) == null)
        {
            throw failure(ViewerExceptionCode.SD_FILESYSTEM_ERROR, LoggingService.ClientEventErrorType.EXTRACTION,
                    LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to create " + root, null);
        }

        CountingInputStream counter;
        ZipInputStream zip;
        try
        {
            counter = new CountingInputStream(_streamFactory.createFileInputStream(tempFile, BUFFER_SIZE));
            zip = _streamFactory.createZipInputStream(counter);
        }
        catch (IOException e)
        {
            throw failure(ViewerExceptionCode.EXTRACTION_EXCEPTION, LoggingService.ClientEventErrorType.EXTRACTION,
                    LoggingService.ClientEventUnderlyingReason.CANNOT_OPEN_ARCHIVE, "Unable to open " + tempFile, e);
        }

        try
        {
            String rootPath = root.getCanonicalPath();
            byte[] buffer = new byte[BUFFER_SIZE];
            long reported = 0;
            int entries = 0;
            ZipEntry entry;
            while ((entry = nextEntry(zip)) != null)
            {
                checkForInterruption();
                entries++;

                File target = new File(root, entry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
                {
                    throw new ArchiveException("Entry " + entry.getName() + " lies outside the part", null);
                }

                if (entry.isDirectory())
                {
                    if (_fileUtils.ensureDirExists(target) == null)
                    {
                        throw new IOException("Unable to create " + target);
                    }
                    continue;
                }

                File parent = target.getParentFile();
                if (parent != null && _fileUtils.ensureDirExists(parent) == null)
                {
                    throw new IOException("Unable to create " + parent);
                }

                OutputStream out = _streamFactory.createFileOutputStream(target, false, BUFFER_SIZE);
                try
                {
                    int count;
                    while ((count = readEntry(zip, buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        long extracted = Math.min(counter.getCount(), total);
                        if (extracted - reported >= PROGRESS_INTERVAL)
                        {
                            reported = extracted;
                            updateProgress(total, length, length, extracted);
                        }
                    }
                }
                finally
                {
                    out.close();
                }
            }

            if (entries == 0)
            {
                throw new ArchiveException("No entries in " + tempFile, null);
            }
        }
        catch (ArchiveException e)
        {
            // The archive itself is bad: it is dropped so that the retry downloads it again. The
            // files written so far go in cleanUp(), as after any failure.
            deleteTempFile();
            throw failure(ViewerExceptionCode.EXTRACTION_EXCEPTION, LoggingService.ClientEventErrorType.EXTRACTION,
                    LoggingService.ClientEventUnderlyingReason.ARCHIVE_UNPACKING_FAILED, "Unable to unpack " + _part + ": " + e.getMessage(), e.getCause());
        }
        catch (IOException e)
        {
            throw failure(ViewerExceptionCode.SD_FILESYSTEM_ERROR, LoggingService.ClientEventErrorType.EXTRACTION,
                    LoggingService.ClientEventUnderlyingReason.FILE_SYSTEM_ERROR, "Unable to write the files of " + _part, e);
        }
        finally
        {
            closeQuietly(zip);
        }

        updateProgress(total, length, length, total);
    }

    /**
     * Reading failures of the archive, as opposed to writing failures of its files.
     */
    private static class ArchiveException extends IOException
    {
        private static final long serialVersionUID = 1L;

        ArchiveException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    private static ZipEntry nextEntry(ZipInputStream zip) throws ArchiveException
    {
        try
        {
            return zip.getNextEntry();
        }
        catch (IOException e)
        {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    private static int readEntry(ZipInputStream zip, byte[] buffer) throws ArchiveException
    {
        try
        {
            return zip.read(buffer);
        }
        catch (IOException e)
        {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    /**
     * The ticket goes with every request to the fulfillment server, as DistributionService sends
     * it: the EntitlementService's, or in content-viewer mode (no AccountId) the fulfillment
     * server's own sign-in ticket, which DistributionService keeps in its "DistributionPrefs".
     */
    private List<NameValuePair> createTicketParams()
    {
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        String ticket = _settingsService.isAdobeContentViewer()
                ? _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).getString("distributionTicket", null)
                : _entitlementService.get().getTicket();
        if (!Strings.isNullOrEmpty(ticket))
        {
            queryParams.add(new BasicNameValuePair("ticket", ticket));
        }
        return queryParams;
    }

    private void updateProgress(long total, long downloaded, long validated, long extracted)
    {
        Progress progress = new Progress(total, _part);
        progress._bytesDownloaded = downloaded;
        progress._bytesValidated = validated;
        progress._bytesExtracted = extracted;
        updateProgress(progress);
    }

    /**
     * Reports the failure to the logging service when it has a reason (a network failure has
     * none), and returns the exception that ends this download; run() logs it.
     */
    private PartDownloadException failure(ViewerExceptionCode code, LoggingService.ClientEventErrorType errorType,
            LoggingService.ClientEventUnderlyingReason reason, String message, Throwable cause)
    {
        if (reason != null)
        {
            LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
            payload.message = message;
            payload.requestUrl = _url;
            if (_responseCode != 0)
            {
                payload.httpStatusCode = Integer.toString(_responseCode);
            }
            Folio folio = _part.getFolio();
            _loggingService.createLogBuilder()
                    .setIssueId(folio != null ? folio.getId() : null)
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                    .setClientEventErrorType(errorType)
                    .setArticleId(_part.getId())
                    .setClientEventUnderlyingReason(reason)
                    .setPayload(payload)
                    .send();
        }

        return new PartDownloadException(code, message, cause);
    }

    private void deleteTempFile()
    {
        try
        {
            File tempFile = _part.getTempFile(_key);
            if (tempFile.exists() && !tempFile.delete())
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete the temp file %s of %s", tempFile, _part);
            }
        }
        catch (IOException e)
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to delete the temp file of %s", _part);
        }
    }

    private void deleteRoot()
    {
        File root = _part.getRoot();
        if (root != null && root.exists() && !_fileUtils.recursiveDelete(root, null))
        {
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Unable to delete %s of %s", root, _part);
        }
    }

    private static String toHex(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException e)
            {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e);
            }
        }
    }
}
