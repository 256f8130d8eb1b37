/*
 * Thin path-based wrappers over java.io.File and Apache Commons IO. Apart from
 * convertStreamToString, which propagates IOException, they turn failures into false or null
 * results instead of throwing. Text reads decode as UTF-8. Only write and copyDirContent log their
 * failures; the other methods fail silently.
 */
package com.privotec.publishingsdk.core.utils;

import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class PublishingSDKFileUtils {
    private static final String TAG = "PublishingSDKFileUtils";

    public String convertStreamToString(InputStream is) throws IOException {
        return IOUtils.toString(is, StandardCharsets.UTF_8);
    }

    public boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public long getFileSize(String path) {
        return new File(path).length();
    }

    private boolean write(String path, String content, boolean append) {
        // Creates missing parent directories first so that a path inside a new directory can be
        // opened. If creating them fails, opening the writer fails and the method returns false.
        new File(path).getParentFile().mkdirs();
        try (Writer writer = new FileWriter(path, append)) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write " + path + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Appends a "\n" after the line, and the file is created if it is absent.
     */
    public boolean appendLine(String path, String line) {
        return write(path, line + "\n", true);
    }

    public boolean saveStringToFile(String path, String content) {
        return write(path, content, false);
    }

    /**
     * Any read error, including a missing file, gives null, so null means unreadable rather than
     * empty.
     */
    public String getStringFromFile(String path) {
        try {
            return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public boolean removeFile(String path) {
        return new File(path).delete();
    }

    public boolean makeDir(String path) {
        return new File(path).mkdirs();
    }

    public boolean removeDir(String path) {
        // Deletes recursively and never throws; false means nothing was deleted.
        return FileUtils.deleteQuietly(new File(path));
    }

    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    /**
     * Empties the directory but keeps the directory itself. A missing or non-directory path ends
     * as false through either caught exception type.
     */
    public boolean clearDir(String path) {
        try {
            FileUtils.cleanDirectory(new File(path));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Copies recursively, creating the target directory if needed and overwriting files with the
     * same names.
     */
    public boolean copyDirContent(String from, String to) {
        try {
            FileUtils.copyDirectory(new File(from), new File(to));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyDirContent: " + e.getMessage());
            return false;
        }
    }

    /**
     * True when the file already existed or was just created. A missing parent directory makes
     * createNewFile throw, so the result is false.
     */
    public boolean createNewFileIfNotExist(String path) {
        try {
            File file = new File(path);
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null covers a missing or unreadable directory and also an empty one, so callers need only a
     * null check.
     */
    public File[] listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null || files.length == 0 ? null : files;
    }
}
