package com.apple.fashion.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.apple.fashion.MainApplication;
import com.apple.fashion.R;
import com.apple.fashion.debug.log.DpsLog;
import com.apple.fashion.debug.log.DpsLogCategory;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {

    /**
     * NFD is tried before NFC, and this order decides which variant wins when both exist on disk.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = { Normalizer.Form.NFD, Normalizer.Form.NFC };
    /**
     * The labels are indexed by power of 1024, from 0 for bytes to 4 for terabytes. They are read
     * from resources when the class loads, so the application must already be able to supply
     * resources.
     */
    private static final String[] FILE_SIZE_UNITS = new String[]{
            MainApplication.getResourceString(R.string.FileSizeUnitBytes),
            MainApplication.getResourceString(R.string.FileSizeUnitKilobytes),
            MainApplication.getResourceString(R.string.FileSizeUnitMegabytes),
            MainApplication.getResourceString(R.string.FileSizeUnitGigabytes),
            MainApplication.getResourceString(R.string.FileSizeUnitTerabytes)
    };

    @Inject
    public FileUtils() {
    }

        /**
     * Delete the given file/directory and any sub-files/directories
     *
     * @param file             The root file/directory to be deleted
     * @param deleteOnTeardown If null, always delete the file. If provided, only delete files
     *                         that pass through this filter.
     * @return Whether the deletion was successful
     */
    public boolean recursiveDelete(File file, FileFilter deleteOnTeardown) {
        if (file == null) {
            throw new NullPointerException();
        }

        boolean success = true;

        // Delete children first; the parent is only deleted if all of them succeeded.
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();

            // listFiles() returns null on an I/O error. The children are then skipped and only the
            // directory's own delete decides the result.
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    // The recursive call comes first, so every child is still attempted after an
                    // earlier failure.
                    success = recursiveDelete(subFile, deleteOnTeardown) && success;
                }
            }
        }

        if (success) {
            // The filter is applied to the root and to every child. A rejected file is left in
            // place and counts as success, but its parent directory's delete() then fails because
            // it is not empty.
            if (deleteOnTeardown == null || deleteOnTeardown.accept(file)) {
                success = file.delete();
            }
        }

        return success;
    }

    /**
     * Wrapper around File.createTempFile
     */
    public File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }

    /**
     * Creates a new File object with the given path
     */
    public File createFile(String path) {
        return new File(path);
    }

    /**
     * Creates a new File object with the given path
     */
    public File createFile(File parent, String child) {
        return new File(parent, child);
    }

    /**
     * Appends the given path to the parent
     */
    public File appendPathToFile(File parent, String child) {
        // Plain string join: parent "/a" and child "b" give "/a/b", and the child is appended
        // verbatim.
        return createFile(parent.getAbsolutePath() + File.separatorChar + child);
    }

    /**
     * Creates a new StatFs object with the given path
     */
    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }

    /**
     * Indicates if an object on the filesystem located at <code>path</code> exists
     *
     * @param path Absolute file path
     * @return <code>true</code> if the object exists, <code>false</code> otherwise
     */
    public boolean pathExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * <p>If the given path does not exist, tries its NFD and NFC Unicode normalized forms
     * and returns the first one that exists on the filesystem.</p>
     * <p/>
     * <p>Note: this is NOT intended for any use outside of file access.</p>
     *
     * @param path Relative or absolute file path
     * @return The normalized path
     */
    public String normalizeUnicodeInFilePath(String path) {
        // Variants are only tried when the given path is missing, and a form the path already
        // satisfies is skipped. If no variant exists, the input is returned unchanged.
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(path, form)) {
                    String normalizedPath = Normalizer.normalize(path, form);
                    if (pathExists(normalizedPath)) {
                        path = normalizedPath;
                        break;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Given a file size in bytes, determines the most reasonable measurement unit for the size
     * and returns both the size value in that unit and the localized unit string.
     * Note: the size has a precision of at most one decimal point.
     *
     * @param sizeBytes Size in bytes
     * @return Pair containing the size value in that unit and the size unit (localized string).
     */
    public Pair<String, String> getReadableFileSize(long sizeBytes) {
        // Zero and negative sizes both return "0" with an empty unit string.
        if (sizeBytes <= 0) {
            return Pair.<String, String>create("0", "");
        }
        // Truncates toward zero to pick the power of 1024. For example, 1536 bytes gives log ratio
        // ≈ 1.06, so units is 1 and the value is 1536/1024 = "1.5" with the kilobyte label.
        final int units = (int) (Math.log10(sizeBytes) / Math.log10(1024));
        // Grouping with at most one decimal: 1048576000 bytes is 1000 MB and formats as "1,000" in
        // the default locale.
        DecimalFormat format = new DecimalFormat("#,##0.#");
        return Pair.create(format.format(sizeBytes / Math.pow(1024, units)), FILE_SIZE_UNITS[units]);
    }

    /**
     * Checks if a given path is writable, as an alternative to File.canWrite().
     *
     * @param sd Path to check
     * @return Whether or not the path is writable
     */
    public boolean canWriteCompat(final File sd) {
        if (sd != null) {
            // Mounted storage counts as writable without checking the file itself. An unknown
            // state falls back to canWrite(); null and all other states give false.
            final String s = EnvironmentCompat.getStorageState(sd);
            if (Environment.MEDIA_MOUNTED.equals(s) ||
                    (Environment.MEDIA_UNKNOWN.equals(s) && sd.canWrite())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new File object with the fragments of the path appended to the given <code>file</code>.
     */
    public File buildPath(File file, String... fragments) {
        File f = file;
        for (String fragment : fragments) {
            // A null base makes the first fragment the starting path. A null base with no
            // fragments returns null.
            if (f == null) {
                f = new File(fragment);
            } else {
                f = new File(f, fragment);
            }
        }
        return f;
    }

    /**
     * Guarantees the given file is a valid, existing directory.
     * @param dir The file to test/create
     * @return <code>null</code> if the given <code>dir</code> could not be guaranteed to exist, otherwise <code>dir</code>.
     */
    public File ensureDirExists(File dir) {
        File retDir = dir;
        // dir must not be null.
        if (!dir.exists() && !dir.mkdirs()) {
            // mkdirs() returns false if the directory couldn't be created or if it already existed
            // so double-check the existence of the directory.
            if (!dir.exists()) {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                retDir = null;
            }
        }
        return retDir;
    }

    public String readFirstLine(File from, Charset with) throws IOException {
        return Files.readFirstLine(from, with);
    }

    public void write(byte[] from, File to) throws IOException {
        Files.write(from, to);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

}
