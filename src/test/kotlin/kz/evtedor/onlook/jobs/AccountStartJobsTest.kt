/*
 * Covers the start of the app and account creation under Robolectric: splash and token, onboarding
 * scenes, device and Facebook sign-up, picking and cropping an avatar, and the location request.
 * AccountStartSteps wraps an AppHarness with waits that advance the main looper's clock, so
 * delayed posts and animations run. It also answers system interactions the test environment does
 * not finish on its own, such as permission results, activity results and the uCrop activity, and
 * reads the server's side through Api. The settings tests reuse its dialog, activity-result and
 * crop helpers too. Each test starts from a new harness and ends by closing it and stopping Koin.
 */
package kz.evtedor.onlook.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import com.facebook.AccessToken
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.time.Duration
import kz.evtedor.onlook.App
import kz.evtedor.onlook.AppHarness
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.authorization.ui.AuthorizationFragment
import kz.evtedor.onlook.feature.join_create.ui.JoinCreatePartyFragment
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.onboarding.ui.OnboardingFragment
import kz.evtedor.onlook.feature.profile.PermissionsFragment
import kz.evtedor.onlook.feature.subscription.s_on_start.ui.OnStartSubscriptionFragment
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.network.repository.AuthRepository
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
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import ru.terrakok.cicerone.android.support.SupportAppScreen

/** Steps the start and account tests share: waits that let the app's timers run, the user's taps, the server's view. */
internal class AccountStartSteps(val harness: AppHarness) {
    /**
     * Getters rather than stored values, so each read comes from the application and Koin
     * container that the current harness runs.
     */
    val app: App get() = ApplicationProvider.getApplicationContext()
    val preferences: Preferences get() = GlobalContext.get().get()
    val api: Api get() = GlobalContext.get().get()
    val udid = "device-1"

    /** As harness.waitUntil, and the looper's clock moves on meanwhile, so delayed posts and animations run. */
    fun until(timeoutMs: Long = 15000, condition: () -> Boolean): Boolean {
        // The timeout is measured in wall time, while each round also moves the looper clock 50 ms
        // and sleeps 20 ms for background threads. With the default 15000 ms there are at most
        // about 750 rounds, so the looper can move up to about 37.5 s; until(2000) { false } is
        // simply a pause of up to about 5 s of looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun <T : Fragment> reach(type: Class<T>): T {
        // Reaching a screen means both its type and a created view, so callers can look up views
        // right away.
        check(until { type.isInstance(harness.screen()) && harness.screen()!!.view != null }) { "${type.simpleName} not reached: ${harness.screen()}" }
        return type.cast(harness.screen())!!
    }

    /** The map, or the join-or-create screen it opens over itself for an account without a circle. */
    fun reachMap() = check(until { harness.screen() is MapFragment || harness.screen() is JoinCreatePartyFragment }) { "map not reached: ${harness.screen()}" }

    /** The launched app past its splash, then a screen as the router opens it. */
    fun <T : Fragment> open(screen: SupportAppScreen, type: Class<T>): T {
        // Waiting for onboarding first ensures the splash has finished before the router replaces
        // the screen.
        harness.launch()
        reach(OnboardingFragment::class.java)
        App.instance.router.replaceScreen(screen)
        return reach(type)
    }

    fun relaunch() {
        // A full destroy before launching again, so only what the app saved survives; job2 uses
        // this to show the paywall comes back.
        harness.controller.pause().stop().destroy()
        harness.launch()
    }

    fun view(id: Int): View = harness.screen()!!.requireView().findViewById(id)
    /**
     * performClick returns true only when a click listener handled the click, so check fails on a
     * view that ignores taps.
     */
    fun tap(id: Int) = check(view(id).performClick())
    fun text(id: Int) = (view(id) as TextView).text.toString()
    fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    fun windowTexts() = harness.texts(harness.activity.window.decorView)

