/*
 * Holds one process-wide on/off flag that is created lazily and starts disabled. Changing the flag
 * makes the IME settings singleton refresh. While the flag is off, getKeyValue returns the empty
 * string.
 */
package com.ralnelia.gkbd;

import android.content.Context;

import com.ralnelia.gkbd.settings.ImeSettings;

public class FeatureToggle {
	protected static FeatureToggle instance;
	protected Context context;
	protected boolean enabled;

	public static FeatureToggle getInstance(Context ctx) {
		if(instance==null) {
			instance = new FeatureToggle(ctx);
		}
		return instance;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public String getKeyValue() {
		if(!enabled) return "";
		
		return "xldptmakstp";
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// The settings refresh runs after the field is written, so it reads the new state.
		ImeSettings.getInstance().refresh();
	}
    
	public boolean isActive() {
        return enabled;
	}
	
	private FeatureToggle(Context context) {
		
		this.context = context;
		enabled = false;
	}
}
