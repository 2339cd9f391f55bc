/*
 * Drives the settings, edit-profile, devices, paywall and in-app browser screens of the running
 * app under Robolectric, with native graphics so screenshots and avatar pixels are real. Each test
 * builds its account on the backend through the app's own AuthRepository, stores it in
 * Preferences, launches through AppHarness, and then moves between screens with the app's router
 * or by clicking views. After each step the tests check three things: the UI, toasts and dialogs,
 * and the server's copy of the account read back through Api. The helpers at the bottom share one
 * pattern: click, then wait until the expected screen or condition holds, so asynchronous loads
 * and dialogs can finish before the next assertion. Tests also change backend state directly
 * (deleting the account, detaching devices, refusing requests, stopping it) to reach the error
 * paths.
 */
package kz.evtedor.onlook.jobs

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kz.evtedor.onlook.App
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.authorization.ui.AuthorizationFragment
import kz.evtedor.onlook.feature.browser.ui.BrowserFragment
import kz.evtedor.onlook.feature.devices.ui.DevicesFragment
import kz.evtedor.onlook.feature.my_places.places_menu.PlacesMenuFragment
import kz.evtedor.onlook.feature.onboarding.ui.OnboardingFragment
import kz.evtedor.onlook.feature.profile.profile_edit.ui.EditProfileFragment
import kz.evtedor.onlook.feature.profile_settings.ui.SettingsProfileFragment
import kz.evtedor.onlook.feature.subscription.s_default.ui.DefaultSubscriptionFragment
import kz.evtedor.onlook.feature.subscription.s_on_start.ui.OnStartSubscriptionFragment
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.utils.fromBitmapToString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import ru.terrakok.cicerone.android.support.SupportAppScreen

