package kz.evtedor.onlook.jobs

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.authorization.ui.AuthorizationFragment
import kz.evtedor.onlook.feature.onboarding.ui.OnboardingFragment
import kz.evtedor.onlook.feature.profile.PermissionsFragment
import kz.evtedor.onlook.feature.splash.ui.SplashFragment
import kz.evtedor.onlook.feature.subscription.s_on_start.ui.OnStartSubscriptionFragment
import kz.evtedor.onlook.stubs.backend.BackendServer
import kz.evtedor.onlook.utils.isValidName
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The rules and error paths under jobs 1-6: the start's branches, name checks, errors, photo permissions. */
@RunWith(RobolectricTestRunner::class)
class AccountStartRulesTest {
    private lateinit var harness: AppHarness
    private lateinit var steps: AccountStartSteps

    @Before fun setUp() {
        harness = AppHarness()
        steps = AccountStartSteps(harness)
    }

    @After fun tearDown() {
        harness.close()
        stopKoin()
    }

    private fun string(id: Int) = steps.app.getString(id)

    @Test
    fun updateNeededStopsTheStartAtTheUpdateDialog() {
        harness.backend.needUpdate = true
        harness.launch()

        assertTrue(steps.until { steps.dialogMessage() == string(R.string.need_to_update) })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        steps.until { shadowOf(harness.activity).peekNextStartedActivity() != null }
        assertEquals("market", shadowOf(harness.activity).nextStartedActivity.data!!.scheme)
        assertTrue(harness.screen() is SplashFragment)
        assertNull("no configuration asked", runCatching { steps.preferences.getClientConfiguration() }.getOrNull())
    }

    @Test
    fun noConnectionAtStartOffersRetry() {
        val port = harness.backend.port()
        harness.backend.stop()
        harness.launch()

        assertTrue(steps.until { steps.dialogMessage() == string(R.string.no_internet_connection) })
        val backend = BackendServer.start(port)
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            steps.reach(OnboardingFragment::class.java)
        } finally {
            backend.stop()
        }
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

        steps.preferences.setPermissions(setOf("stale"))
        steps.relaunch()
        steps.reachMap()
        assertTrue(steps.preferences.getPermissions().contains("createParty"))
        assertFalse(steps.preferences.getPermissions().contains("stale"))
    }

    @Test
    fun aLaterOpeningWithoutAccountGoesFromTheMapToAuthorization() {
        steps.preferences.setFirstOpening()
        steps.preferences.resetSubscriptionCancelLimit()
        harness.launch()

        steps.reach(AuthorizationFragment::class.java)
    }

    @Test
    fun wrongNamesAreRefusedAndNothingIsSent() {
        assertFalse(isValidName(""))
        assertFalse(isValidName("null"))
        assertFalse(isValidName("A".repeat(21)))
        assertTrue(isValidName("Anna Maria"))
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.type(R.id.nameEditText, "Ann!")
        steps.tap(R.id.nextTextView)

        assertTrue(steps.until { steps.windowTexts().contains(string(R.string.invalid_name)) })
        assertTrue(harness.screen() is AuthorizationFragment)
        assertEquals("no account made", 42, steps.api.login(steps.udid, Login(steps.udid, "", "device")).blockingGet().code)
    }

    @Test
    fun anExistingDeviceAccountIsLoggedInAndRenamed() {
        steps.signUpOnServer("Old")
        val id = steps.preferences.getAccount()!!.id
        steps.preferences.setAccount(null)
        steps.grantLocation()
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)

        steps.reachMap()
        assertEquals(id, steps.serverAccount()!!.id)
        assertEquals("Ann", steps.serverAccount()!!.name)
    }

    @Test
    fun noConnectionAtSignUpIsShownAndTheScreenStays() {
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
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
        steps.pickItem(1)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), steps.answerPermissions(false))
        assertEquals(emptyList<Intent>(), steps.started())

        steps.tap(R.id.addTextView)
        steps.pickItem(0)
        assertEquals(listOf(Manifest.permission.CAMERA), steps.answerPermissions(true))
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), steps.answerPermissions(true))
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        steps.answerActivity(Activity.RESULT_OK, Intent().putExtra("data", photo))
        steps.runCrop()
        assertTrue(steps.until { steps.text(R.id.addTextView) == string(R.string.edit) })

        steps.tap(R.id.addTextView)
        steps.pickItem(2)
        assertEquals(string(R.string.add), steps.text(R.id.addTextView))
        assertEquals(View.VISIBLE, steps.view(R.id.addPhotoLayoutView).visibility)
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)
        steps.reach(PermissionsFragment::class.java)
        assertEquals("", steps.serverAccount()!!.photo)
    }
}
