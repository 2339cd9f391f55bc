/*
 * Keeps one process-wide binding to the location tracking service. The service is started and
 * bound once both location permissions are granted, and the connection stores the bound instance
 * in a file-level variable. The stop routine uses that instance to halt updates before unbinding
 * and stopping the service. The file also formats a great-circle distance between two fixes and
 * reports whether the GPS provider is on.
 */
package kz.evtedor.onlook.utils

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import kz.evtedor.onlook.App
import kz.evtedor.onlook.MainActivity
import kz.evtedor.onlook.R
import kz.evtedor.onlook.feature.tracking.services.LocationTrackingService
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Null until a bind connects, in which case the stop routine skips its update call.
 */
private var gpsService: LocationTrackingService? = null

private val serviceConnection: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        if (className.className.endsWith("LocationTrackingService")) {
            // The cast assumes the service's binder type, which exposes the running service
            // instance.
            gpsService = (service as LocationTrackingService.LocationServiceBinder).service
        }
    }

    override fun onServiceDisconnected(className: ComponentName) {
        if (className.className == "LocationTrackingService") {
            gpsService = null
        }
    }
}

/**
 * Haversine distance, or "-" when either fix is missing. Under one radius unit the distance is
 * shown in thousandths: d = 0.4 gives the meter string with 400, while d = 2.6 rounds to the
 * kilometer string with 3.
 */
fun getDistance(context: Context, startLoc: Location?, endLoc: Location?): String {
    return if (startLoc == null || endLoc == null) {
        "-"
    } else {
        val lat1 = startLoc.latitude
        val lon1 = startLoc.longitude
        val lat2 = endLoc.latitude
        val lon2 = endLoc.longitude
        val earthRadius = Constants.Values.EARTH_RADIUS // Radius of the earth in km
        val dLat =
            degreesToRadians(lat2 - lat1)
        val dLon = degreesToRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                (sin(dLon / 2) *
                        sin(dLon / 2) *
                        cos(degreesToRadians(lat1)) *
                        cos(degreesToRadians(lat2)))
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val d = earthRadius * c
        if (d < 1) {
            context.resources.getString(R.string.meter, (d * 1000).roundToLong())
        } else {
            context.resources.getString(R.string.kilometer, d.roundToLong())
        }
    }
}

private fun degreesToRadians(deg: Double): Double {
    return deg * PI / 180
}

/**
 * Only the GPS provider is checked, so network-based location being on does not make this true.
 */
fun isGpsStatusOn(context: Context): Boolean {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

fun startTrackingServiceIfPermissionGranted() {
    // A dismissal flag on the main activity suppresses restarting the service.
    if (MainActivity.isServiceDismissed) {
        return
    }
    if (ContextCompat.checkSelfPermission(
            App.applicationContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PermissionChecker.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(
            App.applicationContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PermissionChecker.PERMISSION_GRANTED
    ) {
        // Starting the service first keeps it running on its own, apart from the binding. Binding
        // then fills the shared instance through the connection. The running check prevents a
        // second start and bind.
        if (!isLocationTrackingServiceRunning()) {
            val serviceIntent =
                Intent(App.applicationContext(), LocationTrackingService::class.java)
            App.applicationContext().startService(serviceIntent)
            App.applicationContext().bindService(
                serviceIntent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }
}

fun isLocationTrackingServiceRunning(): Boolean {
    val manager =
        App.applicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    for (service in manager.getRunningServices(Int.MAX_VALUE)) {
        if (LocationTrackingService::class.java.name == service.service.className) {
            return true
        }
    }
    return false
}

fun stopLocationTrackingService() {
    gpsService?.stopLocationUpdates()
    // unbindService throws when nothing is bound, so that failure is swallowed. stopService then
    // ends the started service.
    try {
        App.applicationContext().unbindService(serviceConnection)
    } catch (ignore: Exception) {
    }
    val serviceIntent = Intent(
        App.applicationContext(),
        LocationTrackingService::class.java
    )
    App.applicationContext().stopService(serviceIntent)
}

/**
 * A null context raises NullPointerException rather than returning false. Both fine and coarse
 * permissions must be granted.
 */
fun hasLocationPermission(context: Context?): Boolean {
    return if (context == null) {
        throw NullPointerException()
    } else {
        (ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }
}
