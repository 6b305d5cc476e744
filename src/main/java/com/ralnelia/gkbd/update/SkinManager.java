/*
 * Loads the remote skin catalogue, skin preview images and APK links, and tracks a server-side
 * version number of that catalogue. The instance state (listener, freeOnly, language, listRequest)
 * belongs to fetchSkinList. Its callback parses the JSON reply into SkinItem objects, registers
 * them with SkinDefaults, sorts them with SkinComparator and reports them with the freeOnly and
 * language used in the query. The catalogue version, its last check time and the pending version
 * and apply requests are static, so all instances share them. requestListVersion refreshes the
 * version asynchronously at most every four hours, while fetchSkinListVersion fetches it on the
 * calling thread.
 */
package com.ralnelia.gkbd.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralnelia.gkbd.FeatureToggle;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.skin.SkinItem;
import com.ralnelia.gkbd.util.Clock;
import com.ralnelia.gkbd.util.JsonUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkinManager 
{

    public interface SkinListener {
        public void onSkinList(ArrayList<SkinItem> skins, boolean freeOnly,
                               String language);
    }
    
    /**
     * The only list request tracked; fetchSkinList replaces it, and cancelFetch or the completion
     * callback clears it.
     */
    protected HttpRequest listRequest = null;
    protected SkinListener listener = null;
    protected Context context;
    protected boolean freeOnly;
    /**
     * Language sent with the last list query, passed back to the listener so a result can be
     * matched to its query.
     */
    protected String language;
	/**
	 * Created lazily on the first fetch and reused afterwards.
	 */
	private SkinComparator comparator;
    
    public SkinManager(Context context) {
        this.context = context;
    }

    /**
     * Any exception from FeatureToggle yields an empty string, so URL building never fails at this
     * step.
     */
    public static String debugKey(Context context) {
    	try {
    		return FeatureToggle.getInstance(context).getKeyValue();
    	} catch (Exception e) {
    		return "";
    	}
    }
    
    /**
     * Only builds a URL; nothing is fetched. Package and version are appended as they are, without
     * URL encoding.
     */
    public static String getSkinDownloadApkUrl(SkinItem item, String debugKey) {
    	StringBuffer sb = new StringBuffer();
    	sb.append("http://m.vendor.example/appmng/keyboard/skin_download_apk.php");
    	sb.append("?type=apk");
    	sb.append("&package=").append(item.packageName);
    	sb.append("&ver=").append(item.version);
    	sb.append("&debug=").append(debugKey);
    	return sb.toString();
    }
    
    /**
     * Opens the connection and decodes on the calling thread, so it blocks until the image has
     * been read. Any failure, including a stream BitmapFactory cannot decode, returns null.
     */
    public static Bitmap loadSkinPreview(SkinItem item) {
    	StringBuffer sb = new StringBuffer();
    	sb.append("http://m.vendor.example/appmng/keyboard/skin_download_apk.php");
    	sb.append("?type=png");
    	sb.append("&package=").append(item.packageName);
    	sb.append("&ver=").append(item.version);
    	String url = sb.toString();

    	Bitmap bmp = null;
    	try {
    		InputStream in = new java.net.URL(url).openConnection().getInputStream();
			bmp = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
		}
    	return bmp;
    }
    
    /**
     * paid is the inverse of freeOnly, so freeOnly true sends paid=false. The system language is
     * read once here and stored, so the callback reports the same value that was queried.
     */
    public synchronized void fetchSkinList(boolean freeOnly, SkinListener l) {
        cancelFetch();

        SkinManager.this.freeOnly = freeOnly;
        listener = l;

        String debugKey = SkinManager.debugKey(context);
        String paid = freeOnly ? "false" : "true";
        language = LanguageRegistry.getSystemLanguage();

        StringBuffer sb = new StringBuffer();
        sb.append("http://m.vendor.example/appmng/keyboard/skin_api.php");
        sb.append("?op=list");
        sb.append("&market=").append("google");
        sb.append("&paid=").append(paid);
        sb.append("&lang=").append(language);
        sb.append("&debug=").append(debugKey);
        String url = sb.toString(); 
        
        if(comparator==null)
        	comparator = new SkinComparator();

        listRequest = new HttpRequest(url);
        listRequest.setListener(new HttpRequest.HttpListener() {

            @Override
            public void onStart(HttpRequest request) {
            }

            @Override
            public void onError(HttpRequest request, int errorCode) {
            }

            @Override
            public void onComplete(HttpRequest request, int responseCode) {
                if (listener != null) {
                    ArrayList<SkinItem> skins = null;
                    try {
                        if (responseCode == 200) {
                            String body = request.getBody();
                            
                            SkinDefaults defaults = SkinDefaults.getInstance(null);
                            
                            JSONObject root = new JSONObject(body);
                            int count = JsonUtil.getInt(root, "count", 0);
                            if (count > 0) {
                                JSONArray items = root.getJSONArray("skins");
                                int i=0, n=items.length();
                                for (i=0; i<n; i++) {
                                    try {
                                        JSONObject item = items.getJSONObject(i);
                                        String skinId = JsonUtil.getString(item, "skinid", null);
                                        String version = JsonUtil.getString(item, "ver", null);
                                        String name = JsonUtil.getString(item, "name", null);
                                        String packageName = JsonUtil.getString(item, "package", null);
                                        String isNew = JsonUtil.getString(item, "isnew", "0");
                                        String price = JsonUtil.getString(item, "price", "0");
                                        String score = JsonUtil.getString(item, "score", "0");
                                        String downloadUrl = JsonUtil.getString(item, "dnurl", null);
                                        if (skinId!=null && version!=null && name!=null && packageName!=null) {
                                            SkinItem skin = new SkinItem();
                                            
                                            skin.isNew = isNew.equals("1");
                                            skin.price = price;
                                            skin.skinId = skinId;
                                            skin.name = name;
                                            skin.version = version;
                                            skin.packageName = packageName;
                                            skin.installed = false;
                                            skin.selected = false;
                                            skin.score = Integer.parseInt(score);
                                            skin.downloadUrl = downloadUrl;
                                            
                                            // When no SkinDefaults instance is returned, items are
                                            // still listed, just without registration.
                                            if (defaults != null) {
                                                defaults.register(skin);
                                            } 
                                            
                                            if (skins == null) {
                                                skins = new ArrayList<SkinItem>();
                                            }
                                            skins.add(skin);
                                        } 
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    
                    // Sorting is skipped for fewer than two items; the comparator was created
                    // before the request, so it is never null here.
                    if(skins!=null && skins.size()>1)
                    	Collections.sort(skins, comparator);
                    
                    listener.onSkinList(skins, SkinManager.this.freeOnly, language);
                }
                listRequest = null;
            }
        });
    }
    
    public synchronized void cancelFetch() {
        if (listRequest != null) {
            listRequest.cancel();
            listRequest = null;
        }
    }
    
    /**
     * Latest catalogue version from the server. 0 means none has been received, because
     * parseListVersion stores only positive values.
     */
    private static long skinListVersion = 0;
    /**
     * Clock time of the last accepted version; 0 forces a refresh on the next requestListVersion.
     */
    protected static long lastCheckTime = 0;
    protected static HttpRequest versionRequest = null;

    /**
     * Starts an asynchronous refresh when one is due and returns the value held now. The result
     * may therefore be the previous value, or 0, until a reply arrives.
     */
    public static long getSkinListVersion(Context context) {
        requestListVersion(context);
        return skinListVersion;
    }
    
    /**
     * Synchronous variant: fetches and parses on the calling thread, and on any failure returns
     * the cached value unchanged.
     */
    public static long fetchSkinListVersion(Context context) {
        try {
            String url = buildListVersionUrl(context);
            String ret = HttpRequest.fetchText(url);
            parseListVersion(ret);
        } catch (Exception e) {
        }
        return skinListVersion;
    }
    
    /**
     * Only a positive number replaces the cached version and stamps lastCheckTime. For example
     * "0", "-3" or "abc" leave both as they were, so the next requestListVersion call tries again.
     */
    private static void parseListVersion(String ret) {
        long ver = 0;
        try {
            ver = Long.parseLong(ret);
        } catch (Exception e) {
        }
        if (ver > 0) {
            skinListVersion = ver;
            lastCheckTime = Clock.now();
        }
        Log.e("Updater", "mSkinListVersion :" + skinListVersion);
    }

    private static String buildListVersionUrl(Context context) {
        String debugKey = debugKey(context);
        StringBuffer sb = new StringBuffer();
        sb.append("http://m.vendor.example/appmng/keyboard/skin_api.php");
        sb.append("?op=listversion");
        sb.append("&market=").append("google");
        sb.append("&debug=").append(debugKey);
        return sb.toString();
    }
    
    public static synchronized void requestListVersion(Context context) {
        // 1000*60*60*4 ms is four hours: after a check at 10:00, a call at 13:59 does nothing and
        // one at 14:00 refreshes. A pending request is cancelled first, so only the newest reply
        // is tracked.
        if (skinListVersion == 0 || lastCheckTime==0 || (Clock.now() - lastCheckTime) >= 1000 * 60 * 60 * 4) {
            if (versionRequest != null) {
                versionRequest.cancel();
                versionRequest = null;
            }
            
            String url = buildListVersionUrl(context);
            
            versionRequest = new HttpRequest(url);
            versionRequest.setListener(new HttpRequest.HttpListener() {

                @Override
                public void onStart(HttpRequest request) {
                }

                @Override
                public void onError(HttpRequest request, int errorCode) {
                }

                @Override
                public void onComplete(HttpRequest request, int responseCode) {
                    try {
                        if (responseCode == 200) {
                            String body = request.getBody();
                            parseListVersion(body);
                        }
                    } catch (Exception e) {
                    }
                    versionRequest = null;
                }
        
            });
        }
    }

    /**
     * Raw Comparator: compare casts both arguments, so the sorted list must hold only SkinItem
     * objects.
     */
    static class SkinComparator implements Comparator
    {
    	  
    	public int compare(Object o1, Object o2)
    	{
    	  
    		return compareSkins((SkinItem)o1, (SkinItem)o2);
    	}

    	/**
    	 * Installed and selected skins rank 20, new skins that are not installed rank 15, and all
    	 * others rank 0. An installed but unselected skin ranks 0 even when it is marked new.
    	 */
    	private static int priorityOf(SkinItem skin) {
    		if (skin.installed) {
    			if (skin.selected) {
    				return 20;
    			}
    		} else {
    			if (skin.isNew) {
    				return 15;
    			}
    		}
    		return 0;
    	}

		/**
		 * Orders by priority, higher first, then by score, higher first. Example: two priority-0
		 * skins with scores 3 and 7 give 7 - 3 = 4, so the score-7 skin comes first. A selected
		 * installed skin (20) precedes a new one (15) whatever their scores.
		 */
		public int compareSkins(SkinItem skin1, SkinItem skin2) {
			int p1 = priorityOf(skin1);
			int p2 = priorityOf(skin2);
			int diff;
			if (0 != (diff = p2 - p1)) {
				return diff;
			}
			diff = skin2.score - skin1.score;
			return diff;
		}
    }

    protected static HttpRequest applyRequest = null;
    
    /**
     * Reports an applied skin without using the reply; any pending apply request is cancelled
     * first. skinId is placed into the URL without encoding.
     */
    public static synchronized void applySkin(String skinId) {
        if (applyRequest != null) {
            applyRequest.cancel();
            applyRequest = null;
        }
        String url = "http://m.vendor.example/appmng/keyboard/skin_api.php" + "?op=apply&skinid=" + skinId + "&market=" + "google";
        applyRequest = new HttpRequest(url);
        applyRequest.setListener(new HttpRequest.HttpListener() {

            @Override
            public void onStart(HttpRequest request) {

            }

            @Override
            public void onError(HttpRequest request, int errorCode) {

            }

            @Override
            public void onComplete(HttpRequest request, int responseCode) {
                applyRequest = null;
            }

        });
    }
}
