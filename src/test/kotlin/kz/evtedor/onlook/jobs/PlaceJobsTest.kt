/*
 * Robolectric tests that drive the app's place screens the way a user would: the list of a
 * circle's places, creating a place, editing its icon and notification switches, the detail screen
 * and deleting, plus the error paths. Each test first builds server state through the Api, using
 * SignedInOnMap.launch and addPlace. It then clicks views by id on whatever screen
 * harness.screen() returns and waits with waitUntil or waitForScreen. Finally it reads server
 * state back through the Api to check what the app sent. The Api and Preferences come from Koin's
 * global context, so they are usable only between AppHarness creation in setUp and stopKoin in
 * tearDown.
 */
package kz.evtedor.onlook.jobs

import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kz.evtedor.onlook.App
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.PlaceUpdateItem
import kz.evtedor.onlook.common.models.PlaceUpdateNotificationItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.my_places.create.CreatePlaceFragment
import kz.evtedor.onlook.feature.my_places.detail.DetailPlaceFragment
import kz.evtedor.onlook.feature.my_places.places_menu.PlacesMenuFragment
import kz.evtedor.onlook.feature.my_places.settings.PlaceIconChoosingFragment
import kz.evtedor.onlook.feature.my_places.settings.PlaceSettingsFragment
import kz.evtedor.onlook.feature.party.edit_party.PartyEditFragment
import kz.evtedor.onlook.feature.profile_settings.ui.SettingsProfileFragment
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.network.repository.PlaceRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 24-26: the places of a circle, creating and editing one, its icon and notifications, detail and delete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlaceJobsTest {
    /**
     * A fresh harness per test, so no screen or backend state is shared between tests.
     */
    private lateinit var harness: AppHarness
    /**
     * A getter rather than a stored value, so each access resolves against the current test's Koin
     * context and never against one already stopped.
     */
    private val api: Api get() = GlobalContext.get().get()

    @Before fun setUp() { harness = AppHarness() }

    /**
     * stopKoin clears the global context so the next test's harness can start its own; after it,
     * GlobalContext.get() would throw, so nothing may touch api here.
     */
    @After fun tearDown() {
        harness.close()
        stopKoin()
    }

    // ---- the jobs

    @Test
    fun placesListOfACircleFromSettings() {
        // Ann is signed in and on the map, in a circle with Bob; the returned party is what the
        // assertions read back.
        val party = SignedInOnMap.launch(harness)
        addPlace(party, "Gym", "")
        openPlacesFromSettings()

        // The list loads asynchronously; firstOrNull keeps the check false, not throwing, while
        // the list is still empty.
        assertTrue(harness.waitUntil { rowTexts().firstOrNull() == "Gym" })
        // The one place shows its title and then its address, which is "Gym street" from
        // addPlace's "$title street". Fixed rows for home, work, school and a free place follow
        // it.
        assertEquals(listOf("Gym", "Gym street", "Add home", "Add work", "Add school", "Add a place"), rowTexts())
        assertEquals(listOf("Gym"), places(party).map { it.title })
        harness.shot(File("target/screens/places-list.png"))
    }

    @Test
    fun createHomeWithTheAddressAtTheMapCentreAndARadius() {
        // This becomes the device's last known GPS location, and the create screen is expected to
        // fill its address from it.
        val party = SignedInOnMap.launch(harness, at = Location("gps").apply { latitude = 43.2389; longitude = 76.8897 })
        openPlacesFromSettings()
        rowNamed("Add home").performClick()
        harness.waitForScreen(CreatePlaceFragment::class.java)
        // The expected address comes from the same geocode endpoint, so the test does not
        // hard-code server text.
        val address = geocode(43.2389, 76.8897)
        assertTrue(harness.waitUntil { text(R.id.addressNameEditView) == address })
        assertEquals("Home", text(R.id.placeNameEditText))
        // Setting progress from code; the label is expected to follow 1:1, so 200 reads "Radius:
        // 200 m".
        view<SeekBar>(R.id.placesSeekBar).progress = 200
        assertEquals("Radius: 200 m", text(R.id.radiusTextView))
        harness.shot(File("target/screens/place-create.png"))

        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        click(R.id.readyTextView)
        harness.waitForScreen(MapFragment::class.java)

        // single() also asserts that exactly one place was created.
        val home = places(party).single()
        // The "Add home" row names the place "Home" and saves the icon name "home".
        assertEquals(listOf("Home", address, "home", "200"), listOf(home.title, home.address, home.icon, "${home.radius}"))
        assertEquals(listOf(43.2389, 76.8897), listOf(home.latitude, home.longitude))
    }

    @Test
    fun iconAndArriveLeaveSwitchesOfAPlaceAreSaved() {
        val party = SignedInOnMap.launch(harness)
        // The place id is kept so its notification switches can be read back at the end.
        val gym = addPlace(party, "Gym", "")
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        click(R.id.changeTextView)
        harness.waitForScreen(CreatePlaceFragment::class.java)
        // The edit screen is filled from the existing place; 150 m is the radius addPlace always
        // uses.
        assertTrue(harness.waitUntil { text(R.id.placeNameEditText) == "Gym" && text(R.id.radiusTextView) == "Radius: 150 m" })
        // While editing, the address field is disabled, so only the name, radius and settings can
        // change.
        assertFalse(view<View>(R.id.addressNameEditView).isEnabled)
        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        click(R.id.iconContentView)
        val icons = harness.waitForScreen(PlaceIconChoosingFragment::class.java).requireView().findViewById<GridView>(R.id.gridView)
        // The grid has four icons in the order home, work, school, star, so index 2 is school.
        harness.waitUntil { icons.childCount == 4 }
        icons.getChildAt(2).performClick() // the school icon
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        assertTrue(harness.waitUntil { memberRow("Bob") != null })
        assertEquals(R.drawable.ic_places_school, drawableOf(view(R.id.iconImageView)))
        // Bob's In switch starts off, so one click turns it on.
        memberRow("Bob")!!.findViewById<View>(R.id.inSwitchCompat).performClick()
        harness.shot(File("target/screens/place-settings.png"))
        click(R.id.readyTextView)
        harness.waitForScreen(MapFragment::class.java)

        // waitUntil rather than a direct read, because the two PATCH requests may finish in either
        // order after the map is shown.
        assertTrue(harness.waitUntil { places(party).single().icon == "school" }) // the place's PATCH runs beside the notifications' one
        // Only the switch that was touched is on; Out stays off.
        assertEquals(mapOf("In" to true, "Out" to false), switchesOf(party, gym, "Bob"))
    }

    @Test
    fun placeDetailShowsTheMembersAndDeletesThePlaceAfterConfirming() {
        val party = SignedInOnMap.launch(harness)
        // This place gets the icon name "work", so its detail screen shows a non-default icon.
        addPlace(party, "Gym", "work")
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        assertTrue(harness.waitUntil { memberRow("Bob") != null })
        // The delete label is built from the place title.
        assertTrue(harness.texts().containsAll(listOf("Gym", "Gym street", "Bob", "Delete Gym")))
        harness.shot(File("target/screens/place-detail.png"))

        click(R.id.deletePlaceTextView)
        // Cancelling the dialog must send nothing; the 300 ms pause gives any request time to land
        // before the place is counted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        harness.waitUntil(300) { false }
        assertEquals(1, places(party).size)
        click(R.id.deletePlaceTextView)
        // Confirming deletes the place and returns to the places menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        harness.waitForScreen(PlacesMenuFragment::class.java)

        // With no places left, the first row is the fixed "Add home" row.
        assertTrue(harness.waitUntil { rowTexts().firstOrNull() == "Add home" })
        assertEquals(0, places(party).size)
    }

    // ---- the rules these jobs rest on

    @Test
    fun aPlaceOfItsOwnGetsItsAddressAndNeedsANameBeforeNext() {
        // The point here differs from the one in the create test, so the address check cannot pass
        // on stale text.
        val party = SignedInOnMap.launch(harness, at = Location("gps").apply { latitude = 43.25; longitude = 76.9 })
        openPlacesFromSettings()
        rowNamed("Add a place").performClick()
        harness.waitForScreen(CreatePlaceFragment::class.java)
        // A free place still gets its address looked up from the map centre.
        assertTrue(harness.waitUntil { text(R.id.addressNameEditView) == geocode(43.25, 76.9) })
        // Unlike "Add home", the free row leaves the name empty.
        assertEquals("", text(R.id.placeNameEditText))
        // Next with an empty name must not leave the screen.
        click(R.id.nextTextView)
        // A name of only spaces counts as empty too.
        view<EditText>(R.id.placeNameEditText).setText("   ")
        click(R.id.nextTextView)
        // A pause, so a wrongly allowed navigation would have happened before the check.
        harness.waitUntil(300) { false }
        assertTrue(harness.screen() is CreatePlaceFragment)

        // Surrounding spaces are trimmed, so the place is saved as "Park".
        view<EditText>(R.id.placeNameEditText).setText(" Park ")
        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        click(R.id.readyTextView)
        harness.waitForScreen(MapFragment::class.java)
        // A free place is saved with an empty icon name.
        assertEquals(listOf("Park" to ""), places(party).map { it.title to it.icon })
    }

    @Test
    fun iconNamesShowTheirDrawablesAndTheStarIsSavedAsNoName() {
        val party = SignedInOnMap.launch(harness)
        // Four places named P-home, P-work, P-school and P-; the last has an empty icon name.
        listOf("home", "work", "school", "").forEach { addPlace(party, "P-$it", it) }
        openPlacesFromSettings()
        // Used only to wait until the list is shown. contains matches a whole text, so this finds
        // the row titled exactly "P-".
        rowNamed("P-")
        val drawables = listOf(R.drawable.ic_places_home, R.drawable.ic_places_work, R.drawable.ic_places_school, R.drawable.ic_places_star)
        // Rows follow creation order; the empty icon name shows the star drawable.
        assertEquals(drawables, (0..3).map { drawableOf(rows().getChildAt(it).findViewById(R.id.icon)) })

        rowNamed("P-work").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        assertEquals(R.drawable.ic_places_work, drawableOf(view(R.id.iconImageView)))
        click(R.id.changeTextView)
        harness.waitForScreen(CreatePlaceFragment::class.java)
        harness.waitUntil { text(R.id.placeNameEditText) == "P-work" }
        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        // The settings screen shows the place's saved icon once it has loaded.
        harness.waitUntil { drawableOf(view(R.id.iconImageView)) == R.drawable.ic_places_work }
        click(R.id.iconContentView)
        val icons = harness.waitForScreen(PlaceIconChoosingFragment::class.java).requireView().findViewById<GridView>(R.id.gridView)
        harness.waitUntil { icons.childCount == 4 }
        // the current icon is the one marked chosen
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE, View.GONE),
            (0..3).map { icons.getChildAt(it).findViewById<View>(R.id.chosenImageView).visibility })
        // Index 3 is the star, which is saved as an empty icon name.
        icons.getChildAt(3).performClick()
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        harness.waitUntil { drawableOf(view(R.id.iconImageView)) == R.drawable.ic_places_star }
        click(R.id.readyTextView)
        harness.waitForScreen(MapFragment::class.java)
        // Choosing the star turns "work" back into "".
        assertTrue(harness.waitUntil { places(party).single { it.title == "P-work" }.icon == "" })
    }

    @Test
    fun theSwitchesOfEachMemberAreSentAndUntouchedOnesStay() {
        // Bob creates the circle and Carl joins it, so the settings screen lists two member rows.
        val party = SignedInOnMap.launch(harness, "Bob", "Carl")
        val gym = addPlace(party, "Gym", "")
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        click(R.id.changeTextView)
        harness.waitForScreen(CreatePlaceFragment::class.java)
        harness.waitUntil { text(R.id.placeNameEditText) == "Gym" }
        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        assertTrue(harness.waitUntil { memberRow("Bob") != null && memberRow("Carl") != null })
        // Bob's In switch: off to on.
        memberRow("Bob")!!.findViewById<View>(R.id.inSwitchCompat).performClick()
        // Carl's Out switch: off to on.
        memberRow("Carl")!!.findViewById<View>(R.id.outSwitchCompat).performClick()
        memberRow("Bob")!!.findViewById<View>(R.id.outSwitchCompat).performClick()
        memberRow("Bob")!!.findViewById<View>(R.id.outSwitchCompat).performClick() // on and off again
        click(R.id.readyTextView)
        harness.waitForScreen(MapFragment::class.java)

        // Bob's Out was toggled twice, so it ends off and must be saved off.
        assertEquals(mapOf("In" to true, "Out" to false), switchesOf(party, gym, "Bob"))
        // Carl's untouched In switch stays off.
        assertEquals(mapOf("In" to false, "Out" to true), switchesOf(party, gym, "Carl"))
    }

    @Test
    fun theEditScreenOfACircleListsThatCirclesPlaces() {
        val family = SignedInOnMap.launch(harness)
        addPlace(family, "Gym", "")
        // A second circle made by Ann alone, so its member count is 1.
        val work = api.createParty("device-1", CreateParty("Work", "#4A90E2")).blockingGet().data
        addPlace(work, "Office", "work")
        // Navigation must run on the UI thread; the edit screen gets the circle through the bundle
        // key "party_settings_item".
        harness.activity.runOnUiThread { BaseViewModel.router.navigateTo(Screens.EditParty(bundleOf("party_settings_item" to work))) }
        harness.waitForScreen(PartyEditFragment::class.java)
        check(harness.waitUntil { text(R.id.membersCountTextView) == "1" }) // the rows take taps once the fetched circle is shown
        click(R.id.myPlacesLayoutView)
        harness.waitForScreen(PlacesMenuFragment::class.java)
        assertTrue(harness.waitUntil { rowTexts().firstOrNull() == "Office" })
        // The places come from the circle being edited, not from the one the map shows.
        assertFalse(rowTexts().contains("Gym"))
    }

    @Test
    fun deletingAPlaceAnotherMemberDeletedShowsTheServerMessage() {
        val party = SignedInOnMap.launch(harness)
        val gym = addPlace(party, "Gym", "")
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        // Bob deletes the place on his own device first; code 0 is the Api's success, and asDevice
        // switches back to device-1 afterwards.
        assertEquals(0, SignedInOnMap.asDevice("device-2") { api.deletePlace("device-2", party.id, gym).blockingGet().code })

        click(R.id.deletePlaceTextView)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server's refusal is shown in the window, not only on the fragment's view.
        assertTrue(harness.waitUntil { harness.texts(harness.activity.window.decorView).contains("Place not found") })
        // A failed delete leaves the user on the detail screen.
        assertTrue(harness.screen() is DetailPlaceFragment)
    }

    @Test
    fun savedSwitchesShowOnDetailAndSettingsWhenTheCircleAnswersBeforeThem() {
        val party = SignedInOnMap.launch(harness)
        val gym = addPlace(party, "Gym", "")
        // The switch is saved on the server before the screens open, so they must show it as
        // already on.
        switchOn(party, gym, "Bob", "In")
        // The repository is wrapped so that getPlaceNotification answers one second late, after
        // the circle's own data. Delegation with "by calls" keeps every other method unchanged.
        harness.wrap<PlaceRepository> { calls -> object : PlaceRepository by calls {
            override fun getPlaceNotification(placeId: String) = calls.getPlaceNotification(placeId).delay(1, TimeUnit.SECONDS)
        } }
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        // The 5000 ms timeout covers the one-second delay with room to spare.
        assertTrue(harness.waitUntil(5000) { switchOf("Bob", R.id.inSwitchCompat) == true })
        openEditScreens("Gym")
        assertTrue(harness.waitUntil(5000) { switchOf("Bob", R.id.inSwitchCompat) == true })
        // Out was never set, so it stays off on the settings screen too.
        assertEquals(false, switchOf("Bob", R.id.outSwitchCompat))
    }

    @Test
    fun scrollingTheMembersSendsNoSwitchForTheMemberARowShowedBefore() {
        // Eleven members make the list longer than the screen, so rows get recycled.
        val party = SignedInOnMap.launch(harness, "Bob", "Carl", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Joe", "Kim")
        val gym = addPlace(party, "Gym", "")
        switchOn(party, gym, "Bob", "In")
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        openEditScreens("Gym")
        assertTrue(harness.waitUntil { switchOf("Bob", R.id.inSwitchCompat) == true })
        view<RecyclerView>(R.id.membersRv).scrollBy(0, 5000) // Bob's row is reused for a member further down
        // A pause, so the recycled rows bind their new members before Ready is clicked.
        harness.waitUntil(300) { false }
        click(R.id.readyTextView)
        harness.waitForScreen(MapFragment::class.java)
        // Bob's saved switches must not pick up the state of the member his reused row now shows.
        assertEquals(mapOf("In" to true, "Out" to false), switchesOf(party, gym, "Bob"))
    }

    @Test
    fun aRefusedPlaceUpdateKeepsTheSettingsOpenWithTheServerMessage() {
        val party = SignedInOnMap.launch(harness)
        addPlace(party, "Gym", "")
        harness.wrap<PlaceRepository> { calls -> object : PlaceRepository by calls {
            // Every update is redirected to the id "gone", so the server refuses it.
            override fun updatePlace(placeId: String, body: PlaceUpdateItem) = calls.updatePlace("gone", body)
        } }
        openPlacesFromSettings()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        openEditScreens("Gym")
        assertTrue(harness.waitUntil { memberRow("Bob") != null })
        click(R.id.readyTextView)
        // The server's message is shown in the window.
        assertTrue(harness.waitUntil { windowTexts().contains("Place not found") })
        harness.waitUntil(500) { false }
        // After the refusal, and a pause, the settings screen stays open.
        assertTrue(harness.screen() is PlaceSettingsFragment)
    }

    @Test
    fun detailAndSettingsOfACircleThatRemovedAnnShowTheServerMessage() {
        val party = SignedInOnMap.launch(harness)
        addPlace(party, "Gym", "")
        openPlacesFromSettings()
        // Waits for the list to load before Ann loses the circle.
        rowNamed("Gym")
        // Bob, the circle's admin, removes Ann from it on his device
        SignedInOnMap.asDevice("device-2") { api.kickPartyMemberById("device-2", party.id, party.members.single { it.name == "Ann" }.id).blockingGet() }
        // The row is still on screen from the earlier load, so it can be tapped although Ann is no
        // longer a member.
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        // The detail screen's own fetch fails with the server's message.
        assertTrue(harness.waitUntil { windowTexts().contains("Circle not found") })
        // Waiting until the snack bar is gone means the next check can only pass on a new one.
        assertTrue(snackGone("Circle not found"))
        openEditScreens("Gym")
        assertTrue(harness.waitUntil { windowTexts().contains("Circle not found") })
    }

    @Test
    fun detailAndSettingsShowTheErrorTextWhenTheConnectionIsLost() {
        val party = SignedInOnMap.launch(harness)
        addPlace(party, "Gym", "")
        openPlacesFromSettings()
        rowNamed("Gym")
        // The backend stops only after the list has loaded, so the following fetches fail to
        // connect.
        harness.backend.stop()
        rowNamed("Gym").performClick()
        harness.waitForScreen(DetailPlaceFragment::class.java)
        assertTrue(harness.waitUntil { windowTexts().contains("Something went wrong. Please try again.") })
        // Clears the snack bar before the edit screen, so any later message is new.
        assertTrue(snackGone("Something went wrong. Please try again."))
        click(R.id.changeTextView)
        harness.waitForScreen(CreatePlaceFragment::class.java)
        harness.waitUntil(1000) { false } // the edit screen looks its address up too
        // Whatever error the edit screen hits, its snack bar is waited out here.
        assertTrue(snackGone("Something went wrong. Please try again."))
        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
        // The settings screen shows the generic error on its own fetch.
        assertTrue(harness.waitUntil { windowTexts().contains("Something went wrong. Please try again.") })
    }

    // ---- helpers

    /** A place made by Ann through the Api (150 m around 43.25, 76.9); its id. */
    private fun addPlace(party: Party, title: String, icon: String): String =
        api.createPlace("device-1", party.id, PlaceCreateItem(title, "43.25", "76.9", 150, "$title street", party.id, icon))
            .blockingGet().data.id

    /**
     * The circle's places as Ann reads them from the server.
     */
    private fun places(party: Party): List<PlaceItem> = api.getPlaces("device-1", party.id).blockingGet().data

    /**
     * single throws unless exactly one member entry has that name; each entry's modes, such as
     * "In" and "Out", are mapped to whether they are active.
     */
    private fun switchesOf(party: Party, placeId: String, name: String): Map<String, Boolean> =
        api.getPlaceNotification("device-1", party.id, placeId).blockingGet().data.single { it.name == name }
            .notificationList.associate { it.mode to it.active }

    /**
     * Sends one active switch for the named member and mode, used to seed server state before the
     * screens open.
     */
    private fun switchOn(party: Party, placeId: String, name: String, mode: String) = api.updatePlaceNotification("device-1", party.id,
        placeId, listOf(PlaceUpdateNotificationItem(true, party.members.single { it.name == name }.id, mode))).blockingGet()

    /** From a place's detail screen, through its edit screen, to its settings. */
    private fun openEditScreens(title: String) {
        click(R.id.changeTextView)
        harness.waitForScreen(CreatePlaceFragment::class.java)
        harness.waitUntil { text(R.id.placeNameEditText) == title }
        click(R.id.nextTextView)
        harness.waitForScreen(PlaceSettingsFragment::class.java)
    }

    /**
     * Asks the server for the English address at the point; tests compare the screen's address
     * with this.
     */
    private fun geocode(latitude: Double, longitude: Double): String = api.getGeoCode("device-1",
        hashMapOf("latitude" to "$latitude", "longitude" to "$longitude", "language" to "en")).blockingGet().data.address

    /**
     * From the map, through the profile settings, to the current circle's places menu.
     */
    private fun openPlacesFromSettings() {
        click(R.id.settingsImageView)
        harness.waitForScreen(SettingsProfileFragment::class.java)
        click(R.id.placesLayoutView)
        harness.waitForScreen(PlacesMenuFragment::class.java)
        // The 1000 ms pause always runs to its end, since the condition is never true.
        harness.waitUntil(1000) { false } // the circle's places load
    }

    /**
     * Looks only inside the current screen's view; the !! throws if no screen is shown.
     */
    private fun <T : View> view(id: Int): T = harness.screen()!!.requireView().findViewById(id)
    private fun click(id: Int) = view<View>(id).performClick()
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Robolectric records which resource id a drawable was loaded from, so icons can be compared
     * by id.
     */
    private fun drawableOf(view: ImageView) = shadowOf(view.drawable).createdFromResId
    private fun rows(): RecyclerView = view(R.id.myPlacesRecyclerView)
    private fun rowTexts() = harness.texts(rows())
    /**
     * The lambda re-reads the children on every call, because the list fills and rebinds as it
     * loads.
     */
    private fun rowNamed(text: String): View {
        val row = { (0 until rows().childCount).map { rows().getChildAt(it) }.firstOrNull { harness.texts(it).contains(text) } }
        // The result is ignored; if no row appears, the !! below throws.
        harness.waitUntil { row() != null }
        return row()!!
    }
    /**
     * Null while the member's row is not shown, so comparisons with true or false stay unmet until
     * it is.
     */
    private fun switchOf(name: String, id: Int) = memberRow(name)?.findViewById<CompoundButton>(id)?.isChecked
    /**
     * Reads the whole window, so snack bars outside the fragment's view are included.
     */
    private fun windowTexts() = harness.texts(harness.activity.window.decorView)
    /** Runs the clock until the snack bar with [text] has timed out and gone. */
    private fun snackGone(text: String) =
        harness.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); text !in windowTexts() }
    /**
     * Only rows currently attached to the RecyclerView are searched, so a member scrolled out of
     * view is not found.
     */
    private fun memberRow(name: String): View? = view<RecyclerView>(R.id.membersRv).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { harness.texts(it).contains(name) }
    }
}

