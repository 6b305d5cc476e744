/*
 * Keeps the keyboard's settings as string key/value pairs in a SQLite table named settings,
 * mirrored by an in-memory Hashtable. Reads come only from that cache, and each changed write
 * updates the cache and then issues an UPDATE or INSERT. One shared instance is built lazily; its
 * constructor loads stored rows, adds defaults for keys not yet stored, writes the whole cache
 * back, runs a one-time migration of an older preference, and makes sure an install timestamp
 * exists. That timestamp lives in a hidden file on external storage when it is mounted, otherwise
 * under install_date_cjk, and a background network fetch may replace it.
 */
package com.ralnelia.gkbd.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnelia.gkbd.database.BaseDatabase;
import com.ralnelia.gkbd.database.KeyboardDatabase;
import com.ralnelia.gkbd.dictionary.LanguageRegistry;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.settings.defaults.PreferenceEntry;
import com.ralnelia.gkbd.settings.defaults.PreferenceEntryList;
import com.ralnelia.gkbd.skin.SkinDefaults;
import com.ralnelia.gkbd.update.UpdateChecker;
import com.ralnelia.gkbd.util.FileUtil;
import com.ralnelia.gkbd.util.SqlBuilder;
import com.ralnelia.gkbd.util.Clock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Implements the preference-store interface so preference screens read and write through the same
 * cache and table as the typed getters below.
 */
