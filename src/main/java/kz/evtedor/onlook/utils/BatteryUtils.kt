/*
 * Reads the battery level and handles the system's battery-optimization exemption. getBattery
 * reads the sticky battery broadcast, and isRequestBatteryOptimization reports whether the app is
 * already exempt. optimizeBattery opens the system request screen and sends an analytics event
 * when starting it throws.
 */
package kz.evtedor.onlook.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object BatteryUtils {

    fun getBattery(context: Context): Int {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Level over scale as a percentage; for example, level 45 of scale 50 gives 90.
        return ((level / scale.toFloat()) * 100).toInt()
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun optimizeBattery(context: Context?) {
        val intent = Intent()
        val packageName = context?.packageName
        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        intent.data = Uri.parse("package:" + packageName)
        try {
            context?.startActivity(intent)
        } catch (e: Exception) {
            AnalyticsUtils.sendBatteryOptimizationProblem()
        }

    }

    fun isRequestBatteryOptimization(context: Context?): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pkg = context?.packageName
            val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(pkg)
        } else {
            // Before Android M there is no optimization to ignore, so the app counts as exempt.
            return true
        }
    }
}
