/*
 * Copies each file entry of a zip stream into the data folder as its own file, reading entries in
 * stream order until the zip ends.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into FileUtil.getDataDir. Folders inside the zip are flattened, so every
 * file lands directly in the data folder.
 */
public class DbUnzipper {
	private final Context context;
	private final InputStream in;

	public DbUnzipper(Context context, InputStream in) {
		this.context = context;
		this.in = in;
	}

	/**
	 * The caller closes the stream.
	 */
	public void extract() throws Exception {
		File dir = new File(FileUtil.getDataDir(context));
		dir.mkdirs();
		// The ZipInputStream is never closed, since closing it would also close in.
		ZipInputStream zin = new ZipInputStream(in);
		byte[] buf = new byte[8192];
		ZipEntry entry;
		while ((entry = zin.getNextEntry()) != null) {
			if (entry.isDirectory())
				continue;
			// Only the last part of the entry's path is kept, so "db/main.db" becomes main.db, and
			// a later entry with the same name overwrites an earlier one.
			File out = new File(dir, new File(entry.getName()).getName());
			OutputStream os = new FileOutputStream(out);
			try {
				int n;
				// read returns -1 at the end of the current entry, which ends this loop and moves
				// on to the next entry.
				while ((n = zin.read(buf)) > 0) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
			}
		}
	}
}
