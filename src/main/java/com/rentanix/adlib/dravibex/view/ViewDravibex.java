/*
 * Hosts Tri-D engine content inside this layout and turns engine events into listener callbacks.
 * start validates three path parameters, builds a container, creates two main-looper handlers, and
 * then has prepareLoader build a TriDLoader with them; the ringer mode sets the initial sound
 * state. A commandHandler message with what 0 runs loadContents, which creates the contents view
 * and menu, attaches them on the main thread and opens the content. The view's notify callback
 * later sends message 100 on "ready" to start playback. The host forwards onPause, onResume and
 * onDestroy, and menu buttons come back through onMenuAction.
 */
package com.rentanix.adlib.dravibex.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.EngineManager;
import com.rentanix.adlib.dravibex.util.DravibexLog;
import com.rentanix.adlib.dravibex.util.StringHelper;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

// SDK 에서 사용하는 컨트롤러
public class ViewDravibex extends LinearLayout implements ViewDravibexMenuListener {
    /**
     * Static, so it is shared by every instance. The latest loadContents call in any instance sets
     * it, and the value is then passed to the new contents view.
     */
    static boolean isLocalEngine;

    Context context;
    RelativeLayout.LayoutParams layoutParams;
    RelativeLayout container;

    /**
     * Volatile because the Timer thread started in loadContents reads it while start or onDestroy
     * may replace it. While it is null, events are only logged.
     */
    volatile ViewOnDravibexListener listener;
    ViewDravibexMenu menu;
    ViewTriDContentsView contentsView;
    Handler commandHandler;
    Handler stateHandler;

    TriDLoader loader;
    /**
     * Filled by start from params. loadContents may replace enginePath with the loader's path or
     * with the internal fallback.
     */
    String engineVersion = "";
    String enginePath = "";
    String contentsPath = "";

    /**
     * updateSoundIcon picks the menu icon from both flags, checking vibrate first. The engine
     * itself only ever receives soundOff as "on" or "off".
     */
    private boolean vibrateMode = false; // 진동모드
    private boolean soundOff = false; // 무음모드


    /**
     * Set true by the engine's play "tap" or "ready" event. The 4000 ms timer in loadContents
     * reports code "7" if it is still false when the timer fires.
     */
    volatile boolean started = false;
    /**
     * contentType and contentId are fed to setContentType whenever playback starts or replays. Any
     * type other than ICON or BANNER is sent as FULL.
     */
    public String contentType = "FULL";
    public String contentId = "";

    // KEY
    public static final String KEY_ENGINE_VERSION = "ENGINE_VERSION";
    public static final String KEY_ENGINE_PATH = "ENGINE_PATH";
    public static final String KEY_CONTENTS_PATH = "CONTENTS_PATH";
    /**
     * Sent back to the engine as the getData value when content asks with play/getDataPath.
     */
    String dataPath = "";

    /**
     * When true, showMenu leaves the close button image unset.
     */
    public boolean closeHidden = false;

    // EVENT CODE
    public static final int TYPE_SETTING = 100;
    /**
     * These are event types for the first onTrigger argument. TYPE_SETTING carries a status
     * string: "1" setup began, "2" ready, "3" play requested, "4" end, "5" replay, "6" engine
     * folder missing, "7" failure or timeout, "8" destroy, "9" loader state 2, "10"/"11" expend
     * start/complete. Gyro and mic events use a bare 500.
     */
    public static final int TYPE_CLOSE = 300; // close 버튼 클릭시
    public static final int TYPE_FOCUS = 200; // 컨텐츠의 액션 클릭시

    /**
     * Logs each event and then forwards it to whichever listener is current at call time, so it
     * follows later start or onDestroy changes.
     */
    protected ViewOnDravibexListener triggerListener = new ViewOnDravibexListener() {
        @Override
        public final void onTrigger(int result, String message) {
            DravibexLog.logDebug("result : " + String.valueOf(result));
            DravibexLog.logDebug("message : " + message);
            if (listener != null) {
                listener.onTrigger(result, message);
            }
        }
    };

    public ViewDravibex(Context context) {
        super(context);
        this.context = context;
    }

    public ViewDravibex(Context context, AttributeSet attrs) {
        super(context, attrs);
        DravibexLog.logTrace("{");
        this.context = context;
        DravibexLog.logTrace("}");
    }

