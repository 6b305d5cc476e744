/*
 * Shows a full-width ad strip directly above a keyboard view and slides its content in from the
 * left. updatePosition sizes the window, builds the ad views and starts a fallback chain: a
 * TSADLoader ad first, then a LuxAdAgent ad, then an AppLiftIconView ad, and the fallbacks end in
 * showPopup. showPopup places the window and starts AdHandler, which calls animateStep every 50 ms
 * until the content offset reaches 0. The static offsets array holds the animated x offset and the
 * window's y, and it is shared by every instance. The advertising ID is fetched in the background
 * at construction and kept in a static field so that loadLuxAd can use it. dismiss sets a flag so
 * that an ad result arriving later closes the window instead of showing it.
 */
package com.ralnelia.gkbd.view.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralnelia.adlibrary.TSADLoader;
import com.ralnelia.adlibrary.TSADLoaderHandler;
import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.ad.applift.AppLiftIconView;
import com.ralnelia.gkbd.ad.luxad.LuxAdAgent;
import com.ralnelia.gkbd.ad.luxad.LuxAdBannerView;
import com.ralnelia.gkbd.ad.luxad.LuxAdData;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.util.DrawUtil;
import com.ralnelia.gkbd.view.keyboard.KeyboardView;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.io.IOException;

public class AdPopup extends PopupWindow {
    /**
     * Static, so it is shared across instances and keeps the last non-null advertising ID.
     * getAdToken returns null, or an earlier value, until some token fetch has finished.
     */
    public static String adToken;

    public static String getAdToken() {
        return adToken;
    }

    public static void setAdToken(String adToken) {
        AdPopup.adToken = adToken;
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and cannot run on the main thread, so the
     * lookup runs in doInBackground and the result is applied in onPostExecute on the main thread.
     * An AsyncTask can execute only once, which matches each instance starting its own task in the
     * constructor.
     */
    AsyncTask<Void, Void, String> tokenTask = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any failure becomes a null token, and applyToken ignores a null token.
                return fetchAdvertisingId(context);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            applyToken(token);
        }

