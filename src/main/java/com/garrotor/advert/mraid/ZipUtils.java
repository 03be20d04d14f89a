/*
 * Writes the given files into one new zip archive, creating the archive's parent folder when
 * missing. Data is copied in 80 KB chunks, and each file becomes an entry named only by its final
 * path part. Any exception is logged and reported as false, and the finally block closes the
 * streams quietly.
 */
package com.garrotor.advert.mraid;

import com.garrotor.advert.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	private static final int BUFFER = 80*1024;

	/**
	 * Compresses files into a zip file
	 * @param files		the list of file names to zip
	 * @param zipFile	the path of the zip file to create
	 * @return	true if successful
	 */
	public static boolean zipFiles(String[] files, String zipFile)
	{
		boolean ok = false;
		BufferedInputStream origin = null;
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		try {
			File folder = new File(zipFile).getParentFile();
			if (!folder.exists() && !folder.mkdirs()) {
             DebugLog.debug("Cannot create folder!");
			}
        	dest = new FileOutputStream(zipFile);
        	out = new ZipOutputStream(new BufferedOutputStream(dest));
        	byte data[] = new byte[BUFFER];

        	for (String file : files) {
            	AdLog.info("Compress", "Adding: " + file);
            	FileInputStream fi = new FileInputStream(file);
            	origin  = new BufferedInputStream(fi, BUFFER);

            	// For example, /data/logs/a.txt becomes entry a.txt. Two files with the same name
            	// in different folders make putNextEntry throw, so the method returns false.
            	ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf('/')+1));  // zip only the file name
            	out.putNextEntry(entry);
            	int count;

            	while((count = origin.read(data, 0, BUFFER)) != -1) {
               		out.write(data, 0, count);
            	}
            	origin.close();
        	}

        	// Closing here writes the end of the archive before ok is set, so a failure while
        	// finishing still reports false.
        	out.close();
			ok = true;
		} catch(Exception e) {
             AdLog.warn("Failed zip: " + e.getMessage());
		} finally {
			closeQuietly(origin);
			closeQuietly(out);
			closeQuietly(dest);
		}
		
		return ok;
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}
}