    public void onPause() {
        DravibexLog.logTrace("{");
        if (null != contentsView) {
            contentsView.onPause();
        }
        DravibexLog.logTrace("}");
    }

    public void onResume() {
        DravibexLog.logTrace("{");
        if (contentsView != null) {
            contentsView.onResume();

            updateSoundIcon(); // 현재 모드에 맞는 소리 아이콘 설정
            // Taking focus back after resume lets the contents view receive input again.
            // requestRender then asks it to draw.
            if (!contentsView.isFocused()) {
                contentsView.requestFocus();
            }


            contentsView.requestRender();
        }
        DravibexLog.logTrace("}");
    }

    public void onDestroy() {
        DravibexLog.logTrace("{");
        // Setting code "8" is sent only when both the contents view and a listener exist; the
        // contents view is released either way. Clearing the listener afterwards silences later
        // timer and handler callbacks.
        if (null != contentsView) {
            if (listener != null) {
                listener.onTrigger(ViewDravibex.TYPE_SETTING, "8");
            }
            contentsView.release();
        }

        listener = null;
        DravibexLog.logTrace("}");
    }

    /**
     * Sets the ICON type and id before start, so the play step run by message 100 sends an ICON
     * screen layout. start itself never resets contentType, so a later plain start keeps these
     * values.
     */
    public final String startIcon(final Context context, final ViewOnDravibexListener listener, final Map<String, String> params, final String contentId) {
        contentType = "ICON";
        this.contentId = contentId;
        return start(context, listener, params);
    }

    /**
     * Returns "0" on success, "1" when any of the three params is missing or empty, "2" when setup
     * throws, and "4" when prepareLoader fails. No content is loaded here; that waits for a
     * commandHandler message 0.
     */
    public final String start(final Context context, final ViewOnDravibexListener listener, final Map<String, String> params) {
        DravibexLog.logTrace("{");
        String result = "0";

        // 파라미터 체크 (KEY_ENGINE_VERSION, KEY_ENGINE_PATH, KEY_CONTENTS_PATH)
        engineVersion = StringHelper.getInstance().defaultIfEmpty(params.get(KEY_ENGINE_VERSION), "");
        // params must not be null. These lookups run outside the try block, so a null map throws
        // NullPointerException to the caller instead of returning "2".
        enginePath = StringHelper.getInstance().defaultIfEmpty(params.get(KEY_ENGINE_PATH), "");
        contentsPath = StringHelper.getInstance().defaultIfEmpty(params.get(KEY_CONTENTS_PATH), "");
        // KEY_ENGINE_VERSION
        if (engineVersion.equals("")) {
            result = "1";
            DravibexLog.logError("path does not exist");
        } else {
            // KEY_ENGINE_PATH
            if (enginePath.equals("")) {
                result = "1";
                DravibexLog.logError("path does not exist");
            } else {
                // KEY_CONTENTS_PATH
                if (contentsPath.equals("")) {
                    result = "1";
                    DravibexLog.logError("path does not exist");
                } else {
                    try {
                        // The listener is stored before any view work, so the posted addView and
                        // the later handler messages can report failures to it.
                        this.listener = listener;
                        if (null != this.listener) {
                            this.listener.onTrigger(ViewDravibex.TYPE_SETTING, "1");
                        }

                        container = new RelativeLayout(context);
                        final RelativeLayout.LayoutParams lp =
                                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        container.setLayoutParams(lp);

                        // addView is posted to the main looper so that the view tree only changes
                        // on the main thread whatever thread calls start. As a result, the
                        // container is attached after start returns, and a failure there reports
                        // "7".
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    addView(container);
                                } catch (Exception e) {
                                    if (null != ViewDravibex.this.listener) {
                                        ViewDravibex.this.listener.onTrigger(ViewDravibex.TYPE_SETTING, "7");
                                    }
                                    DravibexLog.logError("Exception : " + e.toString());
                                }
                            }
                        });


                        // 컨트롤러에서 핸들러 생성
                        commandHandler = new Handler(Looper.getMainLooper()) {
                            // Both handlers are created before prepareLoader because it passes
                            // them into the TriDLoader constructor; creating them afterwards would
                            // hand it null. what 0 loads the contents, what 100 (queued by the
                            // notify callback on ready) starts playback, and other values are
                            // ignored.
                            @Override
                            public void handleMessage(final Message msg) {
                                DravibexLog.logTrace("{");
                                DravibexLog.logDebug("msg.what : " + msg.what);

                                switch (msg.what) {
                                    case 0:
                                        loadContents(contentsPath);
                                        break;
                                    case 100:
                                        // No contents view was built, so "7" is reported instead
                                        // of playing.
                                        if (contentsView == null) {
                                            if (null != ViewDravibex.this.listener) {
                                                ViewDravibex.this.listener.onTrigger(TYPE_SETTING, "7");
                                                DravibexLog.logError("triDContentsView is null");
                                            }
                                        } else {

                                            // Starts playback, then resends the sound flag and the
                                            // screen layout before reporting "3". setContentType
                                            // uses this layout's width and height at that moment.
                                            contentsView.notify("action", "play");
                                            contentsView.notify("sound", soundOff ? "off" : "on");

                                            setContentType(contentType, contentId);


                                            if (null != ViewDravibex.this.listener) {
                                                ViewDravibex.this.listener.onTrigger(TYPE_SETTING, "3");
                                            }
                                            DravibexLog.logInfo("try play...");
                                        }
                                        break;
                                }
                                DravibexLog.logTrace("}");
                            }
                        };

                        stateHandler = new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(final Message msg) {
                                DravibexLog.logTrace("{");
                                DravibexLog.logDebug("msg.what : " + msg.what);
                                // The loader's state decides the outcome: 0 and 1 are ignored, 2
                                // reports "9", and any other state is only logged.
                                int state = loader.getState();
                                switch (state) {
                                    case 0:
                                    case 1:
                                        break;

                                    case 2:
                                        if (ViewDravibex.this.listener != null)
                                            ViewDravibex.this.listener.onTrigger(ViewDravibex.TYPE_SETTING, "9");
                                        break;
                                }

                                DravibexLog.logDebug("triDLoader state : " + String.valueOf(state));
                                DravibexLog.logTrace("}");
                            }
                        };

