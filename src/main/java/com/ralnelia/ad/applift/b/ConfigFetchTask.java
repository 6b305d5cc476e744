/*
 * Sends one GET request to the ad's impression URL in the background and reports the outcome to an
 * optional AdCallback. doInBackground ignores its arguments and always returns an empty string, so
 * the callback is the only way the result comes out. The callback is called on the worker thread,
 * not the UI thread.
 */
package com.ralnelia.ad.applift.b;

import android.os.AsyncTask;

import com.ralnelia.ad.applift.AdHelper;
import com.ralnelia.ad.applift.AdItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ConfigFetchTask extends AsyncTask<String, String, String> {
	
	/**
	 * May be null, in which case the outcome is dropped.
	 */
	private AdHelper.AdCallback listener;
	private AdItem ad;

	private void notifyResult(final boolean isSuccess, String message) {
		if (listener != null) {
			listener.onResult(isSuccess, message);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return sendImpression(params);
	}
	
	public ConfigFetchTask(AdItem ad, AdHelper.AdCallback callback) {
		super();
		this.ad = ad;
		listener = callback;
	}
	
	protected String sendImpression(String... params) {
		
        String url = ad.impressionUrl;
        InputStream is = null;
        try {
            HttpGet httpRequest = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            // A new client is made for each request; any network or protocol error lands in the
            // catch below and is reported as a failure with the exception's text.
            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            
            // The body is read fully before the status is checked, so an error page is read too.
            String result = readStream(is);
            // Null when there is no content stream or it broke off; an empty body is reported as
            // success, an error status as failure with its status line.
            if (result == null) {
	            notifyResult(false, "RESULT IS NULL");
            } else if (response.getStatusLine().getStatusCode() >= 400) {
	            // For example, a 404 answer reports false with its status line, such as "HTTP/1.1
	            // 404 Not Found".
	            notifyResult(false, response.getStatusLine().toString());
            } else {
	            notifyResult(true, result);
            }

        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(false, e.toString());
        } finally {
            if (is != null) {
	            try {
	            	is.close();
	            } catch (Exception e) {}
            }
        }
        return "";
    }
	
	/**
	 * Line breaks are dropped, and a read error returns null.
	 */
	private static String readStream(InputStream is) {
		if (is == null) {
			return null;
		}
	    String line = "";
	    String result = "";
	    try { 
	        BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
	        while ((line = rd.readLine()) != null) { 
	            result += line; 
	        }
	    } catch (Exception e) {
	    	return null;
	    }
	    return result;
	}
	
}
