/*
 * Finds out whether a newer release of this app exists, caches the answer and shows a system
 * notification that opens the app store. getInstance makes one shared instance, whose constructor
 * starts a short-link lookup and a first version check. checkUpdate collects listeners and starts
 * a VersionFetcher. Its reply goes through the static onLatestVersion, which stores the version,
 * notifies and clears the listeners, and shows the notification when the installed version is
 * older. Versions are compared as numeric codes from parseVersionCode, and getStoreUrl prefers the
 * short link once one is fetched.
 */
package com.ralnelia.gkbd.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.MarketLinks;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.util.Clock;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateChecker {
    
    public interface UpdateListener {
        public void onVersion(String latestVersion);
    }
    
    /**
     * Shared instance; it keeps the Context from the first getInstance call.
     */
    protected static UpdateChecker instance = null;
    protected Context context;
    protected String installedVersion;
    protected String latestVersion;
    /**
     * Set true whenever any version is recorded and reset at the start of each refresh;
     * getAvailableVersion depends on it.
     */
    protected boolean updateAvailable;
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * -1 means getInstalledVersionCode has not computed it yet.
     */
    protected int cachedVersionCode = -1;
    /**
     * Static, so a fetched short link outlives the instance; it stays null until a SUCCESS reply.
     */
    private static String shortUrl = null;
    private static String storeUrl = null;

    protected UpdateChecker(Context context) {
        cachedVersionCode = -1;
        this.context = context;
        this.listeners = new ArrayList<UpdateChecker.UpdateListener>();
        fetchShortUrl();
        checkUpdate(null, true);
    }
    
    /**
     * Later calls do not replace the stored Context. They only retry the short-link lookup, which
     * is skipped once a link exists or while one is pending.
     */
    public static UpdateChecker getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateChecker(context);
        } else {
            instance.fetchShortUrl();
        }
        return instance;
    }

    /**
     * Blocks a second lookup while one is in flight. It is cleared when the request completes in
     * any way, or when building the request throws.
     */
    private boolean shortUrlPending = false;
    /**
     * The package download link is URL-encoded into the shortener query. The reply must carry
     * app.result equal to SUCCESS in any case, plus app.url, which is URL-decoded before it is
     * stored.
     */
    public synchronized void fetchShortUrl() {
        if (shortUrl==null && shortUrlPending==false) {
            StringBuffer sb = new StringBuffer();
            String url = "http://m.vendor.example/appmng/download.php?os=android&pkg=" + context.getPackageName();
            try {
                sb.append("https://m.vendor.example/appmng/api.php");
                sb.append("?op=short");
                sb.append("&url=").append(URLEncoder.encode(url, "UTF-8"));
                url = sb.toString();
                HttpRequest request = new HttpRequest(url);
                shortUrlPending = true;
                request.setListener(new HttpRequest.HttpListener() {

                    @Override
                    public void onStart(HttpRequest request) {
                    }

                    @Override
                    public void onError(HttpRequest request,
                            int errorCode) {
                    }

                    @Override
                    public void onComplete(HttpRequest request, int responseCode) {
                        if (responseCode == 200) {
                            String ret = request.getBody();
                            try {
                                JSONObject root = new JSONObject(ret);
                                JSONObject appNode = root.getJSONObject("app");
                                String result = appNode.getString("result");
                                if (result.compareToIgnoreCase("SUCCESS") == 0) {
                                    shortUrl = URLDecoder.decode(appNode.getString("url"), "UTF-8");
                                }
                            } catch (Exception e) {
                            }
                        }
                        shortUrlPending = false;
                    }
                    
                });
            } catch (Exception e) {
                e.printStackTrace();
                shortUrlPending = false;
            }
        }
    }
    
    /**
     * True while a fetch started by checkUpdate has not been answered yet; notifyListeners clears
     * it.
     */
    protected boolean notified = false;
    /**
     * A refresh happens when no version is known, when needRefresh is true, or when four hours
     * have passed since checkedTime. Otherwise l is answered at once with the cached version.
     * While a fetch is outstanding, a null listener starts no second one, but a non-null listener
     * does, after being added to the list once. Each refresh uses a new VersionFetcher.
     */
    public synchronized void checkUpdate(UpdateListener l, boolean needRefresh) {
        boolean refresh = true;
        if(latestVersion!=null && latestVersion.length() >= 1) {
            refresh = needRefresh || ((Clock.now() - checkedTime) >= 1000 * 60 * 60 * 4);
        }
        
        if (refresh) {
            updateAvailable = false;
            if (l != null && !this.listeners.contains(l)) {
                this.listeners.add(l);
            }
            if (l == null && notified) {
                return;
            }
            notified = true;
            VersionFetcher fetcher = new VersionFetcher(this.context);
            fetcher.fetchVersion(context, new VersionFetcher.VersionListener() {

                @Override
                public void onVersion(String latest) {
                    onLatestVersion(context, latest);
                }
                
            });
        } else if (l != null) {
            l.onVersion(latestVersion);
        }
    }
    
    /**
     * Static, so VersionFetcher.checkLatest can report here too. A null or empty reply falls back
     * to the installed version, which then counts as up to date because both codes match.
     * Listeners are told before the notification check.
     */
    public static void onLatestVersion(Context context, String latest) {
        UpdateChecker checker = UpdateChecker.getInstance(context);
        if (latest==null || latest.length()<1) {
            latest = checker.getInstalledVersion();
        }
        
        if (latest!=null && latest.length()>0) {
            checker.latestVersion = latest;
            checker.updateAvailable = true;
            checker.checkedTime = Clock.now();
            checker.notifyListeners(latest);
            Log.e("Updater", "LATEST VER :" + latest);
            
            if (!checker.isUpToDate()) {
                // 업데이트 필요하면 노티 보이기
                if (context != null) {
                    checker.showNotification();
                }
            }
        }
    }
    
    /**
     * Only the first line of the update text is used: "A\nB" becomes "A", while a text starting
     * with a newline is kept whole because pos must exceed 0. Nothing is shown when MarketLinks
     * returns no store intent. From Android 8 the channel must exist before notify, and creating
     * it again with the same id is allowed.
     */
    private void showNotification() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        
        long when = System.currentTimeMillis();
        Resources res = context.getResources();
        String title = res.getString(R.string.app_name);
        String body = res.getString(R.string.dlg_update_body);
        int pos = body.indexOf('\n');
        if (pos > 0) {
            body = body.substring(0, pos);
        }
        Intent storeIntent = MarketLinks.createAppStoreIntent();
        if (storeIntent != null) {
            PendingIntent contentIntent = PendingIntent
                    .getActivity(context, 0, storeIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context).setContentIntent(contentIntent).setContentTitle(title)
                    .setContentText(body).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setSmallIcon(R.drawable.icon).setWhen(when).setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("update", title, NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId("update");
            }
            notification = builder.build();

            notification.number = 0;
            notificationManager.notify(19975, notification);

        }
    }
    
    /**
     * Listeners waiting for the next reply; each is called once and then removed.
     */
    ArrayList<UpdateListener> listeners;
    
    /**
     * A listener that throws is skipped so the remaining ones are still called; the list is
     * cleared afterwards.
     */
    protected synchronized void notifyListeners(String latest) {
        if (listeners == null) {
            listeners = new ArrayList<UpdateChecker.UpdateListener>();
        }
        
        notified = false;
        for (int i = 0, n = listeners.size(); i < n; i++) {
            try {
                listeners.get(i).onVersion(latest);
            } catch (Exception e) {
            }
        }
        listeners.clear();
    }
    
    protected long checkedTime;
    public String getAvailableVersion() {
        if (updateAvailable && latestVersion != null) {
            return latestVersion;
        }
        return null;
    }
    
    /**
     * True until a latest version is known. Text from "BETA" on is cut from the installed name, so
     * "1.2.0 BETA3" compares as "1.2.0". Example: installed 1.2.0 (1002000) against latest 1.10
     * (1010000) is not up to date.
     */
    public boolean isUpToDate() {
        if (latestVersion == null) {
            return true;
        }
        String installed = getInstalledVersion();
        int tagPos = installed.indexOf("BETA");
        if (tagPos >= 0) {
            installed = installed.substring(0, tagPos).trim();
        }
        
        int installedCode = parseVersionCode(installed);
        int latestCode = parseVersionCode(latestVersion);
        return installedCode >= latestCode;
    }
    
    public int getInstalledVersionCode() {
        if (cachedVersionCode < 0) {
            cachedVersionCode = parseVersionCode(getInstalledVersion());
        }
        return cachedVersionCode;
    }
    
    /**
     * Read once from the package manager and cached. If the package is not found it becomes
     * "unknown", which parseVersionCode turns into 0.
     */
    public String getInstalledVersion() {
        if (installedVersion == null) {
            PackageManager pm = this.context.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(this.context.getPackageName(), 0);
                installedVersion = pi.versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                installedVersion = "unknown";
            }
        }
        return installedVersion;
    }

    /**
     * Three parts of up to 999 each, a missing part counting as 0: 1.10 gives 1,010,000.
     */
    public static int parseVersionCode(String version) {
        if (version==null || version.length()<1)
            return 0;
        
        char[] arr = version.toCharArray();
        int i = 0, n=arr.length;
        for (i=0; i<n; i++) {
            if (arr[i]=='.') {
                arr[i] = ' ';
            }
        }
        
        String newVersion = new String(arr);
        String[] parts = newVersion.split(" ");
        
        i=0;
        n=parts.length;
        int code = 0;
        for (i=0; i<3; i++) {
            code *= 1000;
            try {
                code += (i < n) ? Integer.parseInt(parts[i]) : 0;
            } catch (Exception e) {
            }
        }
        return code;
    }

    /**
     * @return installed-latest
     */
    public static int compareVersions(String installed, String latest)
    {
        // A negative result means the installed version is older; for example "1.2" against "1.3"
        // gives 1002000 - 1003000 = -1000.
        int installedCode = UpdateChecker.parseVersionCode(installed);
        int latestCode = UpdateChecker.parseVersionCode(latest);
        return installedCode - latestCode;
    }

    /**
     * Prefers the fetched short link. Otherwise it builds a Google Play details link for this
     * package with the system language and caches it statically on first use, so a later language
     * change does not alter it.
     */
    public String getStoreUrl() {
        if (shortUrl != null && shortUrl.length() >= 1) {
            return shortUrl;
        }
        if(storeUrl == null) {

            StringBuffer sb = new StringBuffer();
            sb.append("https://play.google.com/store/apps/details");
            sb.append("?id=").append(context.getPackageName());
            sb.append("&hl=").append(LanguageRegistry.getSystemLanguage());
            storeUrl = sb.toString();
        }
        return storeUrl;

    }
}
