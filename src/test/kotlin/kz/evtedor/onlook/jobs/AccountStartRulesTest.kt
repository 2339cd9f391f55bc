/*
 * Drives the app under Robolectric through the account start and checks its rules and failure
 * paths: the update gate, a lost connection, refused server steps, the branches for later
 * openings, name checks, sign-up refusals, photo permissions, a recreated location dialog and some
 * shared helpers. setUp gives each test a fresh AppHarness and an AccountStartSteps wrapped around
 * it. tearDown closes the harness and stops Koin, so every test starts a new dependency graph.
 * Server behaviour is set up before launch, through harness.backend, steps.failAuth or direct
 * steps.api calls, because the start contacts the server as soon as the activity runs. Flags in
 * steps.preferences then choose which screen a launch or relaunch reaches.
 */
package kz.evtedor.onlook.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.ui.LabeledImageView
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.authorization.ui.AuthorizationFragment
import kz.evtedor.onlook.feature.location_permission_dialog.LocationPermissionDialogFragment
import kz.evtedor.onlook.feature.onboarding.ui.OnboardingFragment
import kz.evtedor.onlook.feature.profile.PermissionsFragment
import kz.evtedor.onlook.feature.splash.ui.SplashFragment
import kz.evtedor.onlook.feature.subscription.s_on_start.ui.OnStartSubscriptionFragment
import kz.evtedor.onlook.network.getGson
import kz.evtedor.onlook.stubs.backend.BackendServer
import kz.evtedor.onlook.utils.NumberFormatUtils
import kz.evtedor.onlook.utils.isValidName
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The rules and error paths under jobs 1-6: the start's branches, name checks, errors, photo permissions. */
@RunWith(RobolectricTestRunner::class)
class AccountStartRulesTest {
    private lateinit var harness: AppHarness
    private lateinit var steps: AccountStartSteps

    /**
     * A new harness and a new steps object bound to it, so no screen, backend state or preference
     * carries over from an earlier test.
     */
    @Before fun setUp() {
        harness = AppHarness()
        steps = AccountStartSteps(harness)
    }

    /**
     * stopKoin clears the global Koin context, so the next test's harness can start its own.
     */
    @After fun tearDown() {
        harness.close()
        stopKoin()
    }

    /**
     * Resolves resource text against the app's context, so assertions compare with exactly what
     * the views show.
     */
    private fun string(id: Int) = steps.app.getString(id)

    @Test
    fun updateNeededStopsTheStartAtTheUpdateDialog() {
        // Set before launch because the start's first request already reads it. The test then
        // expects a dialog that cannot be cancelled, a store link with the "market" scheme, the
        // splash still on screen and no client configuration stored.
        harness.backend.needUpdate = true
        harness.launch()

        assertTrue(steps.until { steps.dialogMessage() == string(R.string.need_to_update) })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The result is not asserted here; the next line fails anyway if no activity was started.
        steps.until { shadowOf(harness.activity).peekNextStartedActivity() != null }
        assertEquals("market", shadowOf(harness.activity).nextStartedActivity.data!!.scheme)
        assertTrue(harness.screen() is SplashFragment)
        // runCatching turns a throwing read into null, so a missing configuration counts as "not
        // asked" whether it reads as null or throws.
        assertNull("no configuration asked", runCatching { steps.preferences.getClientConfiguration() }.getOrNull())
    }

