// Stand-in for the Facebook SDK's LoginManager (com.facebook.login): every login succeeds at once, with a token made on this device (no network).
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public final class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Signs in: on the main thread, after this returns, the registered callback gets onSuccess with a new current
     * AccessToken whose token is made from the permissions and the time ("fb_public_profile_1700000000000").
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        FacebookSdk.setContext(fragment.getContext());
        String token = "fb_" + String.join("_", permissions) + "_" + System.currentTimeMillis();
        handler.post(() -> {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            if (callback != null) {
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    /** The callback for the next logins (one at a time: the last registered). */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
