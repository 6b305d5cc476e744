/*
 * Gets the base64 text of an ad's icon, first from the ad itself, then from the local ad database,
 * and otherwise by downloading iconUrl in the background. The database lookup happens in the
 * constructor, on the thread that creates the task. A newly downloaded icon is saved as a new row
 * so later tasks find it. doInBackground returns the icon text, or null when none was found.
 */
package com.ralnelia.ad.applift.b;

import android.os.AsyncTask;
import android.util.Base64;

import com.ralnelia.ad.applift.AdItem;
import com.ralnelia.ad.applift.a.AdDatabase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageFetchTask extends AsyncTask<String, String, String> {
	
	AdItem ad;
	/**
	 * Set once fetchImage ends without an exception, even when the answer was not 200 and no icon
	 * was kept.
	 */
	boolean downloaded;
	AdDatabase database;

	@Override
	protected String doInBackground(String... params) {
		return fetchImage(params);
	}
	
	public ImageFetchTask(final AdDatabase database, AdItem ad) {
		super();
		this.database = database;
		this.ad = ad;
		
		// The stored icon is looked up only when the ad carries none, so an icon it already has is
		// kept.
		if (!this.ad.hasIconImage()) {
			this.ad.setIconImage(this.database.getByStoreId(ad.storeId));
		}
	}
	
	protected String fetchImage(String... params) {
		
		// 광고 아이템이 미리 이미지를 가지고 있으면 완료!
		if (ad.hasIconImage()) {
			downloaded = true;
			return ad.getIconImage();
		}
		
        String bitmapUrl = ad.iconUrl;
        InputStream is = null;
        try {
            HttpGet httpRequest = new HttpGet(bitmapUrl);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            // Only a 200 answer is an icon; an error page is not kept.
            if (is != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	ad.setIconImage(readStreamToBase64(is));
            }
            if (ad.hasIconImage()) {
            	this.database.insertAd(ad);
            }
        	downloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
	            try {
	            	is.close();
	            } catch (Exception e) {}
            }
        }
        return ad.getIconImage();
    }
	
	/**
	 * A read error returns null, so a cut-off download is not taken for the icon. Base64.DEFAULT
	 * inserts line breaks into the output.
	 */
	private static String readStreamToBase64(InputStream is) {
		if (is == null) {
			return null;
		}
		
	    int read = 0;
	    // Copies in 1 KB chunks, and the whole image is held in memory before encoding.
	    byte[] b = new byte[1024];
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    try { 
	    	while ((read = is.read(b, 0, b.length)) > 0) { 
	    		bos.write(b, 0, read);
	    	}
	    } catch (Exception e) {
	    	return null;
	    }
	    
	    return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
	}
	
}
