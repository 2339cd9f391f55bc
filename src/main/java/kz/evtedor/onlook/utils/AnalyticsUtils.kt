/*
 * Sends analytics events through the Amplitude client and turns app state into the values attached
 * to them. Each event helper builds a JSONObject of properties, swallows any error from filling
 * it, and logs the event with whatever properties were added. The cohort and yes/no helpers only
 * compute values and log nothing.
 */
package kz.evtedor.onlook.utils

import android.os.Build
import com.amplitude.api.Amplitude
import java.util.Calendar
import org.json.JSONObject

object AnalyticsUtils {

    /**
     * If put throws, the event is still logged, with an empty property object.
     */
    fun sendAmplitudeEventByObject(key: String, value: String, event: String) {
        val json = JSONObject()
        try {
            json.put(key, value)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(event, json)
    }

    fun sendAmplitudeEventByObject(key: String, value: Boolean, event: String) {
        val json = JSONObject()
        try {
            // The Boolean is sent as the granted or not-granted constant rather than as true or
            // false.
            json.put(key, if (value) Constants.Events.EVENT_GRANTED else Constants.Events.EVENT_NOT_GRANTED)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(event, json)
    }

    fun sendAmplitudeEventByObject(key: String, value: String, key2: String, value2: String, event: String) {
        val json = JSONObject()
        try {
            // If the first put throws, the second is skipped and the event goes out with no
            // properties.
            json.put(key, value)
            json.put(key2, value2)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(event, json)
    }

    fun sendAmplitudeEvent(event: String) {
        Amplitude.getInstance().logEvent(event)
    }

    fun sendBatteryOptimizationProblem() {
        val json = JSONObject()
        try {
            // Device brand, model and OS release describe the device on which the battery settings
            // screen failed to open.
            json.put("name", Build.BRAND)
            json.put("model", Build.MODEL)
            json.put("version", Build.VERSION.RELEASE)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(Constants.Events.IGNORING_BATTERY_OPTIMIZATIONS_PROBLEM, json)
    }

    fun getCohortDay(): Int {
        // Read from a fresh Calendar in the default zone at call time, so the value changes as the
        // day rolls over.
        return Calendar.getInstance()[Calendar.DAY_OF_YEAR]
    }

    fun getCohortWeek(): Int {
        return Calendar.getInstance()[Calendar.WEEK_OF_YEAR]
    }

    fun getCohortMonth(): Int {
        // Calendar.MONTH counts from zero, so January gives 1 and December gives 12.
        return Calendar.getInstance()[Calendar.MONTH] + 1
    }

    fun getIntroCompleted(isFirstOpening: Boolean): String {
        // The flag is inverted: a first opening reports EVENT_NO, and any later opening reports
        // EVENT_YES.
        return if (!isFirstOpening) Constants.Events.EVENT_YES else Constants.Events.EVENT_NO
    }

    fun getInvitedUser(value: Boolean): String {
        return if (value) Constants.Events.EVENT_YES else Constants.Events.EVENT_NO
    }

    fun getDeferrerLink(value: Boolean): String {
        return if (value) Constants.Events.EVENT_YES else Constants.Events.EVENT_NO
    }

    fun getFlow(value: Boolean): String {
        return if (value) "invited" else "new"
    }
}
