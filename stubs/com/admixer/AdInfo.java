/*
 * Holds request settings; each setter only stores its value.
 */
package com.admixer;

/**
 * Stands in for the AdMixer SDK's request settings.
 */
public class AdInfo {
	final String appKey;
	int interstitialTimeout;
	int maxRetryCountInSlot;
	boolean testMode;

	public AdInfo(String appKey) {
		this.appKey = appKey;
	}

	public void setInterstitialTimeout(int seconds) {
		interstitialTimeout = seconds;
	}

	public void setMaxRetryCountInSlot(int count) {
		maxRetryCountInSlot = count;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}
}
