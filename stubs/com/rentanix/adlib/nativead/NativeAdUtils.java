package com.rentanix.adlib.nativead;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.rentanix.adlib.nativead.aditem.NativeAdImageItem;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.NativeAdVideoItem;
import com.rentanix.adlib.platform.PlatformManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Adlib SDK's native ad helper: reads a native ad ({"video_key":...} gives a
 * video item, otherwise {"image_key":...} an image item), finds a saved video in
 * PlatformManager.mediaDir, and sets up and frees the player of an ad video.
 */
public final class NativeAdUtils {

	private static NativeAdUtils instance;

	public static synchronized NativeAdUtils getInstance() {
		if (instance == null) {
			instance = new NativeAdUtils();
		}
		return instance;
	}

	public static NativeAdItem parseItem(JSONObject data) throws JSONException {
		if (data.has("video_key")) {
			NativeAdVideoItem video = new NativeAdVideoItem();
			video.videoKey = data.getString("video_key");
			return video;
		}
		NativeAdImageItem image = new NativeAdImageItem();
		image.imageKey = data.getString("image_key");
		return image;
	}

	/** The saved video file of key, or null when it is not saved. */
	public static String getVideoPath(String key) {
		File dir = PlatformManager.getInstance().mediaDir;
		if (dir == null || !new File(dir, key).isFile())
			return null;
		return new File(dir, key).getPath();
	}

	public void setUpPlayer(MediaPlayer player) {
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
	}

	public void releasePlayer(MediaPlayer player) {
		player.release();
	}
}
