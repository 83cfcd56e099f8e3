/*
 * Reads the zip named at construction as a stream and writes each entry under the output folder,
 * creating parent folders as it goes. Failures are only logged, so unZipIt returns normally even
 * when extraction stops partway, and files written before the failure stay on disk.
 */
package com.zentarel.dental;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip into a folder, keeping the entries' folders and overwriting files already there.
 */
public class UnZip {
	private static final String tag = UnZip.class.getSimpleName();
	
	private String zipFile;
	private String outputFolder;
	
	public UnZip(String zipFile, String outputFolder) {
		this.zipFile = zipFile;
		this.outputFolder = outputFolder;
	}
	
	public void unZipIt() {
		byte[] buffer = new byte[8192];
		ZipInputStream zis = null;
		
		try {
			File folder = new File(outputFolder);
			// The trailing separator makes the prefix test below match only paths inside the
			// folder; without it a sibling folder such as "data2" would pass a check for "data".
			String root = folder.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new FileInputStream(zipFile));
			
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				
				// an entry whose path leaves the folder is skipped
				if (!file.getCanonicalPath().startsWith(root))
					continue;
				
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				int len;
				while ((len = zis.read(buffer)) > 0)
					out.write(buffer, 0, len);
				out.close();
			}
		} catch (IOException e) {
			Log.e(tag, "unzip " + zipFile + ": " + e.getMessage());
		} finally {
			try {
				if (zis != null)
					zis.close();
			} catch (IOException e) {
			}
		}
	}
}
