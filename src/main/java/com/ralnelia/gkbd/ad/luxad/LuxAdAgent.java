/*
 * Runs one ad request per requestAd call through an AdRequestTask that is built from the channel,
 * the context and the advertising id. The task's result updates the available flag and is passed
 * to the listener as parsed LuxAdData, or null when the request failed. Set the listener before
 * calling requestAd; an answer that comes while no listener is set is lost, and only the flag
 * records it.
 */
package com.ralnelia.gkbd.ad.luxad;

import android.content.Context;

/**
 * Asks the LuxAd server for an ad of a channel, for the device of an advertising id.
 */
public class LuxAdAgent {
	public interface AdListener {
		/** data is null when no ad came. */
		void onAdReady(LuxAdAgent source, LuxAdData data);
	}

	private final Context context;
	private final String channelId;
	private final String adToken;
	private AdListener listener;
	/**
	 * The flag starts true and afterwards reflects only the outcome of the most recent request.
	 */
	private boolean available = true;

	/** Throws without an advertising id, which LuxAd needs. */
	public LuxAdAgent(Context context, String channelId, String adToken) {
		if (adToken == null) {
			throw new IllegalArgumentException("no advertising id");
		}
		this.context = context;
		this.channelId = channelId;
		this.adToken = adToken;
	}

	/** False once a request failed: the agent is then made anew. */
	public boolean isAvailable() {
		return available;
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	/** The listener gets the answer on the main thread. */
	public void requestAd() {
		AdRequestTask task = new AdRequestTask(channelId, context, adToken, new AdRequestTask.ResultCallback() {
			@Override
			public void onResult(boolean succ, String data) {
				// A success sets the flag back to true, so an agent that failed once can become
				// available again.
				available = succ;
				if (listener != null) {
					// Even on success, parse can return null when the answer holds no picture, so
					// the listener must handle null either way.
					listener.onAdReady(LuxAdAgent.this, succ ? LuxAdData.parse(data) : null);
				}
			}
		});
		// When the task cannot be submitted, the failure is reported at once on the calling
		// thread, not posted to the main thread.
		if (!task.submit()) {
			available = false;
			if (listener != null) {
				listener.onAdReady(this, null);
			}
		}
	}
}