                        container.setVisibility(View.VISIBLE);

                        // A false result leaves the handlers and container in place and makes
                        // start return "4".
                        if (prepareLoader()) {
                            //소리 설정
                            DravibexLog.logTrace("{");
                            AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                            // The ringer mode sets the initial flags: silent mutes, vibrate mutes
                            // and selects the vibrate icon, and normal plays sound. An unknown
                            // mode leaves the earlier flags unchanged.
                            int audioMode = audio.getRingerMode();

                            if (audioMode == AudioManager.RINGER_MODE_SILENT) {
                                DravibexLog.logDebug("AudioManager.RINGER_MODE_SILENT");
                                //무음모드
                                vibrateMode = false;
                                soundOff = true;
                            } else if (audioMode == AudioManager.RINGER_MODE_VIBRATE) {
                                DravibexLog.logDebug("AudioManager.RINGER_MODE_VIBRATE");
                                //진동모드
                                vibrateMode = true;
                                soundOff = true;
                            } else if (audioMode == AudioManager.RINGER_MODE_NORMAL) {
                                DravibexLog.logDebug("AudioManager.RINGER_MODE_NORMAL");
                                //소리모드
                                vibrateMode = false;
                                soundOff = false;
                            } else {
                                DravibexLog.logDebug("AudioManager.unknown");
                                DravibexLog.logDebug("AudioManager.getRingerMode() : " + String.valueOf(audioMode));
                            }

                            AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                            // Running music forces mute whatever the ringer mode. For example, a
                            // normal ringer with music playing ends with soundOff true.
                            if (am.isMusicActive()) {
                                DravibexLog.logInfo("music active");
                                soundOff = true;
                            }

                            DravibexLog.logTrace("}");
                        } else {
                            result = "4";
                        }
                    } catch (Exception e) {
                        DravibexLog.logError("Exception : " + e.toString());
                        // Any exception during setup, such as failing view or system-service
                        // calls, ends with "2".
                        result = "2";
                    }
                }
            }
        }

        DravibexLog.logDebug("result : " + String.valueOf(result));
        DravibexLog.logTrace("}");
        return result;
    }

    private void loadContents(final String path) {
        DravibexLog.logTrace("{");
        DravibexLog.logDebug("path : " + path);
        // Every call starts a new Timer running a 4000 ms watchdog on its own thread. That thread
        // reads started and listener, which is why both fields are volatile.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // 제한 시간 안에 재생이 시작되지 않았으면 오류를 알린다
                // The listener is read once, since onDestroy may clear it meanwhile.
                ViewOnDravibexListener current = listener;
                if (!started && current != null) {
                    current.onTrigger(TYPE_SETTING, "7");
                }
            }
        }, 4000L);

        // 배너는 화면 전체, 그 외에는 컨텐츠 크기
        if (path.contains("banner")) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Translates engine key/value notifications into listener events and always returns 0. A
        // null key or value becomes "", so none of the equals checks below can throw.
        OnNotifyListener notifyListener = new OnNotifyListener() {
            @Override
            public final int onNotify(String key, String value) {
                if (key == null) {
                    key = "";
                }
                if (value == null) {
                    value = "";
                }
                DravibexLog.logDebug("key : " + key);
                DravibexLog.logDebug("value : " + value);
                // For play: "tap" only marks started, "ready" also reports "2" and queues message
                // 100 to start playback, "end" reports "4", and "getDataPath" answers the engine
                // with dataPath.
                if (key.equals("play")) {
                    if (value.equals("tap")) {
                        started = true;
                    } else if (value.equals("ready")) {
                        started = true;
                        if (listener != null) {
                            listener.onTrigger(TYPE_SETTING, "2");
                        }
                        commandHandler.sendEmptyMessage(100);
                        DravibexLog.logInfo("ready");
                    } else if (value.equals("end")) {
                        if (listener != null) {
                            listener.onTrigger(TYPE_SETTING, "4");
                        }
                        DravibexLog.logInfo("end");
                    } else if (value.equals("getDataPath")) {
                        contentsView.notify("getData", dataPath);
                    }
                } else if (key.equals("actn")) {
                    // "close" becomes TYPE_CLOSE with "0". Any other non-empty action is forwarded
                    // as TYPE_FOCUS carrying the action text itself.
                    if (value.equals("")) {
                        DravibexLog.logError("value does not exist");
                    } else if (value.equals("close")) {
                        if (listener != null) {
                            listener.onTrigger(TYPE_CLOSE, "0");
                        }
                    } else if (listener != null) {
                        listener.onTrigger(TYPE_FOCUS, value);
                    }
                } else if (key.equals("expend")) {
                    // "start" reports "10" and "complete" reports "11"; other values are dropped.
                    if (value.equals("")) {
                        DravibexLog.logError("value does not exist");
                    } else if (value.equals("start")) {
                        if (listener != null) {
                            listener.onTrigger(TYPE_SETTING, "10");
                        }
                    } else if (value.equals("complete") && listener != null) {
                        listener.onTrigger(TYPE_SETTING, "11");
                    }
                } else if (key.equals("layout")) {
                    if (!value.equals("")) {
                        // Expects four comma-separated numbers. For example, "0,120,320,250" turns
                        // on touch mode with those four floats and places the menu at top 120. Any
                        // other count is ignored, and a non-numeric part throws
                        // NumberFormatException out of onNotify.
                        String[] values = value.split(",");
                        if (values.length == 4) {
                            contentsView.setTouchAdMode(true, Float.valueOf(values[0]), Float.valueOf(values[1]),
                                    Float.valueOf(values[2]), Float.valueOf(values[3]));
                            // Banner and icon contents get no close, replay or sound menu.
                            if (!contentsPath.contains("banner") && !contentsPath.contains("icon")) {
                                showMenu(Float.valueOf(values[1]));
                            }
                        }
                    }
                } else if (!key.equals("point")) {
                    // point 는 처리하지 않는다
                    if (key.equals("gyro")) {
                        // Gyro "on"/"off" go out as type 500 with "1"/"2", and mic "on"/"off" as
                        // "3"/"4".
                        if (value.equals("")) {
                            DravibexLog.logError("value does not exist");
                        } else if (value.equals("on")) {
                            if (listener != null) {
                                listener.onTrigger(500, "1");
                            }
                        } else if (value.equals("off") && listener != null) {
                            listener.onTrigger(500, "2");
                        }
                    } else if (key.equals("mic")) {
                        if (value.equals("")) {
                            DravibexLog.logError("value does not exist");
                        } else if (value.equals("on")) {
                            if (listener != null) {
                                listener.onTrigger(500, "3");
                            }
                        } else if (value.equals("off") && listener != null) {
                            listener.onTrigger(500, "4");
                        }
                    } else {
                        // Any key not matched above, other than point, is only logged.
                        DravibexLog.logError("Unknown key : " + key + " (value : " + value + ")");
                    }
                }
                return 0;
            }
        };

        // loader normally comes from prepareLoader. If it is missing, a new one is built here with
        // the same handlers, and a constructor exception leaves it null.
        if (loader == null) {
            DravibexLog.logWarn("tridloader is null");
            try {
                boolean is64SupportedCurrentDevice = EngineManager.getInstance().is64BitSupported();
                loader = new TriDLoader(context, commandHandler, engineVersion, enginePath, stateHandler, is64SupportedCurrentDevice);
            } catch (Exception e) {
                DravibexLog.logWarn("Exception : " + e.toString());
            }
        }

        if (loader == null) {
            DravibexLog.logError("tridloader is null");
        } else {
            // The loader's path replaces the one taken from params, and isLocalEngine follows the
            // loader.
            enginePath = loader.getEnginePath();
            isLocalEngine = loader.isLocalEngine();
        }

        // 로더에서 엔진 경로를 얻지 못하면 내부 엔진 경로를 사용
        if (enginePath.equals("")) {
            DravibexLog.logDebug("tridloader is none : try set value...");
            // Example: engineVersion "1125" gives <filesDir>/tridadrra1125, the same folder naming
            // that EngineManager.prepareEngine prunes for older versions.
            enginePath = context.getFilesDir().getPath() + "/tridadrra" + engineVersion;
            isLocalEngine = false;
        }
        DravibexLog.logInfo("engine_path : " + enginePath);
        DravibexLog.logInfo("is_local_engine : " + String.valueOf(isLocalEngine));

        try {
            // The engine folder has to exist before any view is built; otherwise "6" is reported
            // and no new view is made. A previous contentsView is released before it is replaced.
            if (new File(enginePath).exists()) {
                if (contentsView != null) {
                    contentsView.release();
                }
                menu = new ViewDravibexMenu(context, this);
                contentsView = new ViewTriDContentsView(context, notifyListener, enginePath, isLocalEngine);
                contentsView.setFocusable(true);
                contentsView.setFocusableInTouchMode(true);
                contentsView.setZOrderOnTop(true);
                contentsView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Attaching is posted again, so both views join the container only after this
                // method returns. goToApp below therefore runs on a view that is not yet attached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            container.addView(contentsView, layoutParams);
                            // Each child gets its own params, since RelativeLayout keeps its
                            // computed position in them.
                            container.addView(menu, new RelativeLayout.LayoutParams(layoutParams));
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onTrigger(TYPE_SETTING, "7");
                                DravibexLog.logError("Exception : " + e.toString());
                            }
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onTrigger(TYPE_SETTING, "6");
                }
                DravibexLog.logError("internal-engine does not exist");
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onTrigger(TYPE_SETTING, "7");
            }
            DravibexLog.logError("Exception : " + e.toString());
        }

        // goToApp opens the content at path in whichever contentsView is set, which is the new one
        // when the engine folder existed.
        if (contentsView != null) {
            contentsView.setVisibility(View.VISIBLE);
            contentsView.goToApp(path, null);
            DravibexLog.logInfo("gotoapp [" + path + "]");
        }
        DravibexLog.logTrace("}");
    }

    private void showMenu(float top) {
        // top is the second value of the layout notification. The close image is set only when
        // closeHidden is false, and the buttons are laid out after every image, including the
        // sound icon, has been chosen.
        if (!closeHidden) {
            menu.setClosePath("adlib/dravibex_btn_close.png");
        }
        menu.setReplayPath("adlib/dravibex_btn_replay.png");
        updateSoundIcon();
        menu.layoutButtons(top);
    }

    final void updateSoundIcon() {
        DravibexLog.logTrace("{");
        String icon = "";
        // Vibrate takes priority over mute for the icon, so vibrate mode with soundOff true shows
        // the vibrate icon.
        if (vibrateMode) icon = "adlib/dravibex_vib_mode.png";
        else if (soundOff) icon = "adlib/dravibex_sound_off.png";
        else icon = "adlib/dravibex_sound_on.png";
        
        if (menu != null)
            menu.setSoundPath(icon);
        if (contentsView != null)
            contentsView.notify("sound", soundOff ? "off" : "on");


        DravibexLog.logTrace("}");
    }

    private boolean prepareLoader() {
        DravibexLog.logTrace("{");
        boolean result = false;
        DravibexLog.logTrace("{");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        DravibexLog.logTrace("}");

        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0. Devices below that get no loader, and the method returns false.
        boolean supportsGlEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsGlEs2) {
            if (context == null) {
                DravibexLog.logError("context is null");
            } else {
                // Each call builds a new TriDLoader from the current handlers, version and path,
                // replacing any earlier one.
                boolean is64SupportedCurrentDevice = EngineManager.getInstance().is64BitSupported();
                loader = new TriDLoader(context, commandHandler, engineVersion, enginePath, stateHandler, is64SupportedCurrentDevice);
            }

            if (loader != null) {
                result = loader.ready();
                // A false ready() still counts as success when the state is 0 or 1. Any other
                // state, or an exception from getState, leaves false, which makes start return
                // "4".
                if (!result) {
                    try {
                        int state = loader.getState();
                        DravibexLog.logTrace("state ::: " + state);

                        if (state == 0 || state == 1)
                            result = true;

                        DravibexLog.logDebug("state : " + String.valueOf(state));
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            DravibexLog.logError("Check the GLES version used by an application");
        }

        DravibexLog.logDebug("resut : " + String.valueOf(result));
        DravibexLog.logTrace("}");
        return result;
    }

    /**
     * Releases the contents view and drops all view references. Afterwards onPause and onResume do
     * nothing until loadContents builds a new view.
     */
    public final void releaseViews() {
        if( contentsView != null ) {
            contentsView.release();
            contentsView = null;
        }

        if (menu != null) menu = null;

        if (container != null) {
            container.removeAllViews();
            container = null;
        }

        this.removeAllViews();
    }

    /**
     * Builds the screenLayout string from this layout's current size. For example, ICON with id
     * "a7" at 320x480 gives "ICON,a7,320,480,1,1,0.3,0.3", BANNER gives "BANNER,a7,320,480", and
     * any other type gives "FULL,320,480" without the id. Before layout the size is 0x0.
     */
    public void setContentType(String type, String id) {
        contentType = type;
        contentId = id;
        int w = ViewDravibex.this.getWidth();
        int h = ViewDravibex.this.getHeight();
        String screenLayout;
        if (type.equals("ICON")) {
            screenLayout = String.format("%s,%s,%s,%s,1,1,0.3,0.3", type, id, String.valueOf(w), String.valueOf(h));
        } else if (type.equals("BANNER")) {
            screenLayout = String.format("%s,%s,%s,%s", type, id, String.valueOf(w), String.valueOf(h));
        } else {
            screenLayout = String.format("FULL,%s,%s", String.valueOf(w), String.valueOf(h));
        }
        if (contentsView != null) {
            contentsView.notify("screenLayout", screenLayout);
        }
    }

    /**
     * Restarts the content, reapplies sound and layout, and reports "5". contentsView must be
     * non-null when this is called.
     */
    public final void replay() {
        // 리플레이 버튼
        contentsView.notify("Replay", "");
        contentsView.notify("sound", soundOff? "off":"on");
        setContentType(contentType, contentId);
        if (null != listener) {
            listener.onTrigger(ViewDravibex.TYPE_SETTING, "5");
        }
        DravibexLog.logInfo("replay");
    }

    @Override
    public final void onMenuAction(final int type) {
        // 0 closes through TYPE_CLOSE "0", 1 does the same steps as replay(), and 2 toggles mute.
        switch(type) {
            case 0: // 닫기
                if (null != listener) {
                    listener.onTrigger(ViewDravibex.TYPE_CLOSE, "0");
                }
                
                break;

            case 1: // 리플레이 버튼
                contentsView.notify("Replay", "");
                contentsView.notify("sound", soundOff ? "off" : "on");
                setContentType(contentType, contentId);
                if (null != listener) {
                    listener.onTrigger(ViewDravibex.TYPE_SETTING, "5");
                }
                DravibexLog.logInfo("replay");

                break;

            case 2: // 소리 켜기/끄기
                // Toggling clears vibrate mode. From vibrate (soundOff true), one press gives
                // soundOff false and the sound-on icon, and refreshButtons redraws the menu with
                // it.
                vibrateMode = false;
                soundOff = !soundOff;
                updateSoundIcon();
                if (menu != null) 
                    menu.refreshButtons();
                break;
        }
    }
}
