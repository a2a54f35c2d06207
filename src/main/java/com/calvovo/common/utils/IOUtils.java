/*
 * Small file helpers that return false or do nothing instead of throwing. Writing text and copying
 * a file both create the target's parent folders first. deleteOldFiles ages out files across a
 * whole folder tree, and getDirectory returns a folder after creating it if needed. Streams are
 * closed by try-with-resources on every path, including failures.
 */
package com.calvovo.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public class IOUtils {
	
	/**
	 * Writes the text to the file (UTF-8), replacing it.
	 */
	public static boolean saveStringToFile(String text, String path) {
		if (text == null || path == null) return false;
		File file = new File(path);
		// The mkdirs result is ignored, so a folder that can't be made shows up as an IOException
		// from the stream and so as false.
		if (file.getParentFile() != null) file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes the files under dir last modified before olderThan (millis).
	 */
	public static void deleteOldFiles(String dir, long olderThan) {
		if (dir == null) return;
		deleteOldFiles(new File(dir), olderThan);
	}
	
	/**
	 * Recurses into every subfolder but deletes only files, so folders stay even when they end up
	 * empty.
	 */
	static void deleteOldFiles(File dir, long olderThan) {
		File[] files = dir.listFiles();
		// listFiles gives null when dir is not a folder or can't be read, which ends that branch
		// quietly.
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				deleteOldFiles(file, olderThan);
			} else if (file.lastModified() < olderThan) {
				file.delete();
			}
		}
	}
	
	/**
	 * The folder at path, created with its parents when missing.
	 */
	public static File getDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}
	
	public static boolean fileCopy(String src, String dst) {
		if (src == null || dst == null) return false;
		File target = new File(dst);
		if (target.getParentFile() != null) target.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KiB chunks until read returns -1 at end of stream.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