/** The app on the map, signed in on this device (device-1) as Ann, set up through the app's own Api. */
object SignedInOnMap {
    /**
     * Both are resolved on each use, like the api in the test class, so they follow the current
     * Koin context.
     */
    private val api: Api get() = GlobalContext.get().get()
    private val preferences: Preferences get() = GlobalContext.get().get()

    /** Runs [block] with the app's device id set to [udid] (the Api renews the token for it), then back on device-1. */
    fun <T> asDevice(udid: String, block: () -> T): T {
        // Robolectric lets the test write ANDROID_ID directly. Clearing the stored token makes the
        // next Api call authenticate as the new device.
        fun use(id: String) {
            Settings.Secure.putString(ApplicationProvider.getApplicationContext<App>().contentResolver, Settings.Secure.ANDROID_ID, id)
            preferences.setAuthToken("")
        }
        use(udid)
        // finally restores device-1 even when block throws, so later calls act as Ann again.
        try { return block() } finally { use("device-1") }
    }

    /**
     * The account must exist before login, and login must come before the name can be patched.
     */
    private fun signUp(udid: String, name: String) {
        api.createAccount(udid, CreateAccount(udid, "", "device")).blockingGet()
        api.login(udid, Login(udid, "", "device")).blockingGet()
        api.patchAccount(udid, PatchAccount(name = name)).blockingGet()
    }

