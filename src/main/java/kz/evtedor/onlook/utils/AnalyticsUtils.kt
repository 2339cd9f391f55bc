package kz.evtedor.onlook.utils

import android.os.Build
import com.amplitude.api.Amplitude
import java.util.Calendar
import org.json.JSONObject

object AnalyticsUtils {

    fun sendAmplitudeEventByObject(key: String, value: String, event: String) {
        val json = JSONObject()
        try {
            json.put(key, value)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(event, json)
    }

    fun sendAmplitudeEventByObject(key: String, value: Boolean, event: String) {
        val eventNotGranted = Constants.Events.EVENT_NOT_GRANTED
        val granted = Constants.Events.EVENT_GRANTED

        val json = JSONObject()
        try {
            json.put(key, if (value) granted else eventNotGranted)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(event, json)
    }

    fun sendAmplitudeEventByObject(key: String, value: String, key2: String, value2: String, event: String) {
        val json = JSONObject()
        try {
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
            json.put("name", Build.BRAND)
            json.put("model", Build.MODEL)
            json.put("version", Build.VERSION.RELEASE)
        } catch (e: Exception) {
        }

        Amplitude.getInstance().logEvent(Constants.Events.IGNORING_BATTERY_OPTIMIZATIONS_PROBLEM, json)
    }

    fun getCohortDay(): Int {
        return Calendar.getInstance()[Calendar.DAY_OF_YEAR]
    }

    fun getCohortWeek(): Int {
        return Calendar.getInstance()[Calendar.WEEK_OF_YEAR]
    }

    fun getCohortMonth(): Int {
        return Calendar.getInstance()[Calendar.MONTH] + 1
    }

    fun getIntroCompleted(isFirstOpening: Boolean): String {
        val event_no = Constants.Events.EVENT_NO
        val event_yes = Constants.Events.EVENT_YES

        return if (!isFirstOpening) event_yes else event_no
    }

    fun getInvitedUser(value: Boolean): String {
        val event_no = Constants.Events.EVENT_NO
        val event_yes = Constants.Events.EVENT_YES
        return if (value) event_yes else event_no
    }

    fun getDeferrerLink(value: Boolean): String {
        val event_no = Constants.Events.EVENT_NO
        val event_yes = Constants.Events.EVENT_YES
        return if (value) event_yes else event_no
    }

    fun getFlow(value: Boolean): String {
        val invited = "invited"
        val new = "new"
        return if (value) invited else new
    }
}
