/*
 * Robolectric tests that drive the app's circle screens through AppHarness and check each step
 * both on screen and on the server. All server state is set up and read back through the app's own
 * Api, called as one of several devices. on() swaps the device id and its saved token around each
 * call and restores the app's own device afterwards. Screen helpers wait for a fragment, idle the
 * main looper after each tap and read texts, list rows and map markers. Each test signs in first,
 * builds circles and members, launches the map, then walks a job or a rule through taps, back
 * keys, dialogs and the server's answers.
 */
package kz.evtedor.onlook.jobs

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.Single
import java.io.File
import java.time.Duration
import kz.evtedor.onlook.App
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.authorization.ui.AuthorizationFragment
import kz.evtedor.onlook.feature.colors.ui.ColorsFragment
import kz.evtedor.onlook.feature.join_create.ui.JoinCreatePartyFragment
import kz.evtedor.onlook.feature.map.CustomMapSupportFragment
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.members.add_members.AddMembersFragment
import kz.evtedor.onlook.feature.members.members.MembersFragment
import kz.evtedor.onlook.feature.party.create_party.CreatePartyFragment
import kz.evtedor.onlook.feature.party.edit_party.PartyEditFragment
import kz.evtedor.onlook.feature.party.join_party.JoinPartyFragment
import kz.evtedor.onlook.feature.subscription.s_default.ui.DefaultSubscriptionFragment
import kz.evtedor.onlook.feature.tracking.services.LocationTrackingService
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.utils.DateTimeUtils
import kz.evtedor.onlook.utils.getDistance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 13-18: the map of a circle, switching, creating, editing, members and invites. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CircleJobsTest {
    /**
     * A new harness is made in setUp for each test, and tearDown closes it.
     */
    private lateinit var harness: AppHarness
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * A getter rather than a stored value, so every use resolves from the Koin context that is
     * current, which tearDown stops after each test.
     */
    private val api: Api get() = GlobalContext.get().get()
    private val preferences: Preferences get() = GlobalContext.get().get()
    /**
     * Each device id maps to the auth token it last held, so that every simulated device keeps its
     * own session between calls.
     */
    private val tokens = mutableMapOf("device-1" to "")

    @Before fun setUp() {
        harness = AppHarness()
        // Location permissions are granted up front, so the map can start tracking without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The host binds the tracking service the map starts, and refuses to unbind a connection never bound.
        val tracking = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        // Any bind to the tracking service's component gets the binder of a service instance
        // created here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationTrackingService::class.java), tracking.onBind(null))
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true)
    }

    @After fun tearDown() {
        closeApp()
        // The activity is torn down before the harness is closed and before Koin is stopped.
        harness.close()
        stopKoin()
    }

    // ---- the stand-in's state, through the app's Api as any device

    /** The app's Api called as device udid: ANDROID_ID switched, each device keeping its own token. */
    private fun <T> on(udid: String, call: Api.(String) -> Single<ResponseWrapper<T>>): ResponseWrapper<T> {
        // The app's current token is kept aside so that it can be put back after the call.
        val token = preferences.getAuthToken()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, udid)
        // A device with no entry yet gets the same default as device-1's starting entry.
        preferences.setAuthToken(tokens[udid] ?: "")
        try {
            // The call runs synchronously; blockingGet rethrows an error from the Single.
            return api.call(udid).blockingGet()
        } finally {
            // The token is read back before anything is restored, because a login through this
            // call may have replaced it.
            tokens[udid] = preferences.getAuthToken()
            // The finally block always returns the app to device-1 and its own token, even when
            // the call throws.
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
            preferences.setAuthToken(token)
        }
    }

    private fun signUp(udid: String, name: String) {
        // An account is created, then logged in (which stores the device's token through on), then
        // given a display name, in that order.
        on(udid) { createAccount(it, CreateAccount(it, "", "device")) }
        on(udid) { login(it, Login(it, "", "device")) }
        on(udid) { patchAccount(it, PatchAccount(name = name)) }
    }

    /** The app's user Ann on device-1, saved as after a sign-in, so that the splash opens the map. */
    private fun signedIn() {
        signUp("device-1", "Ann")
        preferences.setAuthToken(tokens["device-1"]!!)
        // The saved account is read from the server, so the app starts with the same data the
        // server holds.
        preferences.setAccount(on("device-1") { getAccount(it) }.data)
        preferences.setFirstOpening()
        preferences.setSubscriptionCancelLimit()
    }

    private fun circle(udid: String, title: String, color: String) = on(udid) { createParty(it, CreateParty(title, color)) }.data

    private fun join(udid: String, name: String, party: Party) {
        signUp(udid, name)
        on(udid) { joinToParty(it, JoinParty(party.code, "code")) }
    }

    /**
     * The timestamp is in seconds, secondsAgo before now. With the default battery of 57, the map
     * row shows "57 %".
     */
    private fun moveTo(udid: String, latitude: Double, longitude: Double, secondsAgo: Long, battery: Int = 57) =
        on(udid) { sendCoordinates(it, listOf(Coordinate(battery, latitude, longitude, System.currentTimeMillis() / 1000 - secondsAgo))) }

    private fun serverCircles(udid: String = "device-1") = on(udid) { getPartyList(it) }.data

    // ---- the screens

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * After the screen appears, one more second of idling lets its first loads and animations
     * settle.
     */
    private fun <T : Fragment> open(type: Class<T>): T = harness.waitForScreen(type).also { idle(1000) }

    /**
     * Throws if no screen is present, because of the !! on the harness's current fragment.
     */
    private fun view(): View = harness.screen()!!.requireView()

    /** A tap, which a user can only make on a view shown. */
    private fun tap(view: View) {
        // Fails with IllegalStateException naming the view if it is hidden, so a test cannot pass
        // by clicking something a user could not reach.
        check(view.isShown) { "not shown: $view" }
        view.performClick()
        idle(1000)
    }

    /**
     * Searches from the current screen's root by default. A grid cell or list row can be passed as
     * the root instead.
     */
    private fun click(id: Int, root: View = view()) = tap(root.findViewById(id))

    private fun type(id: Int, text: String) = view().findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = view().findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = view().findViewById<View>(id).isShown

    /** The texts on the whole window: the screen and its snack bars. */
    private fun windowTexts() = harness.texts(harness.activity.window.decorView)

    private fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(1000)
    }

    private fun back() {
        // A down and an up key event together make one back press, as the activity receives it
        // from a key.
        harness.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        harness.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle(1000)
    }

    /**
     * Only the rows currently attached to the RecyclerView are returned, not every adapter item.
     */
    private fun rows(id: Int): List<View> = view().findViewById<RecyclerView>(id).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    private fun rowTexts(id: Int) = rows(id).map { harness.texts(it) }

    private fun clickRow(id: Int, text: String, target: Int? = null) {
        // Takes the first row with the given text anywhere in its views, and throws
        // NoSuchElementException when no row has it.
        val row = rows(id).first { text in harness.texts(it) }
        // Taps the whole row, or the child with the target id inside that row.
        tap(if (target == null) row else row.findViewById(target))
    }

    private fun googleMap(): GoogleMap {
        // getMapAsync hands over the map in a callback, so the map is null until the looper runs
        // it below.
        var map: GoogleMap? = null
        ((harness.screen() as MapFragment).childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment).getMapAsync { map = it }
        idle()
        // Fails here if the callback did not run during the idle.
        return map!!
    }

    /**
     * Markers keyed by title. When two markers share a title, associate keeps the last one.
     */
    private fun markers() = googleMap().markers.associate { it.title to (it.position.latitude to it.position.longitude) }

    private fun broadcastLocation(latitude: Double, longitude: Double) {
        val location = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
        // The same action string is used as the extra's key, and the package is set so that only
        // this app receives the broadcast.
        app.sendBroadcast(Intent("CURRENT_LOCATION").putExtra("CURRENT_LOCATION", location).setPackage(app.packageName))
        idle()
    }

    /** The map opened from the launcher, once the members' rows are shown. */
    private fun launchMap(rowCount: Int): MapFragment {
        harness.launch()
        val map = open(MapFragment::class.java)
        // Fails with the row texts shown when the list never reaches the expected count, which
        // makes a wrong count readable in the failure.
        check(harness.waitUntil { rows(R.id.locationsRecyclerView).size == rowCount }) { "rows: ${rowTexts(R.id.locationsRecyclerView)}" }
        idle(1000)
        return map
    }

    /** From the map: the circles sheet, the circle's edit icon, its edit screen (two members), its members list. */
    private fun openMembers(title: String) {
        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, title, R.id.editImageView)
        open(PartyEditFragment::class.java)
        // The wait's result is not checked; it only gives the edit screen time to load the count
        // before the members row is tapped.
        harness.waitUntil { text(R.id.membersCountTextView) == "2" }
        click(R.id.membersLayoutView)
        open(MembersFragment::class.java)
    }

    /** The user leaves the app for good and opens it again from the launcher. */
    private fun relaunch(rowCount: Int) {
        closeApp()
        launchMap(rowCount)
    }

    private fun closeApp() {
        // runCatching covers the case where the harness has no activity yet. Only an activity that
        // is not already destroyed is taken through pause, stop and destroy, so that tearDown can
        // run after relaunch or after the activity finished.
        if (runCatching { !harness.activity.isDestroyed }.getOrDefault(false)) harness.controller.pause().stop().destroy()
    }

    /**
     * Saves a picture of the screen as a PNG under target/screens, named after the step.
     */
    private fun shot(name: String) = harness.shot(File("target/screens/$name.png"))

    // ---- one test per job

    @Test
    fun job13_mapShowsMembersOwnDevicePlacesAndRefreshes() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        moveTo("device-2", 43.25, 76.95, 120)
        // Adds a place to the circle, which should appear on the map as a point marker.
        on("device-1") { createPlace(it, family.id, PlaceCreateItem("School", "43.24", "76.94", 100, "School street", family.id, "school")) }

        launchMap(2)
        // The circle title is shown with a space on each side.
        assertEquals(" Family ", text(R.id.partyTextView))
        // Bob's row lists name, device model, coordinates, battery, distance and last seen. The
        // distance is "-" because the own location is not known yet, and 120 seconds ago reads as
        // two minutes.
        assertEquals(listOf("Bob", "robolectric robolectric", "43.2500° N, 76.9500° E", "57 %", "-", " 2 minutes ago "),
            rowTexts(R.id.locationsRecyclerView)[1])
        // Member markers are titled by device id, so a member's marker is found by its device id.
        assertEquals(43.25 to 76.95, markers()["device-2"])
        harness.waitUntil { "MARKER_TYPE_POINT" in markers() } // the places answer follows the members'
        assertEquals(43.24 to 76.94, markers()["MARKER_TYPE_POINT"])
        // a row view that showed Bob, bound again to the own device, keeps none of Bob's fields
        val list = view().findViewById<RecyclerView>(R.id.locationsRecyclerView)
        // The unchecked cast gives raw access to the adapter, so a holder can be created and bound
        // by hand.
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding one holder first to position 1 and then to position 0 mimics a recycled row. Its
        // fields must then match the real row 0, with nothing left over from row 1.
        val reused = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 1); adapter.bindViewHolder(it, 0) }
        val fields = { row: View -> listOf(R.id.batteryTextView, R.id.phoneModelTextView, R.id.distanceTextView).map { row.findViewById<TextView>(it).text.toString() } }
        assertEquals(fields(rows(R.id.locationsRecyclerView)[0]), fields(reused.itemView))

        broadcastLocation(43.25, 76.96)
        assertEquals(43.25 to 76.96, markers()["MARKER_TYPE_USER"])

        // Bob moves 0.005° north and reports battery 40. The next periodic refresh within the 30
        // seconds idled below should show both.
        moveTo("device-2", 43.255, 76.96, 60, battery = 40)
        idle(30_000)
        assertTrue(harness.waitUntil { markers()["device-2"] == 43.255 to 76.96 })
        // The own location from the broadcast above is 43.25, 76.96, and 0.005° of latitude is
        // about 556 m, which is the distance the row must show.
        assertTrue(harness.waitUntil { rowTexts(R.id.locationsRecyclerView)[1].contains("556 m") })
        assertTrue(rowTexts(R.id.locationsRecyclerView)[1].contains("40 %"))
        BottomSheetBehavior.from(view().findViewById<View>(R.id.bottom_sheet)).state = BottomSheetBehavior.STATE_EXPANDED
        idle(1000)
        shot("job13-map")

        // the circle deleted elsewhere, then chosen in the top sheet: the progress does not stay
        on("device-1") { deleteParty(it, family.id) }
        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Family", R.id.itemContainer)
        assertTrue(harness.waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.progressBar) != null } })
    }

    @Test
    fun job14_switchCircleFromTheTopSheet() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        val work = circle("device-1", "Work", "#3D2EB1")
        join("device-2", "Bob", family)
        join("device-3", "Carl", work)
        moveTo("device-3", 43.3, 76.9, 60)
        // Family is selected before launch, so the switch below starts from Family's two members.
        preferences.setSelectedPartyId(family.id)
        launchMap(2)

        click(R.id.myPartyContainer)
        // Each circle row starts with its title and its code, in server order.
        assertEquals(listOf(listOf("Family", "Code: ${family.code}"), listOf("Work", "Code: ${work.code}")), rowTexts(R.id.partyRecyclerView).map { it.take(2) })
        clickRow(R.id.partyRecyclerView, "Work", R.id.itemContainer)

        // The member list is rebuilt for Work: the user first, then Work's other member.
        assertTrue(harness.waitUntil { rowTexts(R.id.locationsRecyclerView).map { it.first() } == listOf("Ann", "Carl") })
        assertEquals(" Work ", text(R.id.partyTextView))
        assertEquals(43.3 to 76.9, markers()["device-3"])
        assertEquals(work.id, preferences.getSelectedPartyId())
        // Switching only changes the selection; server membership is as it was.
        assertEquals(listOf("Ann", "Carl"), serverCircles().first { it.id == work.id }.members.map { it.name })
        shot("job14-switch")
    }

    @Test
    fun job15_createCircleWithANameAndAFreeColour() {
        signedIn()
        circle("device-1", "Family", "#E65D72")
        launchMap(1)

        click(R.id.myPartyContainer)
        click(R.id.createPartyTextView)
        open(CreatePartyFragment::class.java)
        type(R.id.partyNameEditText, "School")
        click(R.id.partyColorLayoutView)
        open(ColorsFragment::class.java)
        val grid = view().findViewById<GridView>(R.id.gridView)
        // Tapping the first colour cell only shows a toast, and the next step picks the third
        // cell, which creates the circle with the colour asserted below.
        click(R.id.customCircleView, grid.getChildAt(0))
        assertEquals(app.getString(R.string.color_chosen_notification), ShadowToast.getTextOfLatestToast())
        click(R.id.customCircleView, grid.getChildAt(2))

        open(CreatePartyFragment::class.java)
        // The name typed before choosing a colour is still there when the create screen returns.
        assertEquals("School", text(R.id.partyNameEditText))
        click(R.id.doneTextView)
        open(MapFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.partyTextView) == " School " })
        val school = serverCircles().first { it.title == "School" }
        assertEquals("#1E8449", school.color)
        // A newly created circle becomes the selected one.
        assertEquals(school.id, preferences.getSelectedPartyId())
        shot("job15-created")
    }

    @Test
    fun job16_editCircleNameAndColour() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        launchMap(1)

        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Family", R.id.editImageView)
        open(PartyEditFragment::class.java)
        harness.waitUntil { text(R.id.partyNameEditView) == "Family" }
        type(R.id.partyNameEditView, "Home")
        click(R.id.selectPartyColorLayoutView)
        open(ColorsFragment::class.java)
        // The fifth cell of the colour grid is picked, and the colour checked on the server must
        // be that cell's value.
        click(R.id.customCircleView, view().findViewById<GridView>(R.id.gridView).getChildAt(4))

        open(PartyEditFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.partyNameEditView) == "Home" })
        click(R.id.readyTextView)
        open(MapFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.partyTextView) == " Home " })
        val saved = serverCircles().single()
        // The edit keeps the circle's id and changes only its title and colour.
        assertEquals(family.id to "Home", saved.id to saved.title)
        assertEquals("#1565C0", saved.color)
        shot("job16-edited")
    }

    @Test
    fun job17_adminKicksAMemberFromTheMembersList() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        launchMap(2)

        openMembers("Family")
        assertEquals(listOf(listOf("Ann"), listOf("Bob")), rowTexts(R.id.membersRecyclerView))
        // The edit button switches the members list into a mode where delete icons are shown.
        click(R.id.editTextView)
        clickRow(R.id.membersRecyclerView, "Bob", R.id.deleteImageView)
        confirm()

        assertTrue(harness.waitUntil { rowTexts(R.id.membersRecyclerView) == listOf(listOf("Ann")) })
        assertEquals(app.getString(R.string.edit_profile_deleted_successfully), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Ann"), serverCircles().single().members.map { it.name })
        // The removed member's own device now sees no circles at all.
        assertTrue(serverCircles("device-2").isEmpty())
        shot("job17-kicked")
    }

    @Test
    fun job18_inviteShowsTheCodeAndSharesTheLink() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        launchMap(1)

        click(R.id.addMemberContainer)
        open(AddMembersFragment::class.java)
        assertEquals(family.code, text(R.id.codeTextView))
        shot("job18-invite")
        click(R.id.sendCodeTextView)

        // Drains every activity started since the last check, until the shadow returns null.
        val started = generateSequence { shadowOf(harness.activity).nextStartedActivity }.toList()
        // Sharing goes through a chooser that wraps an ACTION_SEND intent, and the inner intent is
        // read from EXTRA_INTENT.
        val share = started.single { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        val server = serverCircles().single()
        assertEquals(server.inviteUrl, share.getStringExtra(Intent.EXTRA_TEXT))
        // The shared link is the server's invite URL, and that URL ends with the circle's code.
        assertTrue(server.inviteUrl.endsWith("/${family.code}"))
    }

    // ---- the rules these jobs rest on

    @Test
    fun deletingAsAdminAndLeavingAsMemberEndOnJoinOrCreate() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        signUp("device-3", "Carl")
        val work = circle("device-3", "Work", "#3D2EB1")
        // The app user joins Carl's circle as a plain member, so the same user is admin in Family
        // and member in Work.
        on("device-1") { joinToParty(it, JoinParty(work.code, "code")) }
        preferences.setSelectedPartyId(family.id)
        launchMap(2)

        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Family", R.id.editImageView)
        open(PartyEditFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.deleteTextView) == app.getString(R.string.edit_party_delete_party) })
        // a delete declined stays declined when the screen comes back from the members list
        click(R.id.deleteTextView)
        // The negative button declines the delete, so the dialog is dismissed with nothing
        // deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        click(R.id.membersLayoutView)
        open(MembersFragment::class.java)
        click(R.id.closeTextView)
        open(PartyEditFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.membersCountTextView) == "2" })
        // No delete confirmation may be showing after the edit screen comes back from the members
        // list.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && (it as? AlertDialog)?.let { shadowOf(it).message.toString() } == app.getString(R.string.edit_party_delete_notification) })
        click(R.id.deleteTextView)
        assertEquals(app.getString(R.string.edit_party_delete_notification), dialogMessage())
        confirm()
        open(MapFragment::class.java)
        // After deleting the selected circle, the map falls back to the remaining circle.
        assertTrue(harness.waitUntil { text(R.id.partyTextView) == " Work " })
        assertTrue(serverCircles("device-2").isEmpty())

        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Work", R.id.editImageView)
        open(PartyEditFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.ownesNameTextView) == "Carl" })
        // In a circle the user does not own, a notice is shown and the name field is disabled.
        assertTrue(shown(R.id.accessDeniedTextView) && !view().findViewById<View>(R.id.partyNameEditView).isEnabled)
        // For a member, the delete action reads as leaving the circle.
        assertEquals(app.getString(R.string.edit_party_leave_party), text(R.id.deleteTextView))
        click(R.id.deleteTextView)
        assertEquals(app.getString(R.string.edit_party_leave_notification), dialogMessage())
        confirm()
        // Leaving the last circle ends on the join-or-create screen.
        open(JoinCreatePartyFragment::class.java)
        assertTrue(serverCircles().isEmpty())
        // After the user leaves, Carl's circle still exists with Carl as its only member.
        assertEquals(listOf("Carl"), serverCircles("device-3").single().members.map { it.name })
        shot("no-circle")

        click(R.id.createPartyTextView)
        open(CreatePartyFragment::class.java)
        type(R.id.partyNameEditText, "Home")
        click(R.id.doneTextView)
        open(MapFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.partyTextView) == " Home " })
        assertEquals(listOf("Home"), serverCircles().map { it.title })
    }

    @Test
    fun rightsFollowTheRoleAndTheCircleSwitchedTo() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        signUp("device-3", "Carl")
        val work = circle("device-3", "Work", "#3D2EB1")
        on("device-1") { joinToParty(it, JoinParty(work.code, "code")) }
        // Work, where the user is only a member, is selected at launch.
        preferences.setSelectedPartyId(work.id)
        launchMap(2)

        // a member's list of members offers no kick, only Done
        openMembers("Work")
        // A member sees only the Done label where an admin sees edit.
        assertEquals(app.getString(R.string.ready), text(R.id.editTextView))
        assertTrue(rows(R.id.membersRecyclerView).none { it.findViewById<View>(R.id.deleteImageView).isShown })

        // the own circle while the member's one is selected: a kick leads to the paywall; back, each member shows once
        click(R.id.editTextView)
        open(PartyEditFragment::class.java)
        click(R.id.cancelTextView)
        open(MapFragment::class.java)
        openMembers("Family")
        click(R.id.editTextView)
        clickRow(R.id.membersRecyclerView, "Bob", R.id.deleteImageView)
        open(DefaultSubscriptionFragment::class.java)
        back()
        // Back from the paywall returns to the members list, and the next assertion checks that
        // the list was not filled twice.
        open(MembersFragment::class.java)
        assertEquals(listOf(listOf("Ann"), listOf("Bob")), rowTexts(R.id.membersRecyclerView))

        // the admin's rights once switched to the own circle
        relaunch(2)
        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Family", R.id.itemContainer)
        openMembers("Family")
        click(R.id.editTextView)
        clickRow(R.id.membersRecyclerView, "Bob", R.id.deleteImageView)
        // With Family selected, the admin's kick asks for confirmation on the members screen
        // instead of opening the paywall.
        assertTrue(harness.screen() is MembersFragment)
        assertEquals(app.getString(R.string.members_deletion_confirmation_notification), dialogMessage())
    }

    @Test
    fun emptyNamesAreRefused() {
        signedIn()
        circle("device-1", "Family", "#E65D72")
        launchMap(1)

        click(R.id.myPartyContainer)
        click(R.id.createPartyTextView)
        open(CreatePartyFragment::class.java)
        // Done with an empty name must not create a circle.
        click(R.id.doneTextView)
        // The refusal is looked for among the window's texts, which include snack bars, not in a
        // toast.
        assertTrue(app.getString(R.string.name_can_not_be_empty) in windowTexts())
        assertEquals(listOf("Family"), serverCircles().map { it.title })

        relaunch(1)
        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Family", R.id.editImageView)
        open(PartyEditFragment::class.java)
        harness.waitUntil { text(R.id.partyNameEditView) == "Family" }
        // A name of a single space is refused as well, so blank names count as empty.
        type(R.id.partyNameEditView, " ")
        click(R.id.readyTextView)
        assertTrue(harness.screen() is PartyEditFragment)
        // On the edit screen the refusal comes as a toast, and the screen stays open.
        assertEquals(app.getString(R.string.name_can_not_be_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Family"), serverCircles().map { it.title })
    }

    @Test
    fun serverRefusalsAndALostConnectionAreShown() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        launchMap(2)
        openMembers("Family")
        val bob = serverCircles().single().members.first { it.name == "Bob" }
        // Bob leaves through the server while the members list still shows him, so the kick below
        // targets a member who is already gone.
        on("device-2") { leaveParty(it, family.id, bob.id) }
        click(R.id.editTextView)
        clickRow(R.id.membersRecyclerView, "Bob", R.id.deleteImageView)
        confirm()
        // The server's own error text is shown as a toast.
        assertTrue(harness.waitUntil { ShadowToast.getTextOfLatestToast() == "Member not found" })

        // After Bob left, the map has only the user's row.
        relaunch(1)
        click(R.id.myPartyContainer)
        clickRow(R.id.partyRecyclerView, "Family", R.id.editImageView)
        open(PartyEditFragment::class.java)
        assertTrue(harness.waitUntil { text(R.id.partyNameEditView) == "Family" })
        // The backend stops, so every later request in this test fails.
        harness.backend.stop()
        click(R.id.readyTextView)
        assertTrue(harness.waitUntil { app.getString(R.string.something_went_wrong) in windowTexts() })
        // The failed save must not leave the progress dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.progressBar) != null })

        back()
        idle(5000)
        // After back and five seconds, the error text must be gone from the window. check throws
        // IllegalStateException if it is still there.
        check(app.getString(R.string.something_went_wrong) !in windowTexts())
        click(R.id.myPartyContainer)
        click(R.id.createPartyTextView)
        open(CreatePartyFragment::class.java)
        type(R.id.partyNameEditText, "School")
        click(R.id.doneTextView)
        assertTrue(harness.waitUntil { app.getString(R.string.something_went_wrong) in windowTexts() })
        // Creating a circle with no backend shows the general error on the window and a
        // no-connection message in an alert dialog.
        assertEquals(app.getString(R.string.no_internet_connection), dialogMessage())

        back()
        click(R.id.myPartyContainer)
        click(R.id.joinPartyTextView)
        open(JoinPartyFragment::class.java)
        type(R.id.codeEditTextView, family.code)
        // The error text must not be on the window before the tap, so the assertion below shows
        // the failed join itself.
        check(app.getString(R.string.something_went_wrong) !in windowTexts())
        click(R.id.joinPartyTextView)
        assertTrue(harness.waitUntil { app.getString(R.string.something_went_wrong) in windowTexts() })
    }

    @Test
    fun hiddenBatteryAndLocationAreNotShown() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        moveTo("device-2", 43.25, 76.95, 120)
        // Bob hides both battery and location through his account settings.
        on("device-2") { patchAccount(it, PatchAccount(showBattery = false, geoShare = false)) }
        launchMap(2)

        val hidden = app.getString(R.string.hidden)
        // With both hidden, the row shows the hidden text in place of the coordinates, battery and
        // distance, and has no last-seen text.
        assertEquals(listOf("Bob", "robolectric robolectric", hidden, hidden, hidden), rowTexts(R.id.locationsRecyclerView)[1])
        // No marker is placed for a member whose location is hidden.
        assertEquals(null, markers()["device-2"])
    }

    @Test
    fun distanceAndLastSeenTexts() {
        fun at(latitude: Double, longitude: Double) = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
        // With no own location, the distance is a dash.
        assertEquals("-", getDistance(app, null, at(43.25, 76.95)))
        assertEquals("556 m", getDistance(app, at(43.25, 76.96), at(43.255, 76.96)))
        // 0.014° of latitude is about 1557 m, which is shown as whole kilometres.
        assertEquals("2 km", getDistance(app, at(43.25, 76.96), at(43.264, 76.96)))

        val now = System.currentTimeMillis()
        fun ago(ms: Long) = DateTimeUtils.formatUserLastUpdatedTimeAgoString(app, now - ms)
        // A last update time of 0 is shown as a dash.
        assertEquals("-", DateTimeUtils.formatUserLastUpdatedTimeAgoString(app, 0))
        assertEquals("just now", ago(30_000))
        assertEquals("1 minute ago", ago(90_000))
        assertEquals("5 hours ago", ago(5 * 3_600_000L))
        assertEquals("yesterday", ago(30 * 3_600_000L))
        assertEquals("3 days ago", ago(3 * 86_400_000L))
        assertEquals("a year ago", ago(400 * 86_400_000L))
        // Examples: 400 days is "a year ago", while 800 days falls into the open-ended bucket.
        assertEquals("a long time ago", ago(800 * 86_400_000L))
    }

    @Test
    fun backKeyStepsOutOneLevelAtATime() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        moveTo("device-2", 43.25, 76.95, 120)
        launchMap(2)
        val sheet = BottomSheetBehavior.from(view().findViewById<View>(R.id.bottom_sheet))

        click(R.id.myPartyContainer)
        assertTrue(shown(R.id.partyListView))
        // The first back press closes only the circles list.
        back()
        assertTrue(!shown(R.id.partyListView))

        clickRow(R.id.locationsRecyclerView, "Bob")
        assertTrue(shown(R.id.back))
        // Back leaves the single-member view and returns to the list, which shows the add-member
        // button again.
        back()
        assertTrue(!shown(R.id.back) && shown(R.id.addMemberContainer))

        sheet.state = BottomSheetBehavior.STATE_EXPANDED
        idle(1000)
        back()
        // With the sheet expanded, back collapses it and leaves the activity running.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertTrue(!harness.activity.isFinishing)
        back()
        // Only the next back press, with nothing left open, finishes the activity.
        assertTrue(harness.activity.isFinishing)
    }

    @Test
    fun eventsStillReachTheMapAndTheActivityAfterTheAppComesBack() {
        signedIn()
        val family = circle("device-1", "Family", "#E65D72")
        join("device-2", "Bob", family)
        moveTo("device-2", 43.25, 76.95, 120)
        val map = launchMap(2)
        clickRow(R.id.locationsRecyclerView, "Bob")
        // Tapping a member row makes the map follow that device.
        assertEquals("device-2", map.trackingDevice?.id)

        harness.controller.pause().stop()
        // Pausing, stopping, restarting and resuming the activity checks that the map's touch
        // handling survives the app coming back.
        harness.controller.restart().resume()
        idle(1000)
        // mTouchView is the touch layer over the map fragment, and touching the map should stop
        // following the member.
        val touch = (map.childFragmentManager.findFragmentById(R.id.mapView) as CustomMapSupportFragment).mTouchView!!
        val down = SystemClock.uptimeMillis()
        // A down event, then an up event 300 ms later at the same point, makes one touch on the
        // map.
        touch.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle(300)
        touch.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        assertEquals(null, map.trackingDevice)

        // an account deleted elsewhere: the next refresh leads to authorization
        on("device-1") { deleteAccount(it) }
        // The account is deleted on the server, and the next periodic refresh within the 30
        // seconds idled here must open the authorization screen.
        idle(30_000)
        open(AuthorizationFragment::class.java)
    }
}