    /**
     * The circle "Family" made by the first of [others] (device-2, device-3, ...) and joined by the rest and by Ann;
     * with [at], the device's last known location. The app opens on the map.
     */
    fun launch(harness: AppHarness, vararg others: String = arrayOf("Bob"), at: Location? = null): Party {
        // Filled in by the first member's createParty; the others join with it.
        var code = ""
        // Index i maps to device-(i+2), so the first name is device-2 and creates the circle.
        others.forEachIndexed { i, name ->
            asDevice("device-${i + 2}") {
                signUp("device-${i + 2}", name)
                // Only the first member creates the circle; each later one joins it with the code.
                if (i == 0) code = api.createParty("device-2", CreateParty("Family", "#E65D72")).blockingGet().data.code
                else api.joinToParty("device-${i + 2}", JoinParty(code, "link")).blockingGet()
            }
        }
        // Ann signs up last, on device-1, and joins the circle already filled with the others.
        signUp("device-1", "Ann")
        api.joinToParty("device-1", JoinParty(code, "link")).blockingGet()
        // The app starts with Ann's account already stored.
        preferences.setAccount(api.getAccount("device-1").blockingGet().data)
        preferences.setFirstOpening()
        preferences.setSubscriptionCancelLimit() // the start paywall was seen on an earlier opening
        // Robolectric's shadow lets the test set what the app reads as the last known location.
        val locationManager = ApplicationProvider.getApplicationContext<App>().getSystemService(LocationManager::class.java)
        // The time is set to now because a new Location starts with time 0.
        at?.let { shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, it.apply { time = System.currentTimeMillis() }) }
        harness.launch()
        harness.waitForScreen(MapFragment::class.java)
        // The map has loaded the circle once its rights are in Preferences; check fails the test
        // with this message otherwise.
        check(harness.waitUntil { "getParty" in preferences.getPermissions() }) { "the map did not load the circle's rights" }
        // Read back through Ann's list so the party carries all members and their ids, which later
        // lookups by name rely on.
        return api.getPartyList("device-1").blockingGet().data.single { it.code == code }
    }
}
