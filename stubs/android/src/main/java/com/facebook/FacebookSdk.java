// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): remembers the app's context for its cache directory.
package com.facebook;

import android.content.Context;

import java.io.File;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        setContext(context);
    }

    /** The context's cache directory once any context was seen (sdkInitialize, a login), else the temp directory. */
    public static File getCacheDir() {
        Context context = applicationContext;
        return context != null ? context.getCacheDir() : new File(System.getProperty("java.io.tmpdir"));
    }

    /** Called by the login stand-in with the context it is given. */
    public static void setContext(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }
}
