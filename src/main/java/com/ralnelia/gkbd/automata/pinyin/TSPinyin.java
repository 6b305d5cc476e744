/*
 * Connects the pinyin engine contract to a native library that is loaded once for the class.
 * getInstance builds the single instance, extracts the two dictionary files if either is absent,
 * and passes their paths to the native side before initialising it. If preparation fails, no
 * instance is kept and null is returned. Each key goes through handleKey, which calls the native
 * processor and then copies its delete count, output, composition and candidates into the shared
 * PinyinContext.
 */
package com.ralnelia.gkbd.automata.pinyin;

import android.content.Context;
import android.util.Log;

import com.ralnelia.gkbd.key.Keyboard;
import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.util.DbUnzipper;
import com.ralnelia.gkbd.util.FileUtil;

import java.io.File;
import java.io.InputStream;

public class TSPinyin implements PinyinEngine {
	static {
		try {
			System.loadLibrary("tspinyin");
			TSPinyin.loaded = true;
		} catch (Exception | UnsatisfiedLinkError e) {
			TSPinyin.loaded = false;
			Log.e("TSPINYIN", "Load library fail..");
		}
	}
	
	static TSPinyin instance = null;
	
	public static TSPinyin getInstance(Context ctx){
		if(instance == null){
			instance = new TSPinyin(ctx);
			// A failed preparation leaves instance null, so the next getInstance call tries again.
			if(instance.prepareDb(ctx)){
				instance.init();
				Log.i("TSPINYIN", "Native Ver.:"+instance.getVersion());
			}else{
				instance = null;
			}
		}
		return instance;
	}
	
	private TSPinyin(Context ctx){}
	
	@Override
	public Keyboard getKeyboard() {
		return null;
	}

	protected boolean prepareDb(Context prepareContext) {
		// extract DB
		String dbbase = FileUtil.getDataDir(prepareContext);
		
		String pindbPath = dbbase + File.separator + "effypin5.pindb";
		String pinsdbPath = dbbase + File.separator + "effypin5.pinsdb";
		
		File pindbFile = new File(pindbPath);
		File pinsdbFile = new File(pinsdbPath);
		
		// Extraction runs when either file is missing, and errors from it are swallowed. Only the
		// result of nativePrepareDB decides success.
		if (!pindbFile.exists() || !pinsdbFile.exists()) {
			InputStream zip = ConfigStore.getInstance(prepareContext).openRaw("ts_pinyin_dbfiles");
			DbUnzipper unzipper = new DbUnzipper(prepareContext, zip);
			try {
				unzipper.extract();
			} catch (Exception e) {
			} finally {
				try {
					zip.close();
				} catch (Exception e2) {
				}
			}
		}
		return nativePrepareDB(pindbPath, pinsdbPath);
	}

	static boolean loaded;

	@Override
	public PinyinContext getState() {
		return state;
	}

	PinyinContext state = new PinyinContext();

	@Override
	public boolean init() {
		state.reset();
		nativeInit();
		return true;
	}

	@Override
	public boolean selectCandidate(int idx) {
		// A selection is sent as a space key with code 1 and the chosen index.
		return handleKey(' ', idx, 1);
	}

	@Override
	public boolean processKey(char ch) {
		return handleKey(ch, 0, 0);
	}

	public boolean handleKey(char ch, int idx, int code) {
		// Reset first so that a rejected key leaves no delete count or output from the previous
		// key.
		state.setDelCount(0);
		state.setOutString(null);
		int i;
		if(!isValidKey(ch)){
			return false;
		}
		
		// A space while a composition has candidates is promoted to code 1, so it acts like a
		// selection with the given idx. From processKey that idx is 0, which is the first
		// candidate.
		if(ch == ' ' && state.hasComposition() && state.getCandidateCount() > 0){
			code = 1;
		}
		// A backspace with nothing composed resets the engine and tells the caller to delete one
		// character, without calling the native side.
		if(ch == '\b' && !state.hasComposition()){
			init();
			state.setDelCount(1);
			return true;
		}

		boolean result = nativeProcessKey(ch, idx, code);
		if (result) {
			// Candidates and composition are replaced only on success. On a false result the
			// previous ones stay, while the delete count and output were already reset above.
			state.clearDictionary();
			state.setDelCount(nativeGetResultDelCount());
			state.setOutString(nativeGetResultOutString());
			state.setComposition(nativeGetResultCompoString());

			// Candidates are read by index until the native side returns null, so the list takes
			// whatever length the native result holds.
			for (i = 0;; i++) {
				String candidate = nativeGetResultCandiAt(i);
				if (candidate == null){
					break;
				}
				state.addCandidate(candidate);
			}
		}
		return result;

	}

	private static native boolean nativeInit();

	private static native boolean nativePrepareDB(String pindb, String phrasedb);

	private static native boolean nativeIsValidKey(char code);

	private static native boolean nativeProcessKey(char ch, int idx, int code);

	private static native int nativeGetResultDelCount();

	private static native String nativeGetResultOutString();

	private static native String nativeGetResultCompoString();

	private static native String nativeGetResultCandiAt(int k);

	private static native String nativeGetVersion();

	public String getVersion() {
		return nativeGetVersion();
	}

	@Override
	public boolean isValidKey(char ch) {
		return nativeIsValidKey(ch);
	}
}
