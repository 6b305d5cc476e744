/*
 * Reads values from JSON objects with defaults, and parses raw resources into JSON objects. It
 * looks a resource up by name, reads it through FileUtil.readText and parses the text.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;

public class JsonUtil {
	/**
	 * A missing key or a JSON null gives def; numbers and booleans come back as their text.
	 */
	public static String getString(JSONObject o, String key, String def) {
		// isNull is checked first because optString would turn a JSON null into the text "null"
		// instead of giving def.
		if (o == null || o.isNull(key))
			return def;
		return o.optString(key, def);
	}

	public static int getInt(JSONObject o, String key, int def) {
		// optInt also turns numeric text and doubles into an int, so "7" and 7.9 both give 7.
		return (o == null) ? def : o.optInt(key, def);
	}

	public static boolean getBoolean(JSONObject o, String key, boolean def) {
		return (o == null) ? def : o.optBoolean(key, def);
	}

	/**
	 * Parses the app's raw resource of that name. Throws when it is missing or not JSON.
	 */
	public static JSONObject readJson(Context context, String resName) throws Exception {
		return readPackageJson(context.getResources(), context.getPackageName(), resName);
	}

	/**
	 * Parses the raw resource of that name from another package's resources.
	 */
	public static JSONObject readPackageJson(Resources res, String pkg, String resName) throws Exception {
		// getIdentifier returns 0 when the package has no raw resource of that name, so that case
		// becomes a NotFoundException naming pkg:raw/resName.
		int id = res.getIdentifier(resName, "raw", pkg);
		if (id == 0)
			throw new Resources.NotFoundException(pkg + ":raw/" + resName);
		// readText closes the raw resource stream after reading it.
		return new JSONObject(FileUtil.readText(res.openRawResource(id)));
	}
}
