package com.rentanix.adlib.platform.interstitial;

/**
 * Stands in for the Adlib SDK's base class of interstitial loaders. InterstitialAdLoader uses
 * none of its members.
 */
public abstract class BaseInterstitialLoader {
}
