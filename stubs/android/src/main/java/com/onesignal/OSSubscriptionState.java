// Stand-in for OneSignal 3's OSSubscriptionState (com.onesignal): the push user id.
package com.onesignal;

public final class OSSubscriptionState {
    private final String userId;

    OSSubscriptionState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
