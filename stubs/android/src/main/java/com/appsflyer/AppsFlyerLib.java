// Stand-in for AppsFlyer's AppsFlyerLib (com.appsflyer): takes the calls and tracks nothing; its UID is a random UUID kept per process.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.UUID;

public final class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final String appsFlyerUid = UUID.randomUUID().toString();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** No attribution ever arrives, so the listener is never called. */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        return this;
    }

    public String getAppsFlyerUID(Context context) {
        return appsFlyerUid;
    }

    public void startTracking(Application application) {
    }
}
