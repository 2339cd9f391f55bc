package kz.evtedor.onlook.feature.tracking.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kz.evtedor.onlook.utils.startTrackingServiceIfPermissionGranted

/**
 * Starts location tracking again after the device boots, when location is permitted.
 */
class AutoStartLocationTrackingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            startTrackingServiceIfPermissionGranted()
        }
    }
}
