/*
 * Runs the circle actions under Robolectric with native graphics, against a backend where two
 * devices act: Ann is the app's own device, and Bob is a second client that calls the same API
 * directly. CircleActionsBase gives every test a fresh harness, signs Bob up with a phone number,
 * and offers helpers to launch Ann signed in, wait for the map's rows, find rows by text, reach a
 * fragment's GoogleMap, send a location and drain started intents. Each test follows one order.
 * Bob sets up circles or positions through StandInDevice, then Ann's app is launched and driven
 * through its views. Results are then checked on screen, in the GoogleMap model, in started
 * intents and on the server, and screenshots are written under target/screens.
 */
package kz.evtedor.onlook.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.time.Duration
import java.util.Calendar
import kz.evtedor.onlook.App
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Day
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.TokenParams
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.invite.InviteNameFragment
import kz.evtedor.onlook.feature.invite.InvitePhotoFragment
import kz.evtedor.onlook.feature.join_create.ui.JoinCreatePartyFragment
import kz.evtedor.onlook.feature.map.adapter.TrailsDetailAdapter
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.party.join_party.JoinPartyFragment
import kz.evtedor.onlook.feature.profile.PermissionsFragment
import kz.evtedor.onlook.feature.sos.create.ui.CreateSosFragment
import kz.evtedor.onlook.feature.sos.created.ui.SosCreatedFragment
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.network.getGson
import kz.evtedor.onlook.network.interceptors.SignatureInterceptor
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** Jobs 19-23: join by code, call a member, a member's history, SOS and the invite link. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleActionsJobsTest : CircleActionsBase() {

    @Test
    fun joinByCodeOnJoinOrCreateScreenThenOnJoinScreen() {
        // Two circles of Bob's. Ann joins the first on the join-or-create screen, where the button
        // is waited on until the code makes it enabled, and the map must then select that circle.
        val family = bob.createCircle("Family")
        val work = bob.createCircle("Work")
        launchSignedIn()

        val joinCreate = harness.waitForScreen(JoinCreatePartyFragment::class.java)
        val joinButton = joinCreate.requireView().findViewById<TextView>(R.id.joinToPartyTextView)
        joinCreate.requireView().findViewById<EditText>(R.id.codeSquareField).setText(family.code)
        assertTrue(harness.waitUntil { joinButton.isEnabled })
        joinButton.performClick()
        val map = mapWithRows()
        assertEquals(family.id, map.selectedParty?.id)

        map.requireView().findViewById<View>(R.id.myPartyContainer).performClick()
        map.requireView().findViewById<View>(R.id.joinPartyTextView).performClick()
        val join = harness.waitForScreen(JoinPartyFragment::class.java)
        // The code is typed with spaces around it; the join must still succeed, so the screen
        // trims its input.
        join.requireView().findViewById<EditText>(R.id.codeEditTextView).setText(" ${work.code} ")
        join.requireView().findViewById<View>(R.id.joinPartyTextView).performClick()
        val partyList = mapWithRows().requireView().findViewById<RecyclerView>(R.id.partyRecyclerView)
        // Opens the circle list, which must then show both titles. The server must list Bob first
        // and then Ann in each circle.
        harness.screen()!!.requireView().findViewById<View>(R.id.myPartyContainer).performClick()
        assertTrue(harness.waitUntil { harness.texts(partyList).map { it.trim() }.containsAll(listOf("Family", "Work")) })
        harness.shot(File("target/screens/19-join-by-code.png"))
        assertEquals(listOf("Bob", "Ann"), bob.members(family))
        assertEquals(listOf("Bob", "Ann"), bob.members(work))
    }

    @Test
    fun callIconOnMemberRowDialsTheMember() {
        val family = bob.createCircle("Family")
        ann.signUp("Ann")
        ann.join(family)
        launchSignedIn()

        val row = row(mapWithRows(), "Bob")
        // The call icon on Bob's row must start ACTION_DIAL with a "tel:" URI built from the phone
        // Bob set at sign-up, read here as Ann's device sees it.
        row.findViewById<View>(R.id.phoneCallImageView).performClick()

        val dial = startedActivities().last { it.action == Intent.ACTION_DIAL }
        val phone = ann.api.getParty(ann.udid, family.id).blockingGet().data.members.first { it.name == "Bob" }.phone
        assertEquals("+77011234567", phone)
        assertEquals("tel:$phone", dial.dataString)
        harness.shot(File("target/screens/20-call-member.png"))
    }

    @Test
    fun historyShowsTrailsByDayATourAndDailyRoutesDayByDay() {
        val family = bob.createCircle("Family")
        ann.signUp("Ann")
        ann.join(family)
        // Positions are sent as triples: two at noon the day before yesterday, then six yesterday.
        // Yesterday has a stop at noon, moves at +900, +1200 and +1500 s, then stops until +2100
        // s.
        val yesterday = noon(-1)
        bob.send(43.30, 76.80, yesterday - 86400, 43.30, 76.80, yesterday - 86400 + 600,
            43.2389, 76.8897, yesterday, 43.2389, 76.8897, yesterday + 600,
            43.2500, 76.9000, yesterday + 900, 43.2600, 76.9100, yesterday + 1200,
            43.2700, 76.9200, yesterday + 1500, 43.2700, 76.9200, yesterday + 2100)
        launchSignedIn()
        val map = mapWithRows()
        // Set after the map is up, because the start replaces stored rights with the server's, and
        // the server never grants these.
        paidTrailRights()

        row(map, "Bob").performClick()
        val list = map.requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView)
        assertTrue(harness.waitUntil { harness.texts(list).contains("Yesterday") })
        // Each item maps to the day label for a Day, to the type for Trails, and to the owner's
        // name for a Device; expected are Bob, yesterday's point, tour and point, then the older
        // day with one point.
        assertEquals(listOf("Bob", "Yesterday", "point", "tour", "point", dayText(yesterday - 86400), "point"),
            (list.adapter as TrailsDetailAdapter).items.map { (it as? Day)?.day ?: (it as? Trails)?.type ?: (it as Device).owner!!.name })

        // Local noon plus 900 s and plus 1200 s gives the row text "12:15 - 12:20". Its tour is
        // one polyline of just those two positions.
        row(map, "12:15 - 12:20").findViewById<View>(R.id.tourImageView).performClick()
        assertEquals(listOf(LatLng(43.25, 76.90), LatLng(43.26, 76.91)), googleMap(map, R.id.mapView).polylines.single().points)
        assertTrue(harness.texts().any { it.endsWith("12:15 - 12:20") })
        harness.shot(File("target/screens/21-history-tour.png"))
        map.requireView().findViewById<View>(R.id.closeTourTextView).performClick()

        row(map, "Yesterday").findViewById<View>(R.id.dailyMapTextView).performClick()
        val day = map.requireView().findViewById<TextView>(R.id.dayTextView)
        // The daily route of yesterday is one polyline with 4 points. The previous day then shows
        // its single position, and next day goes back to yesterday.
        assertTrue(harness.waitUntil { day.isShown && day.text == "Yesterday" && googleMap(map, R.id.mapView).polylines.isNotEmpty() })
        assertEquals(4, googleMap(map, R.id.mapView).polylines.single().points.size)
        harness.shot(File("target/screens/21-history-daily.png"))
        map.requireView().findViewById<View>(R.id.previousDayTextView).performClick()
        assertTrue(harness.waitUntil { day.text == dayText(yesterday - 86400) })
        assertTrue(harness.waitUntil { googleMap(map, R.id.mapView).polylines.last().points == listOf(LatLng(43.30, 76.80)) })
        map.requireView().findViewById<View>(R.id.nextDayTextView).performClick()
        assertTrue(harness.waitUntil { day.text == "Yesterday" })
    }

    @Test
    fun sosCountsDownSendsTheAlertAndConfirmsWithAddressAndMarker() {
        val family = bob.createCircle("Family")
        ann.signUp("Ann")
        ann.join(family)
        launchSignedIn()
        mapWithRows()
        // The map needs a last location before SOS, so the address and marker can use it.
        sendOwnLocation(43.2389, 76.8897)

        harness.screen()!!.requireView().findViewById<View>(R.id.sosImageView).performClick()
        val countdown = harness.waitForScreen(CreateSosFragment::class.java)
        val timer = countdown.requireView().findViewById<TextView>(R.id.timerTextView)
        // The timer reads "00:SS"; after 2 s idle the seconds must have dropped but still be at
        // least 1. After 8 more seconds, 10 s in all, the alert is sent.
        val secondsLeft = { timer.text.toString().removePrefix("00:").toInt() }
        val before = secondsLeft()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(timer.text.toString(), secondsLeft() in 1 until before)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))

        val sent = harness.waitForScreen(SosCreatedFragment::class.java)
        val address = sent.requireView().findViewById<TextView>(R.id.addressTextView)
        // The address is the sent position as degrees with N and E. The single marker and the
        // backend's stored alert for the circle hold the same coordinates.
        assertTrue(harness.waitUntil { address.text == "43.2389° N, 76.8897° E" })
        assertEquals(LatLng(43.2389, 76.8897), googleMap(sent, R.id.sosMapView).markers.single().position)
        harness.shot(File("target/screens/22-sos-sent.png"))
        val alert = harness.backend.alerts(family.id).single()
        assertEquals("43.2389" to "76.8897", alert["latitude"] to alert["longitude"])

        // a lost connection when the countdown ends: the progress goes and the failure is shown
        sent.requireView().findViewById<View>(R.id.okButton).performClick()
        mapWithRows().requireView().findViewById<View>(R.id.sosImageView).performClick()
        harness.waitForScreen(CreateSosFragment::class.java)
        harness.backend.stop()
        // The backend is stopped during the second countdown. Once it ends, the error text must
        // show and no dialog holding a progress bar may still be up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(harness.waitUntil { App.instance.getString(R.string.something_went_wrong) in harness.texts(harness.activity.window.decorView) })
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.progressBar) != null })
    }

    @Test
    fun inviteLinkSignsUpANewUserJoinsAddsPhotoAndAsksLocation() {
        val family = bob.createCircle("Family")
        harness.launch()
        // The invite arrives as attribution data under the key "link"; the name screen must then
        // show the inviter's and the circle's names.
        App.instance.conversionDataListener.onAppOpenAttribution(mapOf("link" to family.inviteUrl))

        val invite = harness.waitForScreen(InviteNameFragment::class.java)
        assertTrue(harness.waitUntil { harness.texts().containsAll(listOf("Bob", "Family")) })
        invite.requireView().findViewById<EditText>(R.id.nameEditText).setText("Ann")
        invite.requireView().findViewById<View>(R.id.continueTextView).performClick()
        val photo = harness.waitForScreen(InvitePhotoFragment::class.java)
        // a photo picked, then deleted, is not sent
        val steps = AccountStartSteps(harness)
        // Granted ahead, so picking from the gallery goes straight to the chooser result and does
        // not stop at a permission request.
        shadowOf(steps.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        steps.tap(R.id.avatarView)
        steps.pickItem(1)
        steps.answerActivity(Activity.RESULT_OK, Intent().setData(steps.pictureFile(300, 200)))
        steps.runCrop()
        assertTrue(steps.until { steps.view(R.id.changePhotoTextView).isShown })
        steps.tap(R.id.changePhotoTextView)
        // Item 2 deletes the cropped picture, so the account made from the invite must end with a
        // null or empty photo.
        steps.pickItem(2)
        photo.requireView().findViewById<View>(R.id.continueTextView).performClick()

        harness.waitForScreen(PermissionsFragment::class.java)
        harness.shot(File("target/screens/23-invite-link.png"))
        assertEquals(listOf("Bob", "Ann"), bob.members(family))
        assertTrue(steps.serverAccount()!!.photo.isNullOrEmpty())
    }
}

