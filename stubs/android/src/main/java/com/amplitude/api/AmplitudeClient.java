// Stand-in for Amplitude's AmplitudeClient (com.amplitude.api): takes the calls and sends nothing.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

public final class AmplitudeClient {
    AmplitudeClient() {
    }

    /**
     * The key and context are ignored, whereas Amplitude's client uses them to set up event
     * upload.
     */
    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    public AmplitudeClient setDeviceId(String deviceId) {
        return this;
    }

    public void logEvent(String eventType) {
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
    }

    public void identify(Identify identify) {
    }
}
