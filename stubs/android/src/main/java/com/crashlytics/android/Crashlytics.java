// Stand-in for Crashlytics' Crashlytics (com.crashlytics.android): a Fabric kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public final class Crashlytics extends Kit {
    private Crashlytics() {
    }

    public static final class Builder {
        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
