/*
 * Callback interface that hands an ad loader's outcome back to its caller as a single string code.
 */
package com.ralnelia.adlibrary;

public interface TSADLoaderHandler {
	public void onResult(String code);
}
