package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stands in for the Tri-D engine loader. The 3-D engine is not rebuilt, so installing it only
 * unpacks the compressed engine (a zip) at path into <filesDir>/tridadrra<version>, unless that
 * folder is there already. The state is 1 (ready) once the folder exists and 2 when it could not
 * be made; a ready loader sends what=0 to the command handler, and the state goes to the state
 * handler. There is no native library here, so the 64-bit flag picks nothing.
 */
public class TriDLoader {

	private final int state;
	private final String enginePath;
	private final boolean localEngine;

	public TriDLoader(Context context, Handler command, String version, String path, Handler stateHandler, boolean is64) {
		File dir = new File(context.getFilesDir(), "tridadrra" + version);
		localEngine = dir.isDirectory();
		if (!localEngine && path != null && new File(path).isFile()) {
			unpack(new File(path), dir);
		}
		state = dir.isDirectory() ? 1 : 2;
		enginePath = state == 1 ? dir.getPath() : "";
		if (state == 1 && command != null) {
			command.sendEmptyMessage(0);
		}
		if (stateHandler != null) {
			stateHandler.sendEmptyMessage(state);
		}
	}

	public int getState() {
		return state;
	}

	public boolean ready() {
		return state == 1;
	}

	/** The unpacked engine folder, or "" when there is none. */
	public String getEnginePath() {
		return enginePath;
	}

	/** True when the engine was already unpacked on this device before this loader. */
	public boolean isLocalEngine() {
		return localEngine;
	}

	private static void unpack(File zip, File dir) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					in.transferTo(os);
				}
			}
		} catch (Exception e) {
		}
	}
}
