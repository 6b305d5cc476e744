/*
 * Small file helpers: checking that a path exists, creating a file together with its parent
 * folders, the two storage root folders, and reading a whole stream into a string. JsonUtil reads
 * raw resources through readText, which also closes the stream it was given.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	public static boolean exists(Context context, String path) {
		// The context is not used; a null path gives false instead of reaching the File
		// constructor.
		return path != null && new File(path).exists();
	}

	/**
	 * Creates the missing parent folders, and the empty file itself when create is true. Returns
	 * whether the file exists afterwards.
	 */
	public static boolean prepareFile(Context context, String path, boolean create) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		// The result of mkdirs is not checked, because the final exists call already reports
		// whether the file could be made.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		if (create && !file.exists()) {
			file.createNewFile();
		}
		// When create is false this is only true if the file was already there, so a caller can
		// prepare the folders and then test for the file.
		return file.exists();
	}

	/**
	 * The shared external storage folder.
	 */
	public static String getStorageRoot(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The app's private files folder, where unpacked data files go.
	 */
	public static String getDataDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it.
	 */
	public static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop; each pass copies only
			// the n bytes that were actually read.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			// The stream is closed even when reading or decoding throws, so the caller must not
			// use it again.
			in.close();
		}
	}
}
