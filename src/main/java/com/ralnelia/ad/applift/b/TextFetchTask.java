/*
 * Downloads the text at a URL in the background and hands it, on the UI thread, to a Listener
 * together with an ItemListener that the listener can pass a parsed AdList to. The task itself
 * does no parsing. onPostExecute forwards the text, a flag telling whether it was read, and the
 * ItemListener unchanged.
 */
package com.ralnelia.ad.applift.b;

import android.os.AsyncTask;

import com.ralnelia.ad.applift.AdList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TextFetchTask extends AsyncTask<String, Void, String> {
	
	public interface ItemListener {
		public void onItemLoaded(AdList list);
	}
	
	public interface Listener {
		public void onResult(boolean success, String result, ItemListener callback);
	}
	
	private Listener listener;
	private ItemListener callback;
	/**
	 * Written on the worker thread in fetchText and read in onPostExecute once the background work
	 * is done.
	 */
	private boolean loaded;

	protected void deliverResult(String s) {
		if (listener != null) {
			listener.onResult(loaded, s, callback);
		}
		super.onPostExecute(s);
	}

	@Override
	protected void onPostExecute(String result) {
		deliverResult(result);
	}
	
	public TextFetchTask(ItemListener callback, Listener listener) {
		super();
		this.callback = callback;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchText(params);
	}
	
	protected String fetchText(String... params) {
        // execute needs at least one argument, the URL; this read sits outside the try, so a
        // missing one is not caught here.
        String url = params[0];
        InputStream is = null;
        String result = null;
        try {
            HttpGet httpRequest = new HttpGet(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            if (is != null) {
	            result = readStream(is);
            }
            // The status code is not checked, so the body of an error answer also counts as
            // loaded.
            if (result != null) {
	            loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
	            try {
	            	is.close();
	            } catch (Exception e) {}
            }
        }
        // Null on any failure, with loaded left false.
        return result;
    }
	
	/**
	 * Line breaks are dropped: "a\nb" comes back as "ab". A read error returns null, so cut-off
	 * text is not taken for the list.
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
