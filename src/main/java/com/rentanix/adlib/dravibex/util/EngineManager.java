/*
 * Prepares and removes Tri-D engine and content folders under the app's internal files directory.
 * prepareEngine looks for <filesDir><appName>. When that folder is absent, it hands a compressed
 * source path on external storage to a new TriDLoader. Once the folder exists, it deletes
 * tridadrra folders for every version from engineVersion-1 down to 1122. clearTridContents and
 * that pruning both go through deleteRecursive, which removes a folder depth first, and
 * is64BitSupported supplies the 64-bit flag passed to each TriDLoader.
 */
package com.rentanix.adlib.dravibex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.rentanix.adlib.adrra.trid.TriDLoader;

import java.io.File;

/**
 * Tri-D 엔진을 준비하고 정리하는 클래스
 *
 */
public final class EngineManager {
    private static EngineManager instance = null;

    public static EngineManager getInstance() {
        if (null == instance) {
            instance = new EngineManager();
        }

        return instance;
    }

    /**
     * Computed once when the class loads, from the external storage root. prepareEngine appends
     * "/engines" and appName to it to form the compressed engine path.
     */
    public final static String  dravibexDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.adlibr/dravibex";

    /**
     * Tri-D 컨텐츠를 삭제하는 메소드
     * @param context (Context)
     */
    public static void clearTridContents(Context context) {
        DravibexLog.logTrace("{");

        try {

            // Only the tridcontents folder is removed here; engine folders are left in place.
            File filePath = new File(context.getFilesDir().getPath() + "/resource/tridcontents");

            if (filePath.exists()) {
                getInstance().deleteRecursive(filePath);
            }

        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no failure signal.
            DravibexLog.logError("Exception : " + e.toString());
        }

        DravibexLog.logTrace("}");
    }

    /**
     * Tri-D 엔진 및 컨텐츠를 삭제하는 메소드(recursive)
     * @param fileOrDirectory (File)
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        DravibexLog.logTrace("{");
        boolean result = false;

        if (fileOrDirectory == null) {
            DravibexLog.logDebug("file is null");
        } else {
            if (fileOrDirectory.exists() == true) {

                if (fileOrDirectory.isDirectory()) {
                    // Children are deleted first because File.delete fails on a directory that
                    // still has entries.
                    if (fileOrDirectory.listFiles().length != 0) {
                        File[] list = fileOrDirectory.listFiles();
                        for (int i = 0; i < list.length; i++) {
                            deleteRecursive(list[i]);
                            // The folder delete is tried after each child and succeeds only once
                            // the last child is gone. A child that cannot be deleted keeps the
                            // folder in place.
                            fileOrDirectory.delete();
                        }
                    } else {
                        fileOrDirectory.delete();
                    }
                } else {
                    // Plain files are deleted directly.
                    DravibexLog.logDebug("directory not found");
                    fileOrDirectory.delete();
                }
            } else {
                DravibexLog.logDebug("file or directory not found");
            }

            // result is true whenever the path is gone afterwards, so a path that never existed
            // also returns true. Both callers in this class ignore the value.
            if (fileOrDirectory.exists() == false) {
                result = true;
            } else {
                result = false;
            }
        }

        DravibexLog.logDebug("result : " + String.valueOf(result));
        DravibexLog.logTrace("}");
        return result;
    }

    /**
     * Tri-D 엔진을 설치하는 메소드
     * @param context (Context)
     * @param engineVersion 엔진 버전
     * @param appName 엔진 폴더 경로
     */
    public final void prepareEngine(final Context context, final int engineVersion, String appName) {
        String PROJECT_ROOT = context.getFilesDir().getAbsolutePath();
        File engineDir = new File(PROJECT_ROOT + appName);
        // appName is appended directly to the files path, so it has to start with "/", for example
        // "/tridadrra1125".
        if (!engineDir.exists()) {
            String tridadrraId = String.valueOf(engineVersion);
            String compressedFullPath = dravibexDirectory + "/engines" + appName;

            boolean is64BitSupported = getInstance().is64BitSupported();
            // The new TriDLoader is not stored. It receives null handlers, the version as text and
            // the external compressed path.
            new TriDLoader(context, null, tridadrraId, compressedFullPath, null, is64BitSupported);

        }

        // The folder is checked again after the loader step, so pruning runs only if the engine
        // now exists.
        if (engineDir.exists()) {
            // Example: engineVersion 1125 deletes tridadrra1124, tridadrra1123 and tridadrra1122.
            // A version of 1122 or lower skips the loop.
            for (int i = engineVersion - 1; i >= 1122; i--) {
                String prefixDirectory = context.getFilesDir().getAbsolutePath() + "/tridadrra" + i;
                File prefixDir = new File(prefixDirectory);
                deleteRecursive(prefixDir); // 쓰지 않는 과거 버전 엔진 삭제
            }
        } else {
            return;
        }
    }

    public static boolean is64BitSupported() {
        DravibexLog.logTrace("{");
        boolean result = false;

        // SUPPORTED_64_BIT_ABIS exists only from API 21 (LOLLIPOP), so the SDK check runs first
        // and short-circuits; older devices report false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
            result = true;
        }

        DravibexLog.logDebug("resut : " + String.valueOf(result));
        DravibexLog.logTrace("}");
        return result;
    }

}