    @Test
    fun noConnectionAtStartOffersRetry() {
        // The port is kept before stopping, so the restarted backend answers at the same address
        // the app already uses.
        val port = harness.backend.port()
        harness.backend.stop()
        harness.launch()

        assertTrue(steps.until { steps.dialogMessage() == string(R.string.no_internet_connection) })
        // Started only after the dialog appears, so the first attempt really fails and only the
        // retry can reach onboarding; finally stops it even if reach fails.
        val backend = BackendServer.start(port)
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            steps.reach(OnboardingFragment::class.java)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun failedStartStepsShowAnErrorInsteadOfHanging() {
        // Edited in place between launches to change which call fails; the error codes are used as
        // given.
        val failures = mutableMapOf("getClientConfigurations" to 10001)
        steps.failAuth(failures)
        harness.launch()
        assertTrue("configuration refused", steps.until { steps.dialogMessage() == string(R.string.something_went_wrong) })

        // A second failure value for the same call must lead to the same error dialog.
        failures["getClientConfigurations"] = -1
        steps.relaunch()
        assertTrue("configuration lost", steps.until { steps.dialogMessage() == string(R.string.something_went_wrong) })

        // Cleared before the server sign-up, so only the saved account's refresh on the next
        // relaunch is refused.
        failures.clear()
        failures["getAccount"] = 10001
        steps.signUpOnServer("Ann")
        steps.relaunch()
        assertTrue("saved account's refresh refused", steps.until { steps.dialogMessage() == string(R.string.something_went_wrong) })
    }

    @Test
    fun laterOpeningsGoToThePaywallOrTheMapAndRefreshTheRights() {
        steps.preferences.setFirstOpening()
        harness.launch()
        steps.reach(OnStartSubscriptionFragment::class.java)
        steps.tap(R.id.tv_skip_subscription)
        steps.reach(AuthorizationFragment::class.java)

        steps.signUpOnServer("Ann")
        steps.relaunch()
        steps.reach(OnStartSubscriptionFragment::class.java)
        steps.tap(R.id.tv_skip_subscription)
        steps.reachMap()

        // A permission the server never grants; after the relaunch it must be gone and createParty
        // present, so stored rights are replaced and not merged.
        steps.preferences.setPermissions(setOf("stale"))
        steps.relaunch()
        steps.reachMap()
        assertTrue(steps.preferences.getPermissions().contains("createParty"))
        assertFalse(steps.preferences.getPermissions().contains("stale"))
    }

    @Test
    fun aLaterOpeningWithoutAccountGoesFromTheMapToAuthorization() {
        // First opening set, cancel limit reset and no account: this launch is expected to end on
        // authorization.
        steps.preferences.setFirstOpening()
        steps.preferences.resetSubscriptionCancelLimit()
        harness.launch()

        steps.reach(AuthorizationFragment::class.java)
    }

    @Test
    fun wrongNamesAreRefusedAndNothingIsSent() {
        // Refused: empty, the literal "null" and 21 letters. "Anna Maria" passes, so a space
        // inside a name is allowed.
        assertFalse(isValidName(""))
        assertFalse(isValidName("null"))
        assertFalse(isValidName("A".repeat(21)))
        assertTrue(isValidName("Anna Maria"))
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        // The "!" makes the name invalid: the inline error must show and the screen must stay.
        steps.type(R.id.nameEditText, "Ann!")
        steps.tap(R.id.nextTextView)

        assertTrue(steps.until { steps.windowTexts().contains(string(R.string.invalid_name)) })
        assertTrue(harness.screen() is AuthorizationFragment)
        // A direct login for this device is expected to answer code 42, which the assertion
        // message takes as proof that no account was made.
        assertEquals("no account made", 42, steps.api.login(steps.udid, Login(steps.udid, "", "device")).blockingGet().code)
    }

    @Test
    fun anExistingDeviceAccountIsLoggedInAndRenamed() {
        steps.signUpOnServer("Old")
        val id = steps.preferences.getAccount()!!.id
        steps.preferences.setAccount(null)
        // Granted first, so the flow after sign-up ends on the map; without it the permissions
        // screen comes next, as in the photo test.
        steps.grantLocation()
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)

        steps.reachMap()
        assertEquals(id, steps.serverAccount()!!.id)
        assertEquals("Ann", steps.serverAccount()!!.name)
    }

    /**
     * The error must be window text with no alert dialog showing, which tells an inline refusal
     * apart from the no-connection case, where a dialog appears.
     */
    private fun refusalShown() = assertTrue(steps.until {
        steps.windowTexts().contains(string(R.string.something_went_wrong)) && ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true
    })

    @Test
    fun refusedSignUpStepsAreShownAndTheScreenStays() {
        // createAccount answers 400, so the first tap is refused at account creation.
        val failures = mutableMapOf("createAccount" to 400)
        steps.failAuth(failures)
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)
        refusalShown()

