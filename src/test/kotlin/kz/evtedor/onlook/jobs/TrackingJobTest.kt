/*
 * Tests that location tracking works end to end in Robolectric. Each test grants or withholds
 * location, opens the app the way a signed-in user would, and then runs the service intent the app
 * started through a ServiceController. GPS fixes are fed in through the shadow LocationManager.
 * The results are read back in three places: from the backend server through Api (trailPoints),
 * from the locally stored coordinate list in Preferences, and from the map's markers. The dismiss
 * test taps the notification's Stop action, and the boot test sends ACTION_BOOT_COMPLETED.
 * MainActivity.isServiceDismissed is static, so tearDown resets it after every test.
 */
package kz.evtedor.onlook.jobs

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.io.File
import kz.evtedor.onlook.App
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.MainActivity
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.tracking.services.LocationTrackingService
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.stubs.backend.BackendServer
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.startTrackingServiceIfPermissionGranted
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

/** Job 27: the location tracking service, its notification and dismiss action, and its start on boot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackingJobTest {
    private lateinit var harness: AppHarness
    /**
     * tearDown calls stopKoin, which drops the Koin graph, so these getters look up Koin's
     * instances on each use instead of holding ones from an earlier test.
     */
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val api: Api get() = GlobalContext.get().get()
    private val preferences: Preferences get() = GlobalContext.get().get()
    /**
     * Through this shadow, tests simulate fixes and check which listeners are still registered for
     * updates.
     */
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Every test gets a fresh harness, and tearDown closes it.
     */
    @Before fun setUp() { harness = AppHarness() }

    @After fun tearDown() {
        MainActivity.isServiceDismissed = false // lives as long as the process, which outlives a test here
        harness.close()
        stopKoin()
    }

    @Test
    fun locationsGoToTheServerAndToTheMapAsTheOwnDevice() {
        val service = startTrackingAsTheAppDoes()
        // The service went to the foreground with the app's tracking notification id.
        assertEquals(Constants.Notification.NOTIFICATION_ID, shadowOf(service.get()).lastForegroundNotificationId)

        // The two fixes are 60 seconds apart, and location() converts the seconds to milliseconds
        // and nanoseconds.
        locationManager.simulateLocation(location(43.2389, 76.8897, 1700000000))
        locationManager.simulateLocation(location(43.25, 76.9, 1700000060))

        assertTrue(harness.waitUntil { trailPoints().size >= 2 })
        // The condition never holds, so this waits the full 300 ms for any late or repeated
        // upload. If a fix were sent twice, the next line would find three points instead of two.
        harness.waitUntil(300) { false }
        assertEquals(listOf(Triple(43.2389, 76.8897, 1700000000L), Triple(43.25, 76.9, 1700000060L)), trailPoints())
        assertEquals(100, api.getAccountDevice("device-1").blockingGet().data.single().battery)
        // Once the server has taken both fixes, nothing is left waiting locally.
        assertEquals(emptyList<Any>(), preferences.getCoordinatesList())
        val map = harness.screen()!!.childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        var googleMap: GoogleMap? = null
        map.getMapAsync { googleMap = it }
        assertTrue(harness.waitUntil { googleMap?.markers?.any { it.title == "MARKER_TYPE_USER" } == true })
        // The own-device marker sits at the latest fix (43.25, 76.9), not the first one.
        assertEquals(LatLng(43.25, 76.9), googleMap!!.markers.single { it.title == "MARKER_TYPE_USER" }.position)
        harness.shot(File("target/screens/tracking-map.png"))
    }

    @Test
    fun dismissStopsTrackingUntilTheAppIsOpenedAgain() {
        val service = startTrackingAsTheAppDoes()
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The notification offers exactly one action, and its title is Stop.
        assertEquals("Stop", notification.actions.single().title)

        // Sending the PendingIntent does what tapping Stop does.
        notification.actions.single().actionIntent.send()
        harness.waitUntil(300) { false }

        // The service both stopped itself and left the foreground.
        assertTrue(shadowOf(service.get()).isStoppedBySelf && shadowOf(service.get()).isForegroundStopped)
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // An empty listener list means location updates were unregistered.
        assertEquals(emptyList<Any>(), locationManager.locationUpdateListeners)
        // Clearing the started services means the assertion below sees only the start attempted on
        // the next line.
        shadowOf(app).clearStartedServices()
        startTrackingServiceIfPermissionGranted() // as the map does each time it opens
        // The dismissal is remembered for the process (see tearDown), so the start is refused even
        // though permission is still granted.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun bootStartsTrackingOnlyWhenLocationIsPermitted() {
        // The binding is registered before any broadcast, the same way as in
        // startTrackingAsTheAppDoes.
        bindableService()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        harness.waitUntil(300) { false }
        // Without location permission, boot starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        grantLocation()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        harness.waitUntil(300) { false }
        // After the grant, the same broadcast starts the tracking service.
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun whatTheServerDidNotTakeGoesWithTheNextLocation() {
        startTrackingAsTheAppDoes()
        // The port is kept so a new server can come back at the same address the Api already uses.
        val port = harness.backend.port()
        harness.backend.stop() // no connection
        locationManager.simulateLocation(location(43.2389, 76.8897, 1700000000))
        assertTrue(harness.waitUntil { preferences.getCoordinatesList().size == 1 })
        // A further second passes and the list still holds exactly one entry, so the failed fix
        // was neither dropped nor stored twice.
        harness.waitUntil(1000) { false }
        assertEquals(1, preferences.getCoordinatesList().size)

        // The new server has no account or party, so the next three calls recreate them.
        // trailPoints needs a party to read from.
        val backend = BackendServer.start(port) // back, knowing nothing of before
        try {
            api.createAccount("device-1", CreateAccount("device-1", "", "device")).blockingGet()
            api.login("device-1", Login("device-1", "", "device")).blockingGet()
            api.createParty("device-1", CreateParty("Home", "#E65D72")).blockingGet()
            locationManager.simulateLocation(location(43.25, 76.9, 1700000060))
            assertTrue(harness.waitUntil { trailPoints().size == 2 })
            // The stored fix went out together with the new one, so the server holds both, ordered
            // 1700000000 then 1700000060.
            assertEquals(listOf(1700000000L, 1700000060L), trailPoints().map { it.third })
            // The local list empties only once the server has accepted the upload.
            assertTrue(harness.waitUntil { preferences.getCoordinatesList().isEmpty() })
        } finally {
            // Only this server needs stopping here, since harness.backend was already stopped
            // above.
            backend.stop()
        }
    }

    // ---- helpers

    private fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Location is permitted and the app opens on the map, which starts the service (LocationUtils); the host
     * (Robolectric) does not run started services, so the intent the app started runs here, and binds as the app binds.
     */
    private fun startTrackingAsTheAppDoes(): ServiceController<LocationTrackingService> {
        // Permission is granted first because the map starts the service only when location is
        // permitted. The binding is set up before launch so the app's bind finds the service.
        grantLocation()
        val service = bindableService()
        SignedInOnMap.launch(harness)
        // peekNextStartedService reads the intent without removing it from the queue.
        val started = shadowOf(app).peekNextStartedService()
        assertEquals(LocationTrackingService::class.java.name, started.component!!.className)
        // Start flags are 0 and the start id is 1, the first start of this service.
        return service.withIntent(started).create().startCommand(0, 1)
    }

    /** The service the app binds to once it started it (the host binds to nothing it was not given). */
    private fun bindableService() = Robolectric.buildService(LocationTrackingService::class.java).also {
        // The binder from onBind is what the app receives when it binds to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationTrackingService::class.java), it.get().onBind(null))
    }

    private fun location(latitude: Double, longitude: Double, seconds: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        // Both clocks are derived from the same seconds, so they agree. For example, 1700000000 s
        // gives a time of 1700000000000 ms.
        this.latitude = latitude; this.longitude = longitude; time = seconds * 1000; elapsedRealtimeNanos = seconds * 1_000_000_000
    }

    /** The positions the server holds for this device, read back as the trails of its member (latitude, longitude, seconds). */
    private fun trailPoints(): List<Triple<Double, Double, Long>> {
        // The first party is read, and within it the single member that has a device marked as
        // this one.
        val party = api.getPartyList("device-1").blockingGet().data.first()
        val me = party.members.single { member -> member.deviceList!!.any { it.me } }
        val trails = api.getTrailsInformation("device-1", party.id, me.id, "device-1", hashMapOf()).blockingGet().data
        // Points are sorted by timestamp, so the result does not depend on how the server groups
        // or orders trails.
        return trails.flatMap { it.points }.map { Triple(it.latitude, it.longitude, it.timestamp) }.sortedBy { it.third }
    }
}
