/*
 * Full-screen activity that shows an interstitial ad and holds a purchase path, driven by integer
 * message codes handled in onHandleMessage. onCreate posts code 0 (progress popup) after 100 ms
 * and code 8 (request the ad) after 500 ms. Code 1 hides the popup and finishes; it is posted on
 * ad failure, on pause, and when a confirm view or the FAQ is dismissed. The purchase path,
 * reached through codes 3 and 5, runs showBargainConfirm, showPurchaseOptions, showConfirmView and
 * then startPurchase. PurchaseHelper reports back through onActivityResult and its listener. A
 * static self keeps a single instance.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.admixer.AdInfo;
import com.admixer.AdMixerManager;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;
import com.ralnelia.cjk.tsbigkeyboard.R;
import com.ralnelia.gkbd.billing.PurchaseHelper;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.popup.ProgressPopup;
import com.ralnelia.gkbd.view.popup.TSPurchaseConfirmView;

public class TSInterstialAdActivity extends TSActivity implements InterstitialAdListener {

	private ViewGroup container;
	private TSPurchaseConfirmView confirmView;
	private PurchaseHelper purchaseFlow;
	private boolean withConfirm;


    InterstitialAd interstitialAd;
	
	public static String pendingTag, pendingName;


    public static void start(Context context){
        Intent intent=new Intent(android.content.Intent.ACTION_VIEW);
        intent.setClass(context, TSInterstialAdActivity.class);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        context.startActivity(intent);
    }

    @Override
    protected void onPause(){
        // Any move out of the foreground schedules code 1, so the activity finishes 500 ms after
        // being paused.
        super.onPause();
        sendMessage(1, 500);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An older instance that is still open is finished before this one takes self.
        if(null!=self){
            self.finish();
            self=null;
        }

        context=this;
        self=this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_activity);

        container=(ViewGroup)findViewById(R.id.purchase_main_view);

        withConfirm = getIntent().getBooleanExtra("withConfirm", false);
        sendMessage(0, 100);
        sendMessage(8, 500);
    }

    private void showConfirmView(String[] titles, String[] prices){
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        TSPurchaseConfirmView cv = (TSPurchaseConfirmView)inflater.inflate(R.layout.sub_purchase_confirm, null);
        if( null!=cv)
            cv.setPrices(titles, prices);
        if( null!=cv)
            cv.setCallback(new TSPurchaseConfirmView.ConfirmCallback() {
                @Override
                public void onResult(final boolean yes, final int index) {
                    // A yes starts buying the product at the chosen index. A no with index -100
                    // opens the FAQ through code 6, and any other no closes the activity.
                    if (yes) {
                        TSInterstialAdActivity.this.startPurchase(index);
                    } else {
                        if (index == -100) {
                            sendMessage(6, 500);
                        } else {
                            sendMessage(1, 500);
                        }
                    }
                }
            });
        if( null!=cv ){
            container.addView(cv, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            cv.show();
            confirmView=cv;
        }else{
            // If inflation gives no view, the activity closes instead of staying blank.
            sendMessage(1, 500);
        }
    }

    private void showBargainConfirm(){
        final PurchaseManager pm=PurchaseManager.getInstance(this);
        final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout depends on PurchaseManager.isBargain(). Both layouts use the same callback,
        // where yes leads to the product list and no closes the activity.
        TSPurchaseConfirmView cv = (TSPurchaseConfirmView)inflater.inflate(((pm.isBargain())?R.layout.purchase_bargain_confirm : R.layout.purchase_confirm), null);
        if( null!=cv)
            cv.setCallback(new TSPurchaseConfirmView.ConfirmCallback() {
                @Override
                public void onResult(boolean yes, int index) {
                    if( yes ){
                        TSInterstialAdActivity.this.showPurchaseOptions();
                    }else{
                        sendMessage(1, 500);
                    }
                }
            });

        if( null!=cv ){
            container.addView(cv, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            cv.show();
            confirmView = cv;
        }
    }

    private void showAd(){

        // The check time is saved before the ad request, whether or not an ad later arrives.
        SettingsStore.getInstance(this).saveFullAdCheckTime();

        Log.e("TSAD", "showAdAdmix()");
        // A new ad is built only when no earlier request is still referenced. Each ad callback
        // below clears the reference, so a later call can request again.
        if(interstitialAd==null) {
            AdMixerManager manager = AdMixerManager.getInstance();
            manager.setAdapterDefaultAppCode("admixer", "123456");


            AdInfo adInfo = new AdInfo("YOUR_ADMIXER_APP_KEY");
            adInfo.setInterstitialTimeout(0); // 전면 광고 타이머는 시용하지 않음

            adInfo.setMaxRetryCountInSlot(-1);


// 테스트일 경우에는 반드시 TestModel을 true로 해주어야 합니다.
            adInfo.setTestMode(true);


            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdInfo(adInfo, this);
            interstitialAd.setInterstitialAdListener(this);
            interstitialAd.startInterstitial();

        }


    }




    /**
     * Posts code 7 (check time) after 100 ms and code 0 (progress) after 500 ms. While a purchase
     * flow exists, a second call only reposts these messages. product must be a valid itemIds
     * index.
     */
    private void startPurchase(final int product){
        sendMessage(7, 100);

        if( null==purchaseFlow){
            purchaseFlow=new PurchaseHelper(this,
                    new PurchaseHelper.Listener() {
                        @Override
                        public void onPurchaseFinished(int resultCode, String payload) {
                            // A resultCode of 0 records the purchase under itemIds[product] with
                            // the returned payload. Every result clears purchaseFlow, which allows
                            // a new purchase, and schedules code 1 to close.
                            if( resultCode==0){
                                PurchaseManager.getInstance(TSInterstialAdActivity.this).savePurchase(PurchaseManager.itemIds[product],
                                        payload);
                            }
                            TSInterstialAdActivity.this.purchaseFlow=null;
                            sendMessage(1, 500);
                        }
                        @Override
                        public void onHideProgress() {
                            TSInterstialAdActivity.this.setDialogVisible(false);
                        }
                    }
            );
            purchaseFlow.purchase(product);
        }
        sendMessage(0, 500);
        pendingName=null;
    }

    private void release() {
        // Saves the check time through SettingsStore; code 7 runs it when a purchase starts.
        SettingsStore.getInstance(this).saveCheckTime();
    }

    private void showFaq(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        // Not cancelable, so the dialog ends only through OK, which closes the activity through
        // code 1.
        builder.setCancelable(false);
        builder.setTitle(R.string.btn_faq);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dlg_faq, null);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int which) {
                sendMessage(1, 500);
            }
        });
        builder.create().show();
    }

    private void showPurchaseOptions() {
        // Titles and prices for products 0 to 2 are fetched in order. The index chosen in the
        // confirm view is therefore the product index passed to startPurchase.
        if(bargain){
            PurchaseManager pm2=PurchaseManager.getInstance(this);
            String[]t={pm2.getProductTitle(0, null), pm2.getProductTitle(1, null), pm2.getProductTitle(2, null)};
            String[]p={pm2.getProductPrice(0, null), pm2.getProductPrice(1, null), pm2.getProductPrice(2, null)};
            showConfirmView(t, p);
        } else {
            PurchaseManager pm=PurchaseManager.getInstance(this);
            String[]t={pm.getProductTitle(0, null), pm.getProductTitle(1, null), pm.getProductTitle(2, null)};
            String[]p={pm.getProductPrice(0, null), pm.getProductPrice(1, null), pm.getProductPrice(2, null)};
            showConfirmView(t, p);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper sees the result first; only results it does not handle reach the
        // default handling.
        if( null!=purchaseFlow && purchaseFlow.handleActivityResult(requestCode, resultCode, data)){
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    ProgressPopup dialog;
    static TSInterstialAdActivity self;
    private boolean bargain;
    private Context context;

    private void setDialogVisible(boolean visible){
        // Any existing popup is dismissed and dropped before a new one is shown, so at most one
        // ProgressPopup is held. The finally block nulls it even if dismiss throws.
        try{
            if(null!=dialog){
                if( dialog.isShowing())
                    dialog.dismiss();
                dialog=null;
            }
        }catch (Exception ex){
        }finally{
            dialog=null;
        }
        if(visible)
            dialog=ProgressPopup.show(this);
    }

    @Override
    protected void onDestroy(){
        // Dismisses the popup so its window does not outlive the activity.
        setDialogVisible(false);
        super.onDestroy();
    }

    @Override
    public void onHandleMessage(int what, Object obj) {
        // Codes 0 to 8 except 4 are handled; any other code is ignored.
        switch( what ){
            case 0:
                setDialogVisible(true);
                break;
            case 1:
                setDialogVisible(false);
                finish();
                break;
            case 2:
                showPurchaseOptions();
                break;
            case 3:
                showBargainConfirm();
                break;
            case 7:
                release();
                break;
            // Code 5 hides the progress popup before showing the confirm view.
            case 5:
                setDialogVisible(false);
                showBargainConfirm();
                break;
            case 8:
                showAd();
                break;
            case 6:
                showFaq();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the popup, then default key handling runs.
        if( keyCode== KeyEvent.KEYCODE_BACK) {
            setDialogVisible(false);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onInterstitialAdClosed(InterstitialAd ad) {
        // Closing the ad only clears the reference. The activity stays until something posts code
        // 1, such as a pause.
        interstitialAd=null;

    }

    @Override
    public void onInterstitialAdFailedToReceive(int errorCode, String message, InterstitialAd ad) {
        Log.e("TSAD", "Admix() Ad FAIL..");
        interstitialAd=null;
        // A failed ad request closes the activity at once, with zero delay.
        sendMessage(1, 0);

    }

    @Override
    public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) {
        Log.e("TSAD", "Admix() AdReceived..");
        // The reference is cleared on receipt as well.
        interstitialAd=null;
    }

}
