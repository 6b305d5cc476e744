package com.rentanix.adlib;

/**
 * Stands in for the Adlib SDK's ad error values, the ones the Dravibex ad code hands to its
 * listeners.
 */
public enum AdError {
	AD_SDK_LOADING, INTERNAL_ERROR, NO_AD, NETWORK_ERROR, DRAVIBEX_NO_ENGINE, DRAVIBEX_NO_PAK, DRAVIBEX_UNSUPPORTED_3D
}
