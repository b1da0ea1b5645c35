/*
 * Copies one file's bytes into another and writes the first entry of a zip archive into a file,
 * each by reading a byte buffer in a loop until the stream returns -1. The zip method closes its
 * streams in finally blocks and ignores errors raised while closing them.
 */
package fr.daldetro.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class with file IO features.
 */
public class FileUtils
{
    private static final int BUFFER = 1024;

    /**
     * Copy the content of a file into another file.
     * 
     * @param fin
     *            The source file.
     * @param fout
     *            The destination file.
     * @throws Exception
     *             Fouled up.
     */
    public static void copy (File fin, File fout) throws Exception
    {
        FileInputStream fi = new FileInputStream(fin);
        BufferedInputStream in = new BufferedInputStream(fi);

        FileOutputStream fop = new FileOutputStream(fout);
        BufferedOutputStream out = new BufferedOutputStream(fop);

        byte data[] = new byte[BUFFER];
        int count;
        // read fills up to 1024 bytes and returns the count, so a last chunk of 300 bytes writes
        // exactly 300.
        while ((count = in.read(data)) != -1)
        {
            out.write(data, 0, count);
        }
        out.flush();
        out.close();
        in.close();
    }

    /**
     * Extract the first entry of a zip file and place it in the given destination file.
     * 
     * @param zip
     * @param dest
     * @throws Exception
     */
    public static void extractFileFromZip (File zip, File dest) throws Exception
    {

        FileInputStream fis = null;
        ZipInputStream zipis = null;
        try
        {
            fis = new FileInputStream(zip);
            zipis = new ZipInputStream(fis);
            // A zip with no entries leaves dest untouched and uncreated.
            ZipEntry entry = zipis.getNextEntry();
            if (entry != null)
            {
                FileOutputStream fo = new FileOutputStream(dest);
                BufferedOutputStream out = new BufferedOutputStream(fo, 2048);
                try
                {
                    byte data[] = new byte[2048];
                    int count;
                    // read returns -1 at the end of the current entry, so later entries are never
                    // copied.
                    while ((count = zipis.read(data, 0, 2048)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                    out.flush();
                }
                finally
                {
                    // Closing the buffered stream also closes fo, even when a write fails.
                    out.close();
                }
                fo.close();
                zipis.closeEntry();
            }
        }
        finally
        {
            // Close errors are ignored so they cannot hide an exception thrown by the try block.
            if (zipis != null)
            {
                try
                {
                    zipis.close();
                }
                catch (IOException notWorth)
                {
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException notWorth)
                {
                }
            }
        }
    }

}
