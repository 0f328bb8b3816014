package com.lemonvp.dramagather;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.mivaren.dramamaster.ConfigStore;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class DramaMasterApplication extends Application {
    public static DramaMasterApplication instance = null;
    /**
     * True until SpalshActivity finds the privacy consent on record.
     */
    public static boolean firstLaunch = true;
    /**
     * Set by MainActivity.onCreate; the WeChat calls use it as their context.
     */
    public static Activity currentActivity = null;
    /**
     * The splash and "alPrviacyDec" may both call onPrivacyAgreed; the start-up runs once.
     */
    private boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Start-up that waits for the user's privacy consent.
     */
    public void onPrivacyAgreed() {
        if (started) {
            return;
        }
        started = true;
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        boolean res = api.registerApp("YOUR_WX_APP_ID");
        Log.e("onPrivacyAgreed", "wx registerApp:" + res);
    }

    /**
     * Dart's start-up call: without the consent on record nothing starts.
     */
    public void initEnv() {
        if (ConfigStore.isPrivacyAccepted()) {
            onPrivacyAgreed();
        }
    }
}