        protected void applyToken(String token) {
            Log.i("TSADPOPUP", "Access token retrieved:" + token);
            // Ignoring null keeps a token obtained by an earlier popup instead of erasing it after
            // a failed lookup.
            if (token != null) {
                setAdToken(token);
            }
        }
    };

    /**
     * Blocking call, so it must be made off the main thread. It returns null when any of the four
     * caught exceptions occurs or when no info object comes back.
     */
    public static String fetchAdvertisingId(Context context) {
        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        if (adInfo != null)
            return adInfo.getId();

        return null;
    }

    private Context context;
    private static int unitValue = 1;
    private static int counter;
    /**
     * Static and created once. Index 0 is the content's horizontal offset, which runs from
     * -popupWidth up to 0 during the slide-in. Index 1 is the window's y position.
     */
    private static int[] offsets;
    private int popupWidth, popupHeight;
    private Button closeButton;
    private ViewGroup adContainer;
    private AppLiftIconView appLiftView;
    private FrameLayout tsAdFrame;
    private LuxAdBannerView luxAdView;
    /**
     * Set by dismiss and cleared by updatePosition. showPopup checks it so that a slow ad callback
     * cannot reopen a popup that has already been dismissed.
     */
    private boolean dismissed;
    private AdHandler handler;
    private KeyboardView anchor;
    private View contentView;
    private LuxAdAgent luxAdLoader;
    private LuxAdAgent.AdListener luxAdListener;

    /**
     * Inflates the layout named "popup_ad_content", which is looked up by name at runtime. It then
     * binds the close button and ad container through initViews. Nothing is shown until
     * updatePosition runs.
     */
    public AdPopup(KeyboardView anchor) {
        super(anchor.getContext());
        context = anchor.getContext();
        // The token arrives asynchronously, so a LuxAdAgent created before the fetch finishes
        // receives whatever getAdToken holds at that moment.
        tokenTask.execute();
        handler = new AdHandler(this);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (offsets == null)
            offsets = new int[2];
        this.anchor = anchor;
        Context c = this.anchor.getContext();
        int id = c.getResources().getIdentifier("popup_ad_content", "layout", c.getPackageName());
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = layoutInflater.inflate(id, null);
        setContentView(contentView);
        initViews();
    }

    /**
     * Makes sure a listener and an agent exist but does not request an ad; requestLuxAd2 does
     * that. If the LuxAdAgent constructor throws, the agent stays null. An existing agent that
     * reports unavailable is dropped, and the next call creates a new one. Either case sends
     * requestLuxAd2 straight to AppLift.
     */
    void loadLuxAd() {
        if (luxAdListener == null) {
            luxAdListener = new LuxAdAgent.AdListener() {
                // A null result, or a result that the banner view fails to bind, falls back to
                // AppLift. Only a successful bind shows the popup at this stage.
                public void onAdReady(LuxAdAgent source, LuxAdData data) {
                    if (data == null) {
                        requestAppLiftAd2();
                    } else {
                        if (luxAdView.bind(source, data)) {
                            showPopup();
                        } else {
                            requestAppLiftAd2();
                        }
                    }
                }
            };
        }
        String channelId = "YOUR_LUXAD_CHANNEL_ID";
        if (luxAdLoader == null) {
            try {
                luxAdLoader = new LuxAdAgent(context, channelId, getAdToken());
            } catch (Exception e) {
                luxAdLoader = null;
            }
        } else if (!luxAdLoader.isAvailable()) {
            luxAdLoader = null;
        }

        if (luxAdLoader != null)
            luxAdLoader.setListener(luxAdListener);
    }

    /**
     * Adds each ad view to adContainer only once, stacked at full size, and reuses them on later
     * calls. tsAdFrame is added last, so it sits on top. The AppLift view is hidden again on every
     * call, while the LuxAd view is hidden only when it is created. If LuxAdBannerView.create
     * returns null, no LuxAd view is added.
     */
    private void createAdViews() {
        if (appLiftView == null) {
            appLiftView = new AppLiftIconView(context);
            adContainer.addView(appLiftView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            appLiftView.setVisibility(View.GONE);
        } else
            appLiftView.setVisibility(View.GONE);

        if (luxAdView == null) {
            luxAdView = LuxAdBannerView.create(context);
            if (luxAdView != null) {
                adContainer.addView(luxAdView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                luxAdView.setVisibility(View.GONE);
            }
        }

        if (tsAdFrame == null) {
            tsAdFrame = new FrameLayout(context);
            if (tsAdFrame != null) {
                Log.d("TSAD", "2222222");
                adContainer.setBackgroundColor(Color.rgb(0,0,0));
                adContainer.addView(tsAdFrame, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * The flag and the message cancellation happen before the isShowing check. This way, a popup
     * that is still waiting for an ad result is also stopped from appearing later.
     */
    public void dismiss() {
        dismissed = true;

        if (handler != null) {
            handler.cancelAnimation();
            handler.cancelPending();
        }

        if (!isShowing())
            return;

        if (appLiftView != null)
            appLiftView.hide();

        if (luxAdView != null)
            luxAdView.hide();

        super.dismiss();
    }

    /**
     * Prepares a new show. Width is the full screen width. Height is the IME bar height, or,
     * without the IME instance, 60 px per 800 px of the longer screen side; for example 1920x1080
     * gives 60*1920/800 = 144. Any exception dismisses the popup.
     */
    public void updatePosition() {
        dismissed = false;

        try {
            Rect screenRect = KeyboardEnvironment.getInstance(context).getScreenRect();
            popupWidth = screenRect.width();
            TSGlobalIME tsgk = TSGlobalIME.getInstance();
            if (tsgk != null) {
                popupHeight = tsgk.getLayoutMetrics().barSize.y;
            } else {
                popupHeight = (int) (60 * Math.max(screenRect.width(), screenRect.height()) / 800.0f);
            }

            // offsets is static and still holds values from an earlier show or animation, so it is
            // reset before new values are added.
            offsets[0] = offsets[1] = 0;

            // Puts the window's bottom edge at the anchor's top. For example, an anchor top of
            // 1200 and a height of 144 give y = 1056 once the anchor position is added below.
            offsets[1] -= popupHeight;

            // Start one popup width to the left so the content slides in.
            offsets[0] -= popupWidth;

            int[] pos = DrawUtil.getViewLocation(anchor);

            offsets[1] += pos[1];

            // Does nothing once adContainer has been found. If the constructor's lookup failed,
            // the lookup is tried again here.
            initViews();

            if (adContainer != null) {
                createAdViews();

                // Without a container, no ad is requested and the popup is not shown.
                requestTsAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * Places the popup right above the top of the view, now if it shows and else when it does,
     * asking for no new ad.
     */
    public void moveAbove(View top) {
        offsets[1] = DrawUtil.getViewLocation(top)[1] - popupHeight;
        if (isShowing())
            update(0, offsets[1], popupWidth, popupHeight);
    }

    /**
     * Last fallback. The popup is shown when AppLiftIconView's load completes, because the
     * callback carries no success flag. If there is no AppLift view, the popup is shown
     * immediately.
     */
    private void requestAppLiftAd2() {
        Log.d("TSAD", "requestAppLiftAd()");
        if (appLiftView != null) {
            appLiftView.loadAds(popupWidth, popupHeight, new AppLiftIconView.AppLiftCallback() {
                public void onComplete() {
                    showPopup();
                }
            });
        } else {
            showPopup();
        }
    }

    /**
     * With no agent, for example after loadLuxAd dropped or failed to create it, the chain moves
     * on to AppLift at once.
     */
    private void requestLuxAd2() {
        Log.d("TSAD", "requestLuxAd()");
        if (luxAdLoader == null) {
            requestAppLiftAd2();
            return;
        }
        luxAdLoader.setListener(luxAdListener);
        luxAdLoader.requestAd();
    }

    /**
     * Start of the ad chain. The TSADLoader callback either shows the filled frame or continues
     * with LuxAd.
     */
    private void requestTsAd() {
        Log.d("TSAD", "requestTSAD()");

        if (tsAdFrame != null) {
            TSADLoader.getInstance(context).doRequestAD(tsAdFrame, new TSADLoaderHandler() {
                @Override
                public void onResult(String result) {
                    // Any result other than "SUCCESS" (case-insensitive) hides the frame, with
                    // any earlier ad in it, and moves on to LuxAd.
                    if ("SUCCESS".equalsIgnoreCase(result)) {
                        tsAdFrame.setVisibility(View.VISIBLE);
                        showPopup();
                    } else {
                        tsAdFrame.setVisibility(View.GONE);
                        loadLuxAd();
                        requestLuxAd2();
                    }
                }
            });
        }
    }

    /**
     * Called from ad callbacks, so the dismissed flag decides whether to show or close. The
     * current x offset is applied before showing so that the content appears off to the left and
     * animates in. The window itself is always at x = 0.
     */
    private void showPopup() {
        try {
            if (!dismissed) {
                setContentOffset(offsets[0]);
                if (isShowing())
                    update(0, offsets[1], popupWidth, popupHeight);
                else {
                    setWidth(popupWidth);
                    setHeight(popupHeight);
                    showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, 0, offsets[1]);
                }
                if (handler != null)
                    handler.startAnimation();
            } else {
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * Moves the offset a quarter of the remaining distance per tick and snaps it to 0 once it is
     * past -30. For width 1080 the values are -810, -608, -456, ... -47, -36, and then -27, which
     * becomes 0: thirteen ticks of 50 ms. The snap also stops the truncated quarter from reaching
     * 0 and stalling the loop. Returning false at 0 ends the handler loop.
     */
    private boolean animateStep() {
        if (offsets[0] == 0) {
            setContentOffset(offsets[0]);
            return false;
        }

        int ofs = -offsets[0];
        offsets[0] += (int) (ofs / 4f);
        if (offsets[0] > -30)
            offsets[0] = 0;

        setContentOffset(offsets[0]);

        return true;
    }

    /**
     * Shifts only the content view inside the window. It uses setLeft on API 11 and later and a
     * full layout call otherwise. Any exception is ignored.
     */
    @SuppressLint("NewApi")
    private void setContentOffset(int x) {
        if (contentView == null)
            return;

        try {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                contentView.setLeft(x);
            } else {
                contentView.layout(x, 0, x + popupWidth, popupHeight);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Views are found by tag, not by ID. Because of the adContainer guard, the listeners are
     * attached only on the first run that finds the container. Tapping the close button or the ad
     * area dismisses the popup and starts a purchase request with a null argument.
     */
    private void initViews() {
        if (adContainer != null)
            return;

        closeButton = (Button) contentView.findViewWithTag("btn_ad_close");
        adContainer = (ViewGroup) contentView.findViewWithTag("ad_container");

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    PurchaseManager iab = PurchaseManager.getInstance(v.getContext());
                    if (iab != null)
                        iab.requestPurchase(null);
                }
            });
        }

        if (adContainer != null) {
            adContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    PurchaseManager iab = PurchaseManager.getInstance(v.getContext());
                    if (iab != null)
                        iab.requestPurchase(null);
                }
            });
        }

        setContentOffset(offsets[0]);
    }

    /**
     * Message 0 is an animation tick that reschedules itself every 50 ms while animateStep returns
     * true. cancelAnimation and cancelPending remove messages 0 and 1 respectively.
     */
    static class AdHandler extends Handler {
        AdPopup owner;

        public AdHandler(AdPopup owner) {
            this.owner = owner;
        }

        public void cancelAnimation() {
            removeMessages(0);
        }

        public void cancelPending() {
            removeMessages(1);
        }

        public void startAnimation() {
            sendEmptyMessage(0);
        }

        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (owner.animateStep()) {
                    sendEmptyMessageDelayed(0, 50);
                }
            }
            super.handleMessage(msg);
        }
    }

}
