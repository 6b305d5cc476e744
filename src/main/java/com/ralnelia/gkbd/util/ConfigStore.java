/*
 * Turns resource names into this app's resources through Resources.getIdentifier. One shared
 * instance is tied to the application context. Every lookup goes through findId, and the getters
 * give the caller's default, or null, for a name that is not found.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.InputStream;

/**
 * Looks up the app's resources by name: "@string/name", "@drawable/name", or a bare name whose
 * type the method gives.
 */
public class ConfigStore {
	private static ConfigStore instance;
	private final Context context;

	private ConfigStore(Context context) {
		this.context = context;
	}

	public static synchronized ConfigStore getInstance(Context ctx) {
		Context app = ctx.getApplicationContext();
		// Falls back to the given context when it has no application context.
		if (app == null)
			app = ctx;
		// A new instance replaces the old one whenever the application context changes.
		if (instance == null || instance.context != app) {
			instance = new ConfigStore(app);
		}
		return instance;
	}

	private static int findId(Context ctx, String name, String type) {
		if (name == null)
			return 0;
		// A "@type/name" form overrides the type argument: "@drawable/icon" looks up icon as a
		// drawable even when called from getString.
		if (name.startsWith("@")) {
			int slash = name.indexOf('/');
			if (slash > 0) {
				type = name.substring(1, slash);
				name = name.substring(slash + 1);
			}
		}
		// getIdentifier returns 0 for a name it cannot find, and the getters treat 0 as missing.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public String getString(String name, String def) {
		int id = findId(context, name, "string");
		return (id == 0) ? def : context.getString(id);
	}

	public Drawable getDrawable(String name, Drawable def) {
		int id = findId(context, name, "drawable");
		return (id == 0) ? def : context.getDrawable(id);
	}

	/**
	 * Null when there is no raw resource of that name.
	 */
	public InputStream openRaw(String name) {
		int id = findId(context, name, "raw");
		return (id == 0) ? null : context.getResources().openRawResource(id);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T inflate(Context ctx, String layoutName) {
		// The unchecked cast means a wrong T fails only where the result is used.
		return (T) inflate(ctx, findId(ctx, layoutName, "layout"));
	}

	public static View inflate(Context ctx, int layoutId) {
		// Inflated with no parent, so the layout parameters of the file's root are not applied.
		return LayoutInflater.from(ctx).inflate(layoutId, null);
	}
}
