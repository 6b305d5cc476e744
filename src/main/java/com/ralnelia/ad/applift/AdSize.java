/*
 * Lists banner and icon sizes as strings that toString returns for request parameters.
 */
package com.ralnelia.ad.applift;

public enum AdSize {

	BANNER_FULLSCREEN("fullscreen"),
	BANNER_300X50("300x50"),
	BANNER_320X50("320x50"),
	BANNER_300X250("300x250"),
	BANNER_320X480("320x480"),
	BANNER_480X320("480x320"),
	BANNER_1024X768("1024x768"),
	BANNER_768X1024("768x1024"),
	ICON_50X50("50x50"),
	ICON_100X100("100x100"),
	ICON_150X150("150x150"),
	ICON_200X200("200x200");
	private final String spec;
	private final int width;
	private final int height;

	AdSize(String spec){
		this.spec = spec;
		// "320x50" splits into width 320 and height 50; "fullscreen" has no x, so it gives a
		// single part and both are set to 0.
		String[] values = spec.split("x");
		if (values == null || values.length != 2){
			width = 0;
			height = 0;
		} else {
			width = Integer.parseInt(values[0]);
			height = Integer.parseInt(values[1]);
		}
	}

	@Override
	public String toString(){ return spec;}
}