/**
 * Jobs 7-12: settings, edit profile, log out / delete account, devices, paywalls, in-app browser.
 * The account is made on the stand-in through the app's AuthRepository (as the authorization screen
 * makes it) and stored as the app stores it; screens are opened with the app's router.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountSettingsJobsTest {
    private lateinit var harness: AppHarness
    /**
     * These three are looked up in the global Koin context on every read rather than stored, so
     * they always come from the container that is running at that moment; each test gets a new
     * container from AppHarness and loses it at stopKoin.
     */
    private val prefs: Preferences get() = GlobalContext.get().get()
    private val api: Api get() = GlobalContext.get().get()
    private val auth: AuthRepository get() = GlobalContext.get().get()

    @Before fun setUp() {
        harness = AppHarness()
        // as on a device, unbinding does not call onServiceDisconnected (Robolectric calls it with null)
        shadowOf(App.instance).setUnbindServiceCallsOnServiceDisconnected(false)
        // The brand and model set here are what the edit-profile and devices screens show as this
        // phone's name; loginSecondDevice changes the model for one login and then puts it back.
        ShadowBuild.setBrand("Google")
        ShadowBuild.setModel("Pixel")
    }

    @After fun tearDown() {
        harness.close()
        stopKoin()
    }

    @Test
    fun job07_settingsShowTheAccountAndSaveTheSwitchesOnTheServer() {
        // The account photo is an 8×8 bitmap filled red and encoded with fromBitmapToString; the
        // server stores it and hands back a URL, which the checks below compare with what the
        // avatar holds and draws.
        val settings = openSettings(photo = fromBitmapToString(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }))
        val view = settings.requireView()
        waitFor { text(view, R.id.nameTextView) == "Anna" }
        val avatar = view.findViewById<AvatarView>(R.id.photoAvatarView)
        // The avatar must hold exactly the server's photo value, and that value must be a web
        // address rather than the encoded bitmap that was sent.
        assertEquals(serverAccount().photo, avatar.photo)
        assertTrue(avatar.photo!!.startsWith("http"))
        // AvatarView loads its photo when drawn; under Robolectric only a shot draws it
        harness.shot(File("target/screens/07-settings.png"))
        // Reading the middle pixel (4,4) of the drawn bitmap and requiring a red channel above 200
        // proves that the downloaded image is the red one that was sent, not a placeholder.
        waitFor { (avatar.drawable as? BitmapDrawable)?.bitmap?.let { Color.red(it.getPixel(4, 4)) > 200 } == true }
        assertTrue(view.findViewById<View>(R.id.premiumStatusLayoutView).isShown)

        val geoShare = view.findViewById<SwitchCompat>(R.id.geoLocationSwitchCompat)
        val battery = view.findViewById<SwitchCompat>(R.id.batterySwitchCompat)
        assertTrue(geoShare.isChecked && battery.isChecked)
        // Each switch click should turn its flag off on the server. The waits poll the account
        // through Api, so they pass only once the request has landed. The second wait checks both
        // flags, so saving the battery switch must not bring the location flag back.
        geoShare.performClick()
        waitFor { !serverAccount().geoShare }
        battery.performClick()
        waitFor { serverAccount().let { !it.showBattery && !it.geoShare } }
        harness.shot(File("target/screens/07-settings.png"))

        click(R.id.rateAppLayoutView)
        // nextStartedActivity takes the next queued intent, so each click's intent is read right
        // after that click.
        val rate = shadowOf(App.instance).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.family.tracker.kids.gps.locator.phone.free", rate.dataString)
        click(R.id.shareAppLayoutView)
        // Sharing opens a chooser; the actual ACTION_SEND intent is the one wrapped in the
        // chooser's EXTRA_INTENT.
        val share = shadowOf(App.instance).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.family.tracker.kids.gps.locator.phone.free"))

        // Each row must open the browser screen with its link in the "browserLink" argument;
        // back() returns to settings before the next row is clicked.
        for ((row, link) in listOf(
            R.id.termsConditionLayoutView to "https://termsfeed.com/terms-conditions/6cb991dc6caefa85dc2e588128b93d80",
            R.id.privacyPolicyLayoutView to "https://termsfeed.com/privacy-policy/93216936773592deffdb4fef34170206",
            R.id.writeToDeveloperLayoutView to "http://developer.example/#contactus"
        )) {
            assertEquals(link, opened(row, BrowserFragment::class.java).requireArguments().getString("browserLink"))
            back()
        }
        opened(R.id.profileLayoutView, EditProfileFragment::class.java); back()
        // The skip control on the settings paywall is waited for rather than asserted at once,
        // because it is shown only after the screen has loaded; skipping must lead back to
        // settings.
        val paywall = opened(R.id.startFreeTextView, DefaultSubscriptionFragment::class.java).requireView()
        waitFor { paywall.findViewById<View>(R.id.tv_skip_subscription).isShown }
        opened(R.id.tv_skip_subscription, SettingsProfileFragment::class.java)
    }

    @Test
    fun job08_editProfileSavesNameAndPhoneAndShowsTheDevice() {
        openSettings()
        val edit = opened(R.id.profileLayoutView, EditProfileFragment::class.java).requireView()
        // With a single device, the device row shows the brand and model as one text and has no
        // arrow; compare job10, where two devices show the count "2" and the arrow.
        waitFor { text(edit, R.id.nameTextView) == "Anna" && text(edit, R.id.deviceInformationTextView) == "Google Pixel" }
        assertFalse(edit.findViewById<View>(R.id.arrowImageView).isShown)

        // the photo menu: a permission request the system ends with no answer (interrupted) starts nothing
        val steps = AccountStartSteps(harness)
        // Items 0 and 1 are camera and gallery. Each permission request is answered by calling the
        // activity's dispatch with a null Intent, which is how an interrupted request arrives.
        // After both, no activity may have been started.
        for (item in listOf(0, 1)) {
            click(R.id.avatarView)
            steps.pickItem(item)
            org.robolectric.util.ReflectionHelpers.callInstanceMethod<Any>(android.app.Activity::class.java, harness.activity,
                "dispatchRequestPermissionsResult", org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType,
                    shadowOf(harness.activity).lastRequestedPermission.requestCode), org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent::class.java, null))
        }
        assertEquals(emptyList<Intent>(), steps.started())
        // a photo picked, then deleted, is not sent
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        click(R.id.avatarView)
        steps.pickItem(1)
        steps.answerActivity(android.app.Activity.RESULT_OK, Intent().setData(steps.pictureFile(300, 200)))
        steps.runCrop()
        // Choosing item 2 (delete) after a photo has been cropped must clear it, so the save sends
        // an empty photo, as the last assertion checks.
        click(R.id.avatarView)
        steps.pickItem(2)

        edit.findViewById<TextView>(R.id.nameTextView).text = "Boris"
        edit.findViewById<TextView>(R.id.phoneNumberTextView).text = "+77011234567"
        harness.shot(File("target/screens/08-edit-profile.png"))
        click(R.id.saveTextView)
        val settings = harness.waitForScreen(SettingsProfileFragment::class.java).requireView()
        waitFor { text(settings, R.id.nameTextView) == "Boris" }
        assertEquals("Boris", serverAccount().name)
        // The phone is compared by its digits only, so any "+" or separators in how the number is
        // stored do not matter.
        assertEquals("77011234567", serverAccount().phone.filter { it.isDigit() })
        assertEquals("", serverAccount().photo)
    }

    @Test
    fun job09_logOutAndDeleteAccountEachConfirmedLeadToAuthorization() {
        openSettings()
        val edit = opened(R.id.profileLayoutView, EditProfileFragment::class.java).requireView()
        waitFor { text(edit, R.id.nameTextView) == "Anna" }
        // Logging out from edit profile and confirming must leave the authorization screen shown
        // and no account in Preferences. The server then answers code 42 for this device's
        // account, the same code that login returns after the delete at the end of this test.
        click(R.id.logoutLayoutView)
        confirm()
        harness.waitForScreen(AuthorizationFragment::class.java)
        assertNull(prefs.getAccount())
        assertEquals(42, api.getAccount("device-1").blockingGet().code)

        // The device logs in again and stores its account as the authorization screen would; then
        // settings is made the new root so edit profile can be reached a second time.
        auth.login(Login("device-1", "", "device")).blockingGet()
        storeAccount()
        App.instance.router.newRootScreen(Screens.SettingsProfile)
        harness.waitForScreen(SettingsProfileFragment::class.java)
        val again = opened(R.id.profileLayoutView, EditProfileFragment::class.java).requireView()
        waitFor { text(again, R.id.nameTextView) == "Anna" }
        click(R.id.deleteAccountLayoutView)
        confirm()
        harness.waitForScreen(AuthorizationFragment::class.java)
        harness.shot(File("target/screens/09-after-delete.png"))
        assertNull(prefs.getAccount())
        assertEquals(42, auth.login(Login("device-1", "", "device")).blockingGet().code)
    }

    @Test
    fun job10_devicesListTheOwnDevicesAndDetachOne() {
        openSettings(secondDevice = true)
        val edit = opened(R.id.profileLayoutView, EditProfileFragment::class.java).requireView()
        // With a second device on the account, the device row shows the count "2" instead of a
        // name, and it gets an arrow leading to the device list.
        waitFor { text(edit, R.id.deviceInformationTextView) == "2" }
        assertTrue(edit.findViewById<View>(R.id.arrowImageView).isShown)
        val devices = opened(R.id.devicesLayoutView, DevicesFragment::class.java).requireView()
        val list = devices.findViewById<RecyclerView>(R.id.devicesRecyclerView)
        // Rows list this phone first, then the second one, each by brand and model.
        waitFor { harness.texts(list) == listOf("Google Pixel", "Google Galaxy") }

        click(R.id.editTextView)
        // In edit mode only the other device's row gets a delete icon; the current device at
        // position 0 cannot be detached from here.
        harness.waitUntil { list.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<View>(R.id.deleteDeviceImageView)?.isShown == true }
        assertFalse(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.deleteDeviceImageView).isShown)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.deleteDeviceImageView).performClick()
        confirm()
        waitFor { harness.texts(list) == listOf("Google Pixel") }
        harness.shot(File("target/screens/10-devices.png"))
        // The server's device list must agree with the UI after the detach.
        assertEquals(listOf("Google Pixel"), api.getAccountDevice("device-1").blockingGet().data.map { it.name })

        // a screen opened over the list and left again: each device is listed once, as the server has it
        App.instance.router.navigateTo(Screens.Browser(android.os.Bundle().apply { putString("browserLink", "http://developer.example/#contactus") }))
        harness.waitForScreen(BrowserFragment::class.java)
        back()
        // The recycler is looked up again on the current screen rather than reusing the earlier
        // reference, since coming back may build a new view; the list must not show duplicates
        // after reloading.
        waitFor { harness.texts(harness.screen()!!.requireView().findViewById(R.id.devicesRecyclerView)) == listOf("Google Pixel") }
    }

    @Test
    fun job11_startPaywallShowsTheProductAndAnswersUnpaid() {
        // With the first-opening flag already set, the launch goes straight to the start paywall
        // this test waits for, instead of stopping on onboarding.
        prefs.setFirstOpening()
        harness.launch()
        val paywall = harness.waitForScreen(OnStartSubscriptionFragment::class.java).requireView()
        waitFor { text(paywall, R.id.tv_title) == "See your family on the map" }
        assertEquals("Continue", text(paywall, R.id.tv_btn_start))
        waitFor { text(paywall, R.id.tv_trial) == "Get full access now" }
        assertTrue(paywall.findViewById<View>(R.id.tv_skip_subscription).isShown)
        harness.shot(File("target/screens/11-start-paywall.png"))

        click(R.id.btn_start)
        // The half-second wait can never succeed, so it is only a pause; the screen must still be
        // the paywall, meaning the start button completed no purchase.
        harness.waitUntil(500) { false }
        assertTrue(harness.screen() is OnStartSubscriptionFragment)
        click(R.id.tv_restore)
        // Restore with nothing bought shows a toast, and both the server's subscription status and
        // the stored flag stay inactive.
        assertEquals("You have no subscriptions", ShadowToast.getTextOfLatestToast())
        assertFalse(api.getSubscriptionStatus("device-1").blockingGet().data.isActive)
        assertFalse(prefs.isSubscriptionActive())

        assertEquals("https://termsfeed.com/terms-conditions/6cb991dc6caefa85dc2e588128b93d80",
            opened(R.id.tv_usage_conditions, BrowserFragment::class.java).requireArguments().getString("browserLink"))
        back()
        opened(R.id.tv_skip_subscription, AuthorizationFragment::class.java)
    }

    @Test
    fun job12_browserLoadsTheLinkAndGoesBack() {
        openSettings()
        val browser = opened(R.id.privacyPolicyLayoutView, BrowserFragment::class.java).requireView()
        val webView = browser.findViewById<WebView>(R.id.wv_browse)
        // Opening the browser loads the privacy link from the settings row into the WebView.
        assertEquals("https://termsfeed.com/privacy-policy/93216936773592deffdb4fef34170206", shadowOf(webView).lastLoadedUrl)
        // the page finishing (the WebView's part) hides the progress
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertFalse(browser.findViewById<View>(R.id.ll_progress).isShown)
        harness.shot(File("target/screens/12-browser.png"))
        click(R.id.backTextView)
        // Waiting for settings before the late onPageFinished below means the callback reaches a
        // browser screen that is already gone; the test fails only if that call throws.
        harness.waitForScreen(SettingsProfileFragment::class.java)
        // a page finishing after the user left the screen
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    }

    // ---- rules and error paths

    @Test
    fun settingsPremiumRowHiddenWhenSubscribedAndPlacesNeedTheCircleRight() {
        // The party is created inside the before block, which openSettings runs once the app is
        // launched and before settings opens, so the test can use it later.
        lateinit var party: Party
        val view = openSettings {
            party = api.createParty("device-1", CreateParty("Family", "#E65D72")).blockingGet().data
            prefs.setSubscriptionActive(true)
        }.requireView()
        waitFor { text(view, R.id.nameTextView) == "Anna" }
        // With the subscription flag set, the premium row is hidden.
        assertFalse(view.findViewById<View>(R.id.premiumStatusLayoutView).isShown)

        // places need the selected circle's right (stored by the map); the account's rights lead to the paywall
        opened(R.id.placesLayoutView, DefaultSubscriptionFragment::class.java)
        back()
        // Storing the created circle as selected, together with its concrete rights, is enough for
        // the places row to open the places menu instead of the paywall.
        prefs.setSelectedPartyId(party.id)
        prefs.setPermissions(party.concreteRights.toSet())
        opened(R.id.placesLayoutView, PlacesMenuFragment::class.java)
        back()
    }

    @Test
    fun accountDeletedElsewhereAfterRatingTheAppLeadsToAuthorization() {
        val view = openSettings().requireView()
        waitFor { text(view, R.id.nameTextView) == "Anna" }
        click(R.id.rateAppLayoutView)
        harness.controller.pause().stop()   // the store covers the app, then the user comes back
        harness.controller.restart().resume()
        // The account is deleted straight through Api (code 0 is success) while settings is on
        // screen; the next switch change must send the user to authorization.
        assertEquals(0, api.deleteAccount("device-1").blockingGet().code)
        click(R.id.batterySwitchCompat)
        harness.waitForScreen(AuthorizationFragment::class.java)
    }

    @Test
    fun editProfileRefusesAShortNameAndLogsOutOnlyWhenConfirmedAndAnswered() {
        openSettings()
        // a refused load ends the loading and shows the server's message: the devices on edit profile, the account on settings
        harness.backend.refused.add("GET account/device")
        opened(R.id.profileLayoutView, EditProfileFragment::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() == "Bad request" }
        // A refused load must not leave an alert dialog up; the error is shown only as the toast.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        harness.backend.refused.clear()
        // Refusing GET account and then going back checks the settings screen's own reload, which
        // must show the same toast.
        harness.backend.refused.add("GET account")
        ShadowToast.reset()
        back()
        waitFor { ShadowToast.getTextOfLatestToast() == "Bad request" }
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        harness.backend.refused.clear()
        val edit = opened(R.id.profileLayoutView, EditProfileFragment::class.java).requireView()
        waitFor { text(edit, R.id.nameTextView) == "Anna" }
        // A two-letter name is refused on save with a toast, and the screen stays open.
        edit.findViewById<TextView>(R.id.nameTextView).text = "Bo"
        click(R.id.saveTextView)
        assertEquals("The name is not valid", ShadowToast.getTextOfLatestToast())

        click(R.id.logoutLayoutView)
        cancel()
        click(R.id.deleteAccountLayoutView)
        cancel()
        // With one device, the devices row does nothing; the screen stays edit profile and the
        // server name is still the old one, so the refused save sent nothing.
        click(R.id.devicesLayoutView)
        assertTrue(harness.screen() is EditProfileFragment)
        assertEquals("Anna", serverAccount().name)

        // no connection: the error is shown and the session kept
        harness.backend.stop()
        click(R.id.logoutLayoutView)
        confirm()
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))   // the dialog comes 500 ms later
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == "No internet connection"
        }
        assertTrue(harness.screen() is EditProfileFragment)
        // After the failed logout the stored account is still there.
        assertEquals("Anna", prefs.getAccount()?.name)
    }

    @Test
    fun devicesDetachedOrAccountDeletedElsewhere() {
        openSettings(secondDevice = true)
        val edit = opened(R.id.profileLayoutView, EditProfileFragment::class.java).requireView()
        waitFor { text(edit, R.id.deviceInformationTextView) == "2" }
        val list = opened(R.id.devicesLayoutView, DevicesFragment::class.java).requireView().findViewById<RecyclerView>(R.id.devicesRecyclerView)
        waitFor { list.adapter?.itemCount == 2 }
        click(R.id.editTextView)
        // The second device is detached on the server behind the app's back; detaching it again
        // from the UI must show "Device not found" and leave both rows in place.
        assertEquals(0, api.deleteDevice("device-1", "device-2").blockingGet().code)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.deleteDeviceImageView).performClick()
        confirm()
        waitFor { ShadowToast.getTextOfLatestToast() == "Device not found" }
        assertEquals(2, list.adapter!!.itemCount)

        // Logging the second device back in restores two devices, so edit profile shows "2" again
        // after its reload on return.
        loginSecondDevice()
        back()
        waitFor { text(harness.screen()!!.requireView(), R.id.deviceInformationTextView) == "2" }
        // Once the account is deleted on the server, the next tap that loads devices must end on
        // authorization.
        assertEquals(0, api.deleteAccount("device-1").blockingGet().code)
        click(R.id.devicesLayoutView)
        harness.waitForScreen(AuthorizationFragment::class.java)
    }

    @Test
    fun settingsPaywallFollowsTheStoredConfiguration() {
        // The before block edits the configuration that start-up already stored, hiding the skip
        // control and setting the deep-link flag; the paywall then shows its other title and
        // button text and no skip.
        openSettings {
            val stored = prefs.getClientConfiguration()
            prefs.setClientConfiguration(stored.copy(configuration = stored.configuration.copy(isSkipSubscriptionBtnVisible = false)))
            prefs.setSetDeepLinkUser(true)
        }
        val paywall = opened(R.id.startFreeTextView, DefaultSubscriptionFragment::class.java).requireView()
        waitFor { text(paywall, R.id.tv_title) == "Your family is waiting" && text(paywall, R.id.tv_trial) == "Get full access now" }
        assertEquals("Join the circle", text(paywall, R.id.tv_btn_start))
        assertFalse(paywall.findViewById<View>(R.id.tv_skip_subscription).isShown)

        click(R.id.btn_start)
        click(R.id.tv_restore)
        assertEquals("You have no subscriptions", ShadowToast.getTextOfLatestToast())
        assertTrue(harness.screen() is DefaultSubscriptionFragment)
        assertEquals("https://policies.example/privacy-policy",
            opened(R.id.tv_privacy_policy, BrowserFragment::class.java).requireArguments().getString("browserLink"))
        // Two exits: first from the browser, then from the paywall, ending on settings.
        back()
        back()
        assertTrue(harness.screen() is SettingsProfileFragment)
    }

    // ---- helpers

    /** Signs up with this device as the authorization screen does; a second device logs in to the same account. */
    private fun openSettings(photo: String? = null, secondDevice: Boolean = false, before: () -> Unit = {}): SettingsProfileFragment {
        // Order matters. The account is created, logged in, named (and given a photo), and
        // optionally given a second device, all before storeAccount reads it back. The before
        // block runs only once onboarding shows, so whatever start-up wrote to Preferences is
        // already there and can be changed before settings becomes the new root.
        auth.createAccount(CreateAccount("device-1", "", "device")).blockingGet()
        auth.login(Login("device-1", "", "device")).blockingGet()
        auth.setAccount(PatchAccount(name = "Anna", photo = photo)).blockingGet()
        if (secondDevice) loginSecondDevice()
        storeAccount()
        harness.launch()
        harness.waitForScreen(OnboardingFragment::class.java)
        before()
        App.instance.router.newRootScreen(Screens.SettingsProfile)
        return harness.waitForScreen(SettingsProfileFragment::class.java)
    }

    /** A second phone, "Galaxy", logs in to the account of this one. */
    private fun loginSecondDevice() {
        // The same test poses as a second phone: ANDROID_ID becomes device-2 and the model Galaxy
        // for one login with device-1's credentials, so the server records a second device on the
        // same account. Both values are then restored, so later calls act as device-1 again.
        ShadowBuild.setModel("Galaxy")
        setDeviceId("device-2")
        auth.login(Login("device-1", "", "device")).blockingGet()
        setDeviceId("device-1")
        ShadowBuild.setModel("Pixel")
    }

    /** What the authorization screen stores once signed in. */
    private fun storeAccount() {
        // The profile is stored together with its abstract rights as the permission set.
        val profile = auth.getAccount().blockingGet().data
        prefs.setAccount(profile)
        prefs.setPermissions(profile.abstractRights.toSet())
    }

    /**
     * Writing ANDROID_ID into Robolectric's secure settings is how loginSecondDevice switches the
     * device it poses as.
     */
    private fun setDeviceId(id: String) =
        Settings.Secure.putString(ApplicationProvider.getApplicationContext<App>().contentResolver, Settings.Secure.ANDROID_ID, id)

    /**
     * This reads data without checking the response code; callers use it only while the account
     * exists.
     */
    private fun serverAccount(): Profile = api.getAccount("device-1").blockingGet().data

    /** Waits for the condition; fails with the texts of the screen shown. */
    private fun waitFor(condition: () -> Boolean) =
        check(harness.waitUntil(condition = condition)) { "not met on ${harness.screen()}: ${harness.texts()}" }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        harness.screen()!!.requireView().findViewById<View>(id).performClick()
        // The condition never holds, so this is a fixed 100 ms pause that lets the click's posted
        // work run.
        harness.waitUntil(100) { false }
    }

    private fun <T : Fragment> opened(id: Int, type: Class<T>): T {
        click(id)
        return harness.waitForScreen(type)
    }

    private fun back() {
        val previous = harness.screen()
        // The wait accepts only a different screen instance whose view exists; if it times out,
        // the result is ignored and the next assertion reports the problem.
        App.instance.router.exit()
        harness.waitUntil { harness.screen() !== previous && harness.screen()?.view != null }
    }

    private fun cancel() {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // After the 300 ms pause, the server still answers code 0 for the account and edit profile
        // is still on screen, so cancelling neither logged out nor deleted the account.
        harness.waitUntil(300) { false }
        assertEquals(0, api.getAccount("device-1").blockingGet().code)
        assertTrue(harness.screen() is EditProfileFragment)
    }

    private fun confirm() {
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // No wait follows the click; each caller waits for the outcome it expects.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