public class SettingsStore extends BaseDatabase implements
        TSPreferenceActivity.PreferenceStore {

    /**
     * Static copy of the numpad key string, filled by the first getNumpadKeys call and replaced by
     * setNumpadKeys, so later reads skip the cache lookup.
     */
    private static String cachedNumpadKeys = null;

    /**
     * skey is not declared unique, so persistValue counts matching rows itself before choosing
     * between UPDATE and INSERT.
     */
    private static final String[] SCHEMA = new String[]{"CREATE TABLE IF NOT EXISTS settings(" + " skey TEXT" + ", sval text not null"
            + ");"};

    /**
     * -1 means not yet read; getOldVersion loads it once and updateOldVersion overwrites it.
     */
    private static int oldVersion = -1;
    /**
     * Keys for notice flags, stored as "true"/"false" strings like every boolean here.
     */
    public static String noticeReadyKey = "NOTICE_WAS_READY";
    public static String noticeShownKey = "NOTICE_WAS_SHOWN";
    /**
     * Index 0 is the portrait image and index 1 the landscape one, chosen by getImagePath.
     */
    static final String[] backgroundImages = {"bg_for_port.png",
            "bg_for_land.png"};

    /**
     * 1000 * 60 * 60 * 2 = 7,200,000 ms, two hours.
     */
    public final long adIntervalMs = 1000 * 60 * 60 * 2;

    /**
     * The first call builds the instance with the context it receives; later calls return that
     * instance and ignore their argument.
     */
    public static SettingsStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new SettingsStore(ctx, tableName(ctx, "settings"), SCHEMA);
        }
        return instance;
    }

    private static SettingsStore instance = null;

    /**
     * Reused by persistValue, which clears it before building each statement.
     */
    private SqlBuilder sqlBuilder = new SqlBuilder();
    /**
     * Holds every setting as text; all getters read from here and never query the table.
     */
    private Hashtable<String, String> cache = new Hashtable<String, String>();

    /**
     * Order matters: loadCache must run before loadDefaults so stored values win over defaults,
     * and applyCachedSettings then writes those defaults into the table. If open fails, the cache
     * stays empty and every getter returns its fallback.
     */
    private SettingsStore(Context ctx, String tableName, String[] schema) {
        super(ctx, tableName, schema);
        if (open() == false) {
            Log.e("SETTINGS", "Can't Open DB");
        } else {
            loadCache();
            loadDefaults();
            applyCachedSettings();

            migrateOldSettings();
            checkTimeZone(false);
        }
    }

    /**
     * With isForce the time is always fetched; otherwise a fetch happens only when the
     * install-date file is absent. The check uses the external file path even when storage is not
     * mounted.
     */
    private void checkTimeZone(boolean isForce) {
        boolean isFileExist = FileUtil.exists(context,
                getStorageFilePath());

        if (isForce) {
            fetchTimeZone();
        } else {
            if (isFileExist)
                return;
            else
                fetchTimeZone();

        }
    }

    /**
     * Without mounted storage it stores getInstallDate's time under the preference key. Otherwise
     * it starts a background task whose parsed result is written to the file later, on the main
     * thread.
     */
    private void fetchTimeZone() {
        if (!isExternalStorageMounted()) {
            writeInstallDate(getInstallDate().getTime());

        } else {
            new TimeFetchTask()
                    .execute("http://api.timezonedb.com/v2/get-time-zone?key=YOUR_API_KEY&format=xml&by=zone&zone=Asia/Seoul");

        }
    }

    /**
     * Returns the stored install time as decimal text, or null. When the file is missing or
     * unreadable, it falls back to the package install time, which is also written back to the
     * file.
     */
    private String readInstallDateFromFile() {

        if (!isExternalStorageMounted()) {
            return getString("install_date_cjk", null);

        } else {

            String result = null;
            String NL = "\n";

            try {
                StringBuffer fileData = new StringBuffer();
                File file = new File(getStorageFilePath());
                BufferedReader reader = new BufferedReader(new FileReader(file));

                String line = null;
                line = reader.readLine();
                while (line != null) {
                    fileData.append(line + NL);
                    line = reader.readLine();
                }

                result = fileData.toString();

                // Removes the line terminator that writeInstallDate's println adds, so callers can
                // pass the text straight to Long.parseLong.
                result = result.trim();

                reader.close();

            } catch (FileNotFoundException e) {
                return readInstallDateFromPackage();

            } catch (Exception e) {
                e.printStackTrace();
                return readInstallDateFromPackage();
            }

            return result;
        }
    }

    /**
     * Uses the package's firstInstallTime in ms, stores it through writeInstallDate and returns it
     * as text. If the package lookup fails, the current time is stored but null is returned.
     */
    private String readInstallDateFromPackage() {
        String result = null;
        try {
            PackageInfo pi;

            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            writeInstallDate(pi.firstInstallTime);

            return String.valueOf(pi.firstInstallTime);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            long currTime = (new Date()).getTime();
            writeInstallDate(currTime);
        }

        return result;
    }

    /**
     * Only a successful parse (isError 0) writes the time; on error the stored value stays as it
     * was.
     */
    private void onTimeZoneResult(int isError, long ts) {
        if (isError == 0) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date1 = sdf1.format(new Date(ts));
            writeInstallDate(ts);
        }
    }

    /**
     * Unmounted storage keeps the value in the settings table. Mounted storage overwrites the file
     * (append false) with a single line. Write failures are printed and otherwise ignored.
     */
    private void writeInstallDate(long ts) {
        if (!isExternalStorageMounted()) {
            putString("install_date_cjk", String.valueOf(ts));

        } else {

            String writeStr = String.valueOf(ts);

            try {
                FileUtil.prepareFile(context,
                        getStorageFilePath(), true);

                File dir = new File(getStorageFilePath());

                FileWriter fw = new FileWriter(dir, false);
                PrintWriter pw = new PrintWriter(fw);
                pw.println(writeStr);
                pw.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground fetches the response body on a worker thread. onPostExecute parses it on the
     * main thread and hands the result to the outer instance.
     */
    private class TimeFetchTask extends
            AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            return fetchUrl(urls);
        }

        @Override
        protected void onPostExecute(String result) {
            parseTimeResponse(result);
        }

        /**
         * Only the first URL is used. On any exception the message text is returned, which has no
         * timestamp tags and so parses as an error.
         */
        protected String fetchUrl(String... urls) {
            String cjkTimeUrl = urls[0];

            String result = null;
            try {
                URL url = new URL(cjkTimeUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream());

                result = readStream(in);
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return e.getMessage();
            }
            return result;
        }

        /**
         * Result of the latest parse in ms, reset to 0 at the start of each parse.
         */
        long ts;

        /**
         * Both timestamp tags must be present. The value is (timestamp − gmtOffset) seconds ×
         * 1000; for example, 1,700,000,000 and 32,400 give 1,699,967,600,000 ms. A non-numeric
         * field marks the result as an error.
         */
        protected void parseTimeResponse(String str) {

            boolean isParsingError = false;
            ts = 0;

            if (str == null || str.length() == 0
                    || str.indexOf("<timestamp>") == -1
                    || str.indexOf("</timestamp>") == -1) {
                System.out.println("Error $$$$$$$$$");
                isParsingError = true;
            } else {
                String tsSubStr = str.substring(
                        str.indexOf("<timestamp>") + "<timestamp>".length(),
                        str.indexOf("</timestamp>"));

                String offset = str.substring(
                        str.indexOf("<gmtOffset>") + "<gmtOffset>".length(),
                        str.indexOf("</gmtOffset>"));
                System.out.println(tsSubStr);

                try {
                    ts = (long) (Long.parseLong(tsSubStr) * 1000) - (long) (Long.parseLong(offset) * 1000);
                } catch (NumberFormatException nfe) {
                    isParsingError = true;
                }
            }

            int isError = -1;

            if (isParsingError) {
                isError = 1;
            } else {
                isError = 0;
            }

            onTimeZoneResult(isError, ts);
        }
    }

    /**
     * Returns false when no check time is stored. Otherwise it compares against 180,000 ms; for
     * example, a stamp of 1,000,000 with now at 1,100,000 gives 100,000, which is true.
     */
    public boolean isCheckTimeRecent() {
        long now = Clock.now();
        String str = getCheckTime();
        if (str == null)
            return false;

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = sdf1.format(new Date(Long.parseLong(str)));
        String date2 = sdf1.format(new Date(now));

        // less than three minutes since the last check
        return now - Long.parseLong(str) < 1000 * 60 * 3;
    }

    /**
     * Stamps the moment that isCheckTimeRecent measures from.
     */
    public void saveCheckTime() {
        putString("check_time", String.valueOf(Clock.now()));
    }

    /**
     * True when no stamp is stored or when more than MS_PER_FULLAD_TIME (7,200,000 ms) has passed.
     * The comparison is strict, so exactly 7,200,000 ms returns false.
     */
    public boolean getIsAbleFullAdTime() {
        long now = Clock.now();
        String str = getFullAdCheckTime();
        if (str == null)
            return true;

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = sdf1.format(new Date(Long.parseLong(str)));
        String date2 = sdf1.format(new Date(now));

        long afterAdTime = now - Long.parseLong(str);

        Log.d("TSK", "getIsAbleFullAdTime() afterAdTime: " + str + " | " + date1);
        Log.d("TSK", "getIsAbleFullAdTime() now: " + String.valueOf(now) + " | " + date2);

        if (afterAdTime > MS_PER_FULLAD_TIME) {
            Log.d("TSK", "true!!!" + String.valueOf(afterAdTime) + ">MS_PER_FULLAD_TIME ");
            return true;
        }
        Log.d("TSK", "false!!!" + String.valueOf(afterAdTime) + "< MS_PER_FULLAD_TIME ");
        return false;
    }

    /**
     * Restarts the two-hour window checked by getIsAbleFullAdTime.
     */
    public void saveFullAdCheckTime() {
        putString("fullad_check_time", String.valueOf(Clock.now()));
    }

    private String getFullAdCheckTime() {
        return getString("fullad_check_time", null);
    }

    public void setInitFullAdUsed(boolean val) {
        putBoolean("init_fullad_used_setting", val);
    }

    /**
     * Same key as setInitFullAdUsed(true).
     */
    public void markInitFullAdUsed() {
        putBoolean("init_fullad_used_setting", true);
    }

    public boolean isInitFullAdUsed() {
        return getBoolean("init_fullad_used_setting", false);
    }

    private String getCheckTime() {
        return getString("check_time", null);
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks and closes it in finally, even when reading
     * fails. A null stream yields "".
     */
    public String readStream(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns false when there is no active network; otherwise reports whether it is connected.
     */
    public static boolean isNetworkConnected(Context c) {
        ConnectivityManager manager = (ConnectivityManager) c
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() == null)
            return false;
        else
            return manager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only media is treated as unmounted, because the
     * install-date file must be writable.
     */
    boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();

        boolean isFileExist = FileUtil.exists(context,
                getStorageFilePath());

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            return false;
        } else {
            return false;
        }
    }

    /**
     * Builds <public Pictures dir>/.tsappimg/.kdb/.external_conf_cjk. The path is static and does
     * not depend on any context.
     */
    public static String getStorageFilePath() {
        String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();

        StringBuffer buf = new StringBuffer().append(filePath)
                .append(File.separator).append(".tsappimg")
                .append("/.kdb/.external_conf_cjk");

        return buf.toString();
    }

    /**
     * Non-positive values are ignored, so the stored value is only ever replaced by a positive
     * one.
     */
    public void setOnlineSkinVersionShown(long lastShown) {

        if (lastShown <= 0)
            return;

        putString("ONLINE_SKIN_VER_SHOWN", String.valueOf(lastShown));

    }

    /**
     * Returns 0 when the key is missing or its text is not a number.
     */
    public long getOnlineSkinVersionShown() {
        String versionString = getString("ONLINE_SKIN_VER_SHOWN", "0");
        if (versionString == null)
            return 0;
        try {
            return Long.parseLong(versionString);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Calls persistValue directly because putValue would skip every entry: the cache already holds
     * those exact values. This is how defaults added by loadDefaults reach the table.
     */
    private void applyCachedSettings() {
        if (!isOpen() || cache == null)
            return;
        for (Map.Entry<String, String> entry : cache.entrySet()) {
            persistValue(entry.getKey(), entry.getValue());
        }
    }

    public String getNumpadKeys() {
        if (cachedNumpadKeys == null)
            cachedNumpadKeys = getString("numpadkeystring", "1234567890");
        return cachedNumpadKeys;
    }

    /**
     * Pads to ten characters by appending (position % 10) and cuts longer input. For example,
     * "abc" becomes "abc3456789", and "12345678901" becomes "1234567890". Whitespace-only input
     * trims to "" and becomes "0123456789".
     */
    public void setNumpadKeys(String vals) {
        if (vals == null || vals.length() < 1)
            vals = "1234567890";
        vals = vals.trim();
        int i = vals.length();
        while (i < 10) {
            vals = vals + (i++ % 10);
        }
        if (i > 10)
            vals = vals.substring(0, 10);

        putString("numpadkeystring", vals);
        cachedNumpadKeys = vals;
    }

    /**
     * A missing key makes parseInt(null) throw, and non-numeric text throws too; both cases return
     * defval.
     */
    @Override
    public int getInt(String key, int defval) {
        int result;
        String val = null;
        try {
            val = getValue(key, null);
            result = Integer.parseInt(val);
        } catch (Exception e) {
            result = defval;
        }
        return result;
    }

    @Override
    public void putInt(String key, int value) {
        putValue(key, String.valueOf(value));
    }

    /**
     * A missing key returns defval; any stored text other than "true" reads as false.
     */
    @Override
    public boolean getBoolean(String key, boolean defval) {
        String s = getValue(key, (defval) ? "true" : "false");
        if (s == null)
            return defval;
        return (s.equals("true"));
    }

    @Override
    public void putBoolean(String key, boolean value) {
        putValue(key, (value) ? "true" : "false");
    }

    @Override
    public String getString(String key, String defval) {
        return getValue(key, defval);
    }

    /**
     * Read once and then served from the static field; a missing key gives 0.
     */
    public int getOldVersion() {
        if (oldVersion < 0) {
            String versionString = getString("OLD_VERSION", null);
            if (versionString == null)
                oldVersion = 0;
            else
                oldVersion = Integer.valueOf(versionString).intValue();
        }

        return oldVersion;
    }

    /**
     * Stores the installed version code and updates the static copy; nothing happens when no
     * update checker is available.
     */
    public void updateOldVersion() {
        UpdateChecker checker = UpdateChecker.getInstance(context);
        if (checker == null)
            return;
        int versionCode = checker.getInstalledVersionCode();
        putString("OLD_VERSION", String.valueOf(versionCode));
        oldVersion = versionCode;
    }

    @Override
    public void putString(String key, String value) {
        putValue(key, value);
    }

    /**
     * Hashtable.get throws on a null key; that exception is caught here, so the call returns
     * defval.
     */
    private String getValue(String key, String defval) {
        try {
            String v = cache.get(key);
            return (v == null) ? defval : v;
        } catch (Exception e) {
        }
        return defval;
    }

    /**
     * A null value is stored as "". An unchanged value returns early and writes nothing to the
     * table.
     */
    private void putValue(String key, String value) {
        if (value == null)
            value = "";
        String oldVal = cache.get(key);
        // No change...
        if (oldVal != null && oldVal.equals(value))
            return;

        if (cache.containsKey(key))
            cache.remove(key);
        cache.put(key, value);
        persistValue(key, value);
    }

    /**
     * Returns false without touching the cache when the database is closed; otherwise it returns
     * the result of execSql.
     */
    private boolean persistValue(String key, String value) {

        if (!isOpen()) {
            return false;
        }

        if (value == null)
            value = "";

        sqlBuilder.clear();

        // The same condition serves both the existence count and the UPDATE's WHERE clause.
        String where = "skey ='" + escapeSql(key) + "'";

        if (count("settings", where) > 0) {
            sqlBuilder.append("UPDATE ");
            sqlBuilder.append("settings");
            sqlBuilder.append(" set sval =");
            sqlBuilder.append("'" + escapeSql(value) + "'");
            sqlBuilder.append(" WHERE ");
            sqlBuilder.append(where);
            sqlBuilder.append(";");
        } else {
            sqlBuilder.append("INSERT INTO ");
            sqlBuilder.append("settings");
            sqlBuilder.append(" (skey,sval) VALUES (");
            sqlBuilder.append("'" + escapeSql(key) + "'");
            sqlBuilder.append(",'" + escapeSql(value) + "'");
            sqlBuilder.append(");");
        }
        return execSql(sqlBuilder.toString());
    }

    /**
     * The do-while reads the current row before advancing, so it expects query to return a cursor
     * already positioned on a row. Errors on a single row are skipped.
     */
    private void loadCache() {
        String cols[] = new String[]{"skey", "sval"};
        Cursor cursor = query("settings", cols, null, null);
        if (cursor == null)
            return;
        do {
            try {
                String skey = cursor.getString(0);
                String sval = cursor.getString(1);
                cache.put(skey, sval);
            } catch (Exception e) {
            }
        } while (cursor.moveToNext());
        cursor.close();
    }

    /**
     * Walks the entry list until get returns null. Only bool, int and string entries are used, and
     * a key already in the cache keeps its stored value.
     */
    private void loadDefaults() {

        PreferenceEntryList list = PreferenceEntryList.getInstance(context);
        PreferenceEntry e;
        int i = 0;
        while ((e = list.get(i++)) != null) {
            try {
                if (e.type.equals("bool") || e.type.equals("int")
                        || e.type.equals("string")) {
                    if (!cache.containsKey(e.key)) {
                        cache.put(e.key, e.defaultValue);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Paired with markNoticeShown; false until that method has run.
     */
    public boolean isNoticeShown() {
        return (getBoolean(noticeShownKey, false));
    }

    public void markNoticeShown() {
        putBoolean(noticeShownKey, true);
    }

    public void setLangSetManually() {
        putBoolean("langsetmanuly", true);
    }

    public boolean isLangSetManually() {
        return (getBoolean("langsetmanuly", false));
    }

    /**
     * Falls back to the skin defaults only when no currentskin value is cached.
     */
    public String getCurrentSkin() {
        return getValue("currentskin", SkinDefaults.getDefaultSkin());
    }

    public void setCurrentSkin(String pref) {
        putValue("currentskin", pref);
    }

    public String getMainLang() {
        return getValue("mainlang", LanguageRegistry.getDefaultLanguage());
    }

    public String getMainLangExceptEng() {
        return getValue("mainlangexcepteng", LanguageRegistry.getDefaultLanguage());
    }

    /**
     * Also records the language as the non-English main language when setMainLangExceptEng accepts
     * it.
     */
    public void setMainLang(String pref) {
        putValue("mainlang", pref);
        setMainLangExceptEng(pref);
    }

    /**
     * Ignores null, values shorter than two characters, and exactly "en". For example, "ko" is
     * stored, "en" keeps the previous value, and "en_US" is stored.
     */
    public void setMainLangExceptEng(String pref) {
        if (pref != null && pref.length() >= 2 && !pref.equals("en")) {
            putValue("mainlangexcepteng", pref);
        }
    }

    public int getLastToolbar(int defval) {
        return getInt("lasttoolbar", defval);
    }

    public void setLastToolbar(int val) {
        putInt("lasttoolbar", val);
    }

    /**
     * Whenever a mode other than one_hand_none is set, it is also remembered as the last one-hand
     * mode.
     */
    public void setOneHandMode(String pref) {
        putValue("use_one_hand_mode", pref);
        if (!pref.equals("one_hand_none"))
            putValue("last_one_hand_mode", pref);
    }

    /**
     * Also records a mode other than one_hand_none as the last mode. putValue skips unchanged
     * values, so repeated calls write nothing.
     */
    public String getOneHandMode() {
        String result = getValue("use_one_hand_mode", "one_hand_none");
        if (!result.equals("one_hand_none"))
            putValue("last_one_hand_mode", result);
        return result;
    }

    public boolean isOneHandUsed() {
        return !(getOneHandMode().equals("one_hand_none"));
    }

    /**
     * When the preference entry list defines a key, loadDefaults has already cached its default,
     * so the literal fallbacks in these getters apply only to keys the list lacks.
     */
    public boolean useAidic() {

        return getBoolean("use_aidic", true);
    }

    public boolean useAutocap() {

        return getBoolean("use_autocap", false);
    }

    public boolean useAutopunc() {

        return getBoolean("use_autopunc", false);
    }

    public boolean useAutocomplete() {

        return getBoolean("use_autocomplete", true);
    }

    /**
     * Returns 4 when the value is missing or not an integer.
     */
    public int getKbdSize() {

        return getInt("kbd_size", 4);
    }

    public boolean isCustomSkin() {

        return getBoolean("usecustomskin", false);
    }

    public int getKeyTransparency() {

        return getInt("key_transparency", 0);
    }

    public boolean useFullscreen() {

        return getBoolean("use_fullscreen", true);
    }

    public boolean useKeyBubble() {

        return getBoolean("use_key_bubble", true);
    }


    public boolean needLangGuide() {

        return getBoolean("need_lang_guide", true);
    }

    public void setNeedLangGuide(boolean val) {
        putBoolean("need_lang_guide", val);
    }


    public boolean useEngKey() {

        return getBoolean("use_engkey", false);
    }

    public boolean useEmojiKey() {

        return getBoolean("use_emojikey", false);
    }

    public boolean useTrace() {
        return getBoolean("use_trace", true);
    }

    public boolean useDic() {
        return getBoolean("use_dic", true);
    }

    public int getTraceDuration() {
        return getInt("trace_duration", 10);
    }

    /**
     * May return null when nothing is stored.
     */
    public String getTraceEffect() {
        return getString("trace_effect", null);
    }

    public boolean useKeySound() {
        return getBoolean("use_keysound", true);
    }

    public String getKeyTone() {
        return getString("key_tone", "keytone_default");
    }

    public int getKeyToneVolume() {
        return getInt("key_tone_vol", 5);
    }

    public boolean useKeyToSound() {

        return getBoolean("use_key_to_sound", false);
    }

    public boolean useKeyVib() {

        return getBoolean("use_key_vib", true);
    }

    public int getKeyVibDuration() {

        return getInt("key_vib_duration", 5);
    }

    /**
     * Builds <storage root>/<package name>/bg_for_port.png, or bg_for_land.png when isLandscape is
     * true.
     */
    public static String getImagePath(Context c, boolean isLandscape) {
        StringBuffer path = new StringBuffer();

        path.append(FileUtil.getStorageRoot(c)).append(File.separator)
                .append(c.getPackageName()).append(File.separator)
                .append((isLandscape) ? backgroundImages[1]
                        : backgroundImages[0]);
        return path.toString();
    }

    /**
     * Returns null when the file is missing or any error occurs, and BitmapFactory also returns
     * null for data it cannot decode. The stream is closed in finally either way.
     */
    public static Bitmap loadBackground(Context c, boolean isLandscape) {
        String fName = getImagePath(c, isLandscape);
        FileInputStream f = null;
        try {
            f = new FileInputStream(fName);
            return BitmapFactory.decodeStream(f);
        } catch (Exception e) {
            return null;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * On the first call this stores whole days since the epoch and returns midnight UTC of that
     * day. Example: 1,700,000,000,000 ms / 86,400,000 = 19675, which gives 1,699,920,000,000 ms.
     * Later calls return the package's install time, which is in ms.
     */
    public Date getInstallDate() {

        long curTime = 0;

        // Once any value is stored under this key, including the ms value written by
        // writeInstallDate, the package path is taken.
        if (getString("install_date_cjk", null) == null) {
            curTime = Clock.now();
            curTime /= (long) (24 * 60 * 60 * 1000);
            putString("install_date_cjk",
                    String.valueOf(curTime));

            Date retTime = new Date(
                    (long) ((long) curTime * (long) (24 * 60 * 60 * 1000)));
            return retTime;

        } else {
            // readInstallDateFromPackage also rewrites the stored install date with the package
            // time.
            curTime = Long.parseLong(readInstallDateFromPackage());
            Date retTime = new Date(curTime);
            return retTime;
        }
    }

    /**
     * Two hours is 7,200,000 ms, five minutes is 300,000 ms, and one day is 86,400,000 ms.
     */
    private static final long MS_PER_FULLAD_TIME = 1000 * 60 * 60 * 2;
    private static final long MS_PER_5MIN = 1000 * 60 * 5;
    private static final long MS_PER_1DAY = 1000 * 60 * 60 * 24;

    /**
     * True only when the elapsed time lies strictly between 5 minutes and 1 day; for example,
     * 400,000 ms is true and 300,000 ms is false. When no date is found, it forces a fetch and
     * returns false.
     */
    public boolean isRecentInstall() {
        long now = Clock.now();
        String str = readInstallDateFromFile();
        if (str == null) {
            checkTimeZone(true);
            return false;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = sdf1.format(new Date(Long.parseLong(str)));

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date2 = sdf2.format(new Date(now));

        long afterAdTime = now
                - (long) Long.parseLong(str);

        if (afterAdTime > MS_PER_5MIN && afterAdTime < MS_PER_1DAY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 앱을 설치하고 오늘까지 며칠지났는지 계산하는 메서드
     */
    public int getDaysSinceInstall() {
        // Whole days are truncated; for example, 200,000,000 ms / 86,400,000 gives 2. When no date
        // is found, it forces a fetch and returns 0.
        long now = Clock.now();

        String str = readInstallDateFromFile();
        if (str == null) {
            checkTimeZone(true);
            return 0;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date1 = sdf1.format(new Date(Long.parseLong(str)));

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date2 = sdf2.format(new Date(now));

        long afterAdTime = now - (long) Long.parseLong(str);

        return (int) (afterAdTime/MS_PER_1DAY);
    }

    public boolean isOldSettingApplied() {

        return (getBoolean("oldVerSettingApplyed", false));
    }

    /**
     * Skipped once oldVerSettingApplyed is true, which the first run sets. Old select_hangul_mode
     * values "-3" to "-6" map to Korean keyboard ids; any other value changes nothing.
     */
    private void migrateOldSettings() {
        if (isOldSettingApplied())
            return;

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        String hangulMode = prefs.getString("select_hangul_mode", null);
        String keyboard = null;

        if (hangulMode != null) {
            if (Integer.toString(-3).equals(hangulMode)) {
                keyboard = "kbd_ko_qwerty";
            } else if (Integer.toString(-4).equals(hangulMode)) {
                keyboard = "kbd_ko_danmoeum";
            } else if (Integer.toString(-5).equals(hangulMode)) {
                keyboard = "kbd_ko_chunjiin";
            } else if (Integer.toString(-6).equals(hangulMode)) {
                keyboard = "kbd_ko_naragul";
            }

        }

        // Only the "ko" language's keyboard is changed, and the keyboard database is closed right
        // afterwards.
        if (keyboard != null) {
            KeyboardDatabase db = KeyboardDatabase.getDatabase(context);
            if (db != null) {
                db.updateLanguageKeyboard("ko", keyboard);
                db.close();
            }

        }
        // Set whatever the outcome, including when no mode matched or the database was null, so
        // the migration is not attempted again.
        putBoolean("oldVerSettingApplyed", true);
    }
}
