/*
 * Extends the Commons IO utilities with one helper that unpacks a zip archive into a destination
 * directory.
 */
package com.privotec.mobile.acs.core.io;

import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.io.File;

public class IOUtils extends org.apache.commons.io.IOUtils
{
    public static void copyFromZip(File zipFile, File destDir)
    {
        // A trailing slash is appended to the destination path before it is handed to the
        // decompressor.
        new ZipDecompress(zipFile.getAbsolutePath(), destDir.getAbsolutePath() + "/").unzip();
    }
}
