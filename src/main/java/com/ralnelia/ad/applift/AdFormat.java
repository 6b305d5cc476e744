/*
 * Gives each ad format the string that toString returns; AdHelper appends that string to the
 * request path.
 */
package com.ralnelia.ad.applift;

public enum AdFormat {

	APPLIFT_BANNER("image"),
	APPLIFT_NATIVE("native");

	private final String value;

	private AdFormat(String value){
		this.value=value;
	}

	@Override
	public String toString(){ return value;}

}
