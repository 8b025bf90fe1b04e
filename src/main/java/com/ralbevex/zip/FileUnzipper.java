/*
 * Extracts the entries of a zip archive under a target folder, creating that folder and any
 * missing parent folders on the way. Each entry's canonical path is checked against the target's
 * canonical path before anything is written. The archive is closed even when an entry fails.
 */
package com.ralbevex.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Unzips an archive into a folder (the one unzip helper; ZipUtils callers use it too). */
public class FileUnzipper {

	public static void unzip(File zip, String dir) throws ZipException, IOException {
		File target = new File(dir);
		target.mkdirs();
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			byte[] buffer = new byte[8192];
			String targetPath = target.getCanonicalPath();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName());
				String outPath = out.getCanonicalPath();
				// An entry such as "../x" resolves outside the target and aborts the whole
				// extraction with ZipException; files already written stay on disk.
				if (!outPath.equals(targetPath) && !outPath.startsWith(targetPath + File.separator)) {
					throw new ZipException("Entry is outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Needed for file entries whose folder has no directory entry of its own, or whose
				// directory entry comes later in the archive.
				out.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				FileOutputStream os = new FileOutputStream(out);
				try {
					int n;
					while ((n = in.read(buffer)) != -1) {
						os.write(buffer, 0, n);
					}
				} finally {
					os.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
