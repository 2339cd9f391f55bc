/*
 * Handles a dismiss broadcast by flagging on MainActivity that the service was dismissed and then
 * stopping location tracking, ignoring the intent's contents.
 */
package kz.evtedor.onlook.feature.tracking.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kz.evtedor.onlook.MainActivity
import kz.evtedor.onlook.utils.stopLocationTrackingService

class DismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        MainActivity.isServiceDismissed = true
        stopLocationTrackingService()
    }

}
