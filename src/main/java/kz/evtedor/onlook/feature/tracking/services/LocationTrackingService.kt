/*
 * The service posts its foreground notification when created, then listens to every enabled
 * provider except the passive one at the stored interval. Each fix goes two ways: a broadcast
 * inside the app, and a Coordinate appended to the list kept in Preferences. That whole list is
 * sent and is cleared only on a code 0 answer. Sends run on RxJava's single scheduler and are held
 * in a CompositeDisposable that onDestroy clears. Clients bound through LocationServiceBinder can
 * end tracking with stopLocationUpdates.
 */
package kz.evtedor.onlook.feature.tracking.services

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.tracking.receivers.DismissReceiver
import kz.evtedor.onlook.network.repository.TrackingRepository
import kz.evtedor.onlook.utils.BatteryUtils
import kz.evtedor.onlook.utils.Constants
import org.koin.android.ext.android.inject

/**
 * Runs in the foreground while location is shared: each location is buffered as a Coordinate and
 * the buffer sent to device/data, and the location is broadcast as "CURRENT_LOCATION" for the map.
 */
class LocationTrackingService : Service(), LocationListener {

    private val preferences: Preferences by inject()
    private val trackingRepository: TrackingRepository by inject()
    private val binder = LocationServiceBinder()
    private val disposables = CompositeDisposable()
    private var locationManager: LocationManager? = null

    /**
     * A bound client gets this service object itself, which lets it call stopLocationUpdates
     * directly.
     */
    inner class LocationServiceBinder : Binder() {
        val service: LocationTrackingService
            get() = this@LocationTrackingService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        // The notification is posted before updates are requested, so the service is already in
        // the foreground when the first fix arrives.
        startForeground(Constants.Notification.NOTIFICATION_ID, createNotification())
        startLocationUpdates()
    }

    /**
     * Sticky, so the system recreates a killed service, and onCreate then posts the notification
     * and requests updates again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        locationManager?.removeUpdates(this)
        disposables.clear()
        super.onDestroy()
    }

    private fun createNotification(): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating one that already exists adds no second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(Constants.Notification.NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 and an explicit intent. The immutable flag keeps the dismiss action from
        // being altered by whoever fires it.
        val dismiss = PendingIntent.getBroadcast(
            this, 0, Intent(this, DismissReceiver::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, Constants.Notification.NOTIFICATION_CHANNEL)
            .setSmallIcon(R.drawable.ic_location)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.tracking_notification_text))
            .addAction(0, getString(R.string.tracking_notification_dismiss), dismiss)
            .build()
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = manager
        // The stored interval is in seconds, so 30 becomes 30000 ms. A minimum distance of 0
        // leaves time as the only limit.
        val interval = preferences.getLocationUpdateRequestInterval() * 1000L
        // Not the passive provider: it hands on the fixes of the others, so each would come twice.
        for (provider in manager.getProviders(true) - LocationManager.PASSIVE_PROVIDER) {
            // Only providers enabled at this moment are requested, and onProviderEnabled adds none
            // later.
            manager.requestLocationUpdates(provider, interval, 0f, this)
        }
    }

    /**
     * Stops listening, removes the notification and ends the service. Pending sends are cleared
     * only when onDestroy follows.
     */
    fun stopLocationUpdates() {
        locationManager?.removeUpdates(this)
        stopForeground(true)
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        // The package set on the intent keeps the broadcast inside this app.
        sendBroadcast(Intent("CURRENT_LOCATION").putExtra("CURRENT_LOCATION", location).setPackage(packageName))
        // Location time is in milliseconds and is stored in seconds, so 1700000000123 becomes
        // 1700000000.
        val coordinate = Coordinate(BatteryUtils.getBattery(this), location.latitude, location.longitude, location.time / 1000)
        // Buffered and sent on one thread, one send at a time, so no send repeats what an earlier one took.
        disposables.add(
            Single.defer {
                val coordinates = preferences.getCoordinatesList()
                coordinates.add(coordinate)
                preferences.setCoordinatesList(coordinates)
                trackingRepository.sendCoordinates(coordinates)
            }
                .subscribeOn(Schedulers.single())
                .subscribe({ response ->
                    // The buffer leaves only when the server took it; else it goes with the next location.
                    if (response.code == 0) {
                        preferences.setCoordinatesList(ArrayList())
                    }
                }, {})
        )
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}
}