/** Two members on the stand-in: Ann on this device (device-1), Bob on another (device-2). */
abstract class CircleActionsBase {
    protected lateinit var harness: AppHarness
    protected lateinit var ann: StandInDevice
    protected lateinit var bob: StandInDevice
    /**
     * A getter, so each access reads the Koin graph of the current test's harness.
     */
    protected val preferences: Preferences get() = GlobalContext.get().get()

    @Before fun setUp() {
        harness = AppHarness()
        ann = StandInDevice(harness, "device-1")
        bob = StandInDevice(harness, "device-2")
        // Bob's phone number is the one the call test expects to dial.
        bob.signUp("Bob", "+77011234567")
    }

    @After fun tearDown() {
        App.invitedUser = false   // a static the invite link sets: it would hold back the next test's splash
        harness.close()
        stopKoin()
    }

    /** Ann signed up on this device as after a sign-in, so the splash leads to the map. */
    protected fun launchSignedIn() {
        // The server account must exist before getAccount is called; its data is then stored, so
        // the app starts as already signed in.
        ann.signUp("Ann")
        preferences.setFirstOpening()
        preferences.setSubscriptionCancelLimit()
        preferences.setAccount(ann.api.getAccount(ann.udid).blockingGet().data)
        harness.launch()
    }

    /** The map once its member rows are shown. */
    protected fun mapWithRows(): MapFragment {
        val map = harness.waitForScreen(MapFragment::class.java)
        val list = map.requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView)
        // check throws "no member rows" instead of returning a map before a circle is selected and
        // Ann's row is shown.
        check(harness.waitUntil { map.selectedParty != null && harness.texts(list).contains("Ann") }) { "no member rows" }
        return map
    }

    /** The paid trail rights, set where the app stores rights (the stand-in never answers paid). */
    protected fun paidTrailRights() = preferences.setPermissions(setOf("getListGrantedTrail", "getListDailyTrail"))

    /** The row of the map's bottom list showing the text. */
    protected fun row(map: MapFragment, text: String): View {
        val list = map.requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView)
        // Only rows laid out as children of the list are searched, so a row scrolled out of view
        // is never found. The first matching row is returned.
        check(harness.waitUntil { (0 until list.childCount).any { text in harness.texts(list.getChildAt(it)) } }) { "no row $text in ${harness.texts(list)}" }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in harness.texts(it) }
    }

    protected fun googleMap(fragment: Fragment, id: Int): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        harness.waitUntil { map != null }
        return map!!
    }

    /** The location broadcast the tracking service sends. */
    protected fun sendOwnLocation(latitude: Double, longitude: Double) {
        val location = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
        // setPackage keeps the broadcast inside the app. The cast throws if the current screen is
        // not the map.
        harness.activity.sendBroadcast(Intent("CURRENT_LOCATION").putExtra("CURRENT_LOCATION", location).setPackage(harness.activity.packageName))
        check(harness.waitUntil { (harness.screen() as MapFragment).viewModel.lastLatLng != null })
    }

    /** The dialog the map shows under the tag "DIALOG", once it is of the type. */
    protected fun <T : DialogFragment> dialog(type: Class<T>): T {
        check(harness.waitUntil { type.isInstance(harness.activity.supportFragmentManager.findFragmentByTag("DIALOG")) }) { "no ${type.simpleName}" }
        return type.cast(harness.activity.supportFragmentManager.findFragmentByTag("DIALOG"))!!
    }

    protected fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(harness.activity).nextStartedActivity }.toList()

    /** Seconds at local noon, days from today. */
    protected fun noon(days: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis / 1000

    /**
     * Builds the app's day label, for example "<weekday>, 5 <month>". DAY_OF_WEEK runs 1 to 7 from
     * Sunday, hence the -1; MONTH already starts at 0.
     */
    protected fun dayText(seconds: Long): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = seconds * 1000 }
        val weekDays = App.instance.resources.getStringArray(R.array.name_week_days)
        val months = App.instance.resources.getStringArray(R.array.name_months)
        return "${weekDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]}, ${calendar.get(Calendar.DAY_OF_MONTH)} ${months[calendar.get(Calendar.MONTH)]}"
    }
}