        failures.clear()
        failures["getAccount"] = 10001
        // Waits for the first error text to disappear before tapping again, so the second
        // refusalShown sees a new message and not the old one.
        assertTrue(steps.until { !steps.windowTexts().contains(string(R.string.something_went_wrong)) })
        steps.tap(R.id.nextTextView)
        refusalShown()
        assertTrue(harness.screen() is AuthorizationFragment)
    }

    @Test
    fun anAccountOfThisDeviceWithAPasswordIsRefusedAndTheScreenStays() {
        // An account for this device made with a password before the screen opens; the device
        // sign-up without a password must then be refused.
        steps.api.createAccount(steps.udid, CreateAccount(steps.udid, "secret", "device")).blockingGet()
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)

        refusalShown()
        assertTrue(harness.screen() is AuthorizationFragment)
    }

    @Test
    fun noConnectionAtSignUpIsShownAndTheScreenStays() {
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        // Stopped after the screen opens, so only the sign-up call fails. Both the connection
        // dialog and the inline error are expected.
        harness.backend.stop()
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)

        assertTrue(steps.until { steps.dialogMessage() == string(R.string.no_internet_connection) })
        assertTrue(steps.windowTexts().contains(string(R.string.something_went_wrong)))
        assertTrue(harness.screen() is AuthorizationFragment)
    }

    @Test
    fun cameraAsksBothPermissionsGalleryDenialStopsAndDeleteClearsThePhoto() {
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.tap(R.id.photoLayoutView)
        // Item 1 is the gallery: it asks only READ_EXTERNAL_STORAGE, and after a denial no
        // activity is started.
        steps.pickItem(1)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), steps.answerPermissions(false))
        assertEquals(emptyList<Intent>(), steps.started())

        steps.tap(R.id.addTextView)
        // Item 0 is the camera: it asks CAMERA and then WRITE_EXTERNAL_STORAGE, one request at a
        // time, and both must be granted before the camera is used.
        steps.pickItem(0)
        assertEquals(listOf(Manifest.permission.CAMERA), steps.answerPermissions(true))
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), steps.answerPermissions(true))
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // The 400×300 bitmap comes back in the "data" extra; after the crop, the label switches
        // from add to edit.
        steps.answerActivity(Activity.RESULT_OK, Intent().putExtra("data", photo))
        steps.runCrop()
        assertTrue(steps.until { steps.text(R.id.addTextView) == string(R.string.edit) })

        steps.tap(R.id.addTextView)
        // Item 2 deletes the photo: the label goes back to add, the add layout is visible, and the
        // account is then sent with an empty photo.
        steps.pickItem(2)
        assertEquals(string(R.string.add), steps.text(R.id.addTextView))
        assertEquals(View.VISIBLE, steps.view(R.id.addPhotoLayoutView).visibility)
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)
        steps.reach(PermissionsFragment::class.java)
        assertEquals("", steps.serverAccount()!!.photo)
    }

    /**
     * Looks the dialog up by its tag; null when it is not attached.
     */
    private fun locationDialog() = harness.activity.supportFragmentManager.findFragmentByTag("LOCATION_DIALOG") as LocationPermissionDialogFragment?

    @Test
    fun theMapsLocationDialogRecreatedByTheSystemClosesOnItsButton() {
        // An account with one circle, first opening and cancel limit set, so the launch reaches
        // the map, which shows the location dialog.
        steps.signUpOnServer("Ann")
        steps.api.createParty(steps.udid, CreateParty("Family", "#E65D72")).blockingGet()
        steps.preferences.setFirstOpening()
        steps.preferences.setSubscriptionCancelLimit()
        harness.launch()
        assertTrue(steps.until { locationDialog()?.view != null })

        // After the recreate, the fragment manager holds a restored instance; this one, not the
        // first, must close on its button.
        harness.controller.recreate()
        val restored = locationDialog()!!
        restored.requireView().findViewById<View>(R.id.addNewMemberTextView).performClick()
        assertTrue(steps.until { !restored.isAdded })
    }

    @Test
    fun sharedHelpersKeepLabelsDatesAndDecimals() {
        // Built with an empty attribute set; the label TextView sits at child path 0 → 1 → 1, and
        // with no label given its text is empty.
        val label = LabeledImageView(steps.app, Robolectric.buildAttributeSet().build())
        assertEquals("no label set", "", (((label.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(1) as TextView).text.toString())

        // The app's Gson reads day-first dates: "05.03.2024 14:07:09" becomes 5 March 2024,
        // 14:07:09.
        val date = Calendar.getInstance().apply { time = getGson().fromJson("\"05.03.2024 14:07:09\"", Date::class.java) }
        assertEquals(listOf(5, Calendar.MARCH, 2024, 14, 7, 9), listOf(Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map { date.get(it) })

        val locale = Locale.getDefault()
        // A German default locale uses a comma as the decimal separator; rounding 3.14159 must
        // still give 3.14. The old default is restored in finally, so later tests are not
        // affected.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals(3.14, NumberFormatUtils.roundTo2Decimals(3.14159), 0.0)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
