// Stand-in for OneSignal 3's OneSignal (com.onesignal): takes the set-up and gives a push user id (a random UUID kept per process); no push arrives.
package com.onesignal;

import android.content.Context;

import java.util.UUID;

public final class OneSignal {
    public enum OSInFocusDisplayOption {
        Notification
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }

    private static final OSPermissionSubscriptionState state =
            new OSPermissionSubscriptionState(new OSSubscriptionState(UUID.randomUUID().toString()));

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return state;
    }
}