/** A device on the backend stand-in with its own token, calling it through the app's Api and signature. */
class StandInDevice(harness: AppHarness, val udid: String) {
    /**
     * Starts empty, so the createToken call in init goes out with "Bearer " and no token. The
     * interceptor reads the field on every request, so later calls carry the new token.
     */
    private var token = ""
    val api: Api = Retrofit.Builder().baseUrl(harness.backend.baseUrl())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(getGson()))
        .client(OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
            .addInterceptor(SignatureInterceptor()).build())
        .build().create(Api::class.java)

    init {
        token = api.createToken(udid, TokenParams(udid, "", "Pixel", "android", "14", "", "en", "", "", "", "", "", ""))
            .blockingGet().data.token
    }

    /**
     * Create, log in, then patch the name and phone, in that order, each with blockingGet. A
     * failing call throws instead of letting the next step run.
     */
    fun signUp(name: String, phone: String = "") {
        api.createAccount(udid, CreateAccount(udid, "", "device")).blockingGet()
        api.login(udid, Login(udid, "", "device")).blockingGet()
        api.patchAccount(udid, PatchAccount(name = name, phone = phone)).blockingGet()
    }

    fun createCircle(title: String): Party = api.createParty(udid, CreateParty(title, "#3D2EB1")).blockingGet().data

    /**
     * Joins by the circle's code with the source "link".
     */
    fun join(party: Party) = api.joinToParty(udid, JoinParty(party.code, "link")).blockingGet()

    fun members(party: Party) = api.getParty(udid, party.id).blockingGet().data.members.map { it.name }

    /** Positions as the tracking service sends them (POST device/data): latitude, longitude, seconds, ... */
    fun send(vararg values: Number) = api.sendCoordinates(udid,
        values.toList().chunked(3).map { Coordinate(80, it[0].toDouble(), it[1].toDouble(), it[2].toLong()) }).blockingGet()
}
