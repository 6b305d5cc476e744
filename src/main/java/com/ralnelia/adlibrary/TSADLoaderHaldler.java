package com.ralnelia.adlibrary;

public interface TSADLoaderHaldler {
	public void onResult(String code);
}
