package com.mivaren.dramamaster.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceId {
    private final Context context;

    public DeviceId(Context context) {
        this.context = context;
    }

    /**
     * The device's Android ID, the same on every call.
     */
    public String getId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
