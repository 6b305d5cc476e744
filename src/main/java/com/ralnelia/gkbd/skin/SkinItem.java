package com.ralnelia.gkbd.skin;

/**
 * One skin of the online skin list.
 */
public class SkinItem {
	public String skinId;
	public String name;
	public String version;
	public String packageName;
	public String downloadUrl;
	public String price;
	public int score;
	public boolean isNew;
	public boolean installed;
	public boolean selected;
}