    /** The message of the dialog on top, if one shows. */
    fun dialogMessage(): String? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }

    /** Picks the item of the dialog on top (the photo menu: 0 camera, 1 gallery, 2 delete). */
    fun pickItem(index: Int) {
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    }

    /** Answers the last permission request as the system's dialog does (through the activity's dispatch). */
    fun answerPermissions(granted: Boolean): List<String> {
        // The permissions are granted to the app first, so later permission checks agree with the
        // answer. The result intent uses the framework's extra names and goes through the
        // activity's own dispatch. For example, a granted request for the two location permissions
        // is delivered as [GRANTED, GRANTED].
        val request = shadowOf(harness.activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, harness.activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer))
        return request.requestedPermissions.toList()
    }

    /** The activities started since the last look, but the system's permission dialogs. */
    fun started(): List<Intent> = generateSequence { shadowOf(harness.activity).nextStartedActivityForResult?.intent }
        .filter { it.action?.endsWith("REQUEST_PERMISSIONS") != true }.toList()

    /** Answers the activity the screen started for a result; gives its intent. */
    fun answerActivity(resultCode: Int, data: Intent?): Intent {
        // single() fails when the screen started no activity or more than one.
        val intent = started().single()
        shadowOf(harness.activity).receiveResult(intent, resultCode, data)
        return intent
    }

    /** Runs the crop the screen started (the uCrop replacement), hands its result back and gives the cropped picture. */
    fun runCrop(): Bitmap {
        // The real UCropActivity runs on the intent the screen built, and its result goes back to
        // the screen. In job5 a 300×200 picture comes back as 200×200.
        val intent = started().single()
        val crop = Robolectric.buildActivity(UCropActivity::class.java, intent).setup().get()
        shadowOf(harness.activity).receiveResult(intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        return BitmapFactory.decodeFile(UCrop.getOutput(shadowOf(crop).resultIntent)!!.path)
    }

    fun pictureFile(width: Int, height: Int): Uri {
        // The same cache file is overwritten on each call; the picture is a plain blue PNG.
        val file = File(app.cacheDir, "picture.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** The account the server holds for this device (GET account), or null on any code but 0. */
    fun serverAccount(): Profile? = api.getAccount(udid).blockingGet().let { if (it.code == 0) it.data else null }

    fun serverPhoto(): Bitmap = URL(serverAccount()!!.photo).openStream().use { BitmapFactory.decodeStream(it) }

    /** A device account made on the server through the app's Api and saved as the app saves it. */
    fun signUpOnServer(name: String) {
        // This goes through Api directly, not AuthRepository; if GET account fails, null is what
        // gets stored.
        api.createAccount(udid, CreateAccount(udid, "", "device")).blockingGet()
        api.login(udid, Login(udid, "", "device")).blockingGet()
        api.patchAccount(udid, PatchAccount(name = name)).blockingGet()
        preferences.setAccount(serverAccount())
    }

    /** The app's AuthRepository, but each call named in failures answers as a failing server: that code, or -1 a lost connection. */
    fun failAuth(failures: Map<String, Int>) = harness.wrap<AuthRepository> { real ->
        fun <T> Single<ResponseWrapper<T>>.failing(call: String): Single<ResponseWrapper<T>> = when (val code = failures[call]) {
            null -> this
            -1 -> Single.error(IOException())
            else -> map { it.copy(code = code) }
        }
        object : AuthRepository by real {
            override fun createAccount(params: CreateAccount) = real.createAccount(params).failing("createAccount")
            override fun getAccount() = real.getAccount().failing("getAccount")
            override fun getClientConfigurations() = real.getClientConfigurations().failing("getClientConfigurations")
        }
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun shot(name: String) = harness.shot(File("target/screens/$name.png"))
}

/**
 * Jobs 1-6 (start, onboarding, device and Facebook sign-in, avatar, location permission), each from where a user
 * starts it to what the user sees and what the server got.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountStartJobsTest {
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

    @Test
    fun job1StartGetsTokenAndConfigurationThenOpensOnboarding() {
        harness.launch()
        steps.reach(OnboardingFragment::class.java)
        steps.shot("job1-start")

        // The token from the splash must stay the same after a subscription call, so that call
        // must not renew it; the stored configuration must also show the skip control.
        val token = steps.preferences.getAuthToken()
        assertEquals(0, steps.api.getSubscriptionStatus(steps.udid).blockingGet().code)
        assertEquals("the stand-in knows the splash's token: not renewed", token, steps.preferences.getAuthToken())
        assertTrue(steps.preferences.getClientConfiguration().configuration.isSkipSubscriptionBtnVisible)
    }

    @Test
    fun job2OnboardingPlaysItsScenesThenOpensTheStartPaywall() {
        harness.launch()
        steps.reach(OnboardingFragment::class.java)
        // Two seconds of looper time let the first scene finish before the first tap.
        steps.until(2000) { false }
        steps.tap(R.id.continueTextView)
        assertTrue(steps.until { steps.text(R.id.bubbleTextView) == steps.app.getString(R.string.new_onboarding_text2) })
        steps.tap(R.id.continueTextView)
        assertTrue(steps.until { steps.view(R.id.scene3Container).visibility == View.VISIBLE })
        assertEquals(steps.app.getString(R.string.new_onboarding_text3), steps.text(R.id.bubbleTextView))
        steps.tap(R.id.continueTextView)

        steps.reach(OnStartSubscriptionFragment::class.java)
        assertTrue("the server's paywall text", steps.until { steps.windowTexts().contains("See your family on the map") })
        steps.shot("job2-onboarding")
        // After a full restart the app opens the start paywall again, not onboarding.
        steps.relaunch()
        steps.reach(OnStartSubscriptionFragment::class.java)
    }

    @Test
    fun job3DeviceSignUpSendsTheNameThenAsksForLocation() {
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        // The name is typed with spaces around it; both the server and Preferences must get the
        // trimmed "Ann".
        steps.type(R.id.nameEditText, "  Ann ")
        steps.tap(R.id.nextTextView)

        steps.reach(PermissionsFragment::class.java)
        steps.shot("job3-sign-up")
        val account = steps.serverAccount()!!
        assertEquals("Ann", account.name)
        assertEquals("Ann", steps.preferences.getAccount()!!.name)
        assertTrue(steps.preferences.getPermissions().contains("createParty"))
    }

    @Test
    fun job4FacebookSignInCreatesAFacebookAccountThenOpensTheMap() {
        // With location already granted, sign-in ends on the map (or the join-or-create screen),
        // not on the permission screen that job3 reaches.
        steps.grantLocation()
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.tap(R.id.facebookTextView)

        steps.reachMap()
        steps.shot("job4-facebook")
        // The token comes from the Facebook SDK's current access token; creating an account with
        // it again must answer code 40.
        val token = AccessToken.getCurrentAccessToken().token
        assertEquals("the server knows a facebook account of that token", 40,
            steps.api.createAccount(steps.udid, CreateAccount(token, "", "facebook")).blockingGet().code)
        assertEquals(steps.serverAccount()!!.id, steps.preferences.getAccount()!!.id)
    }

    @Test
    fun job5GalleryPhotoIsCroppedSquareShownAndSent() {
        // With storage granted, the gallery choice goes straight to the picker intent answered
        // below.
        shadowOf(steps.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        steps.open(Screens.Authorization, AuthorizationFragment::class.java)
        steps.tap(R.id.photoLayoutView)
        steps.pickItem(1)
        val pick = steps.answerActivity(Activity.RESULT_OK, Intent().setData(steps.pictureFile(300, 200)))
        assertEquals(Intent.ACTION_PICK, pick.action)
        val cropped = steps.runCrop()
        assertEquals(200, cropped.width)
        assertEquals(200, cropped.height)
        // A one-second pause lets the avatar settle before the label change to "edit" and the
        // hidden placeholder are checked.
        steps.until(1000) { false }

        assertEquals(steps.app.getString(R.string.edit), steps.text(R.id.addTextView))
        assertEquals(View.GONE, steps.view(R.id.addPhotoLayoutView).visibility)
        steps.shot("job5-avatar")
        steps.type(R.id.nameEditText, "Ann")
        steps.tap(R.id.nextTextView)
        steps.reach(PermissionsFragment::class.java)
        // The server must serve the uploaded photo at its URL as an image that decodes.
        assertTrue("the server serves the photo sent", steps.serverPhoto().width > 0)
    }

    @Test
    fun job6AgreeAsksForLocationThenOpensTheMap() {
        // The account exists on the server and in Preferences before the permission screen opens.
        steps.signUpOnServer("Ann")
        steps.open(Screens.Permissions, PermissionsFragment::class.java)
        steps.tap(R.id.agreeTextView)

        // Agreeing must request exactly the fine and coarse location permissions; granting them
        // leads to the map.
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            steps.answerPermissions(true).toSet())
        steps.reachMap()
        steps.shot("job6-location")
    }
}
