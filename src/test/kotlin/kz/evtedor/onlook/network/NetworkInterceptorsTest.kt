/*
 * Tests networkModule's OkHttp interceptors by making real Api calls to a BackendServer started on
 * a free port. The server's base URL reaches networkModule through the onlook.baseUrl system
 * property, which is set before Koin starts. ANDROID_ID is set to the test udid. A real
 * PreferencesImpl is handed to Koin, so the tests can plant and read back the token and account
 * that the interceptors use. AccountNotFound events arrive through EventBus into a list. tearDown
 * undoes setUp in reverse order.
 */
package kz.evtedor.onlook.network

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kz.evtedor.onlook.common.AccountNotFound
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.Coordinate
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.PlaceUpdateNotificationItem
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.common.preferences.PreferencesImpl
import kz.evtedor.onlook.network.api.Api
import kz.evtedor.onlook.stubs.backend.BackendServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The interceptors of networkModule's OkHttp client against the backend stand-in, through the app's Retrofit Api.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkInterceptorsTest {

    /**
     * This value serves as both the device's ANDROID_ID and the udid passed to every call.
     */
    private val udid = "0a1b2c3d4e5f6789"
    private lateinit var backend: BackendServer
    private lateinit var preferences: Preferences
    private lateinit var api: Api
    /**
     * Filled by onAccountNotFound whenever an AccountNotFound is posted on the default EventBus.
     */
    private val accountNotFoundEvents = mutableListOf<AccountNotFound>()

    @Before
    fun setUp() {
        // Port 0 lets the server pick any free port. baseUrl() then gives the address to use.
        backend = BackendServer.start(0)
        // The property is set before Koin builds networkModule and is cleared in tearDown, so it
        // does not leak into other tests.
        System.setProperty("onlook.baseUrl", backend.baseUrl())
        val context = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, udid)
        // Koin is given this same instance, so whatever the interceptors store is visible to the
        // assertions.
        preferences = PreferencesImpl(context)
        startKoin {
            modules(networkModule, module {
                single<Preferences> { preferences }
                single { CommonInfoInteractor(context, get()) }
            })
        }
        api = GlobalContext.get().get()
        // Registration comes after Koin is up and is undone first in tearDown.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        stopKoin()
        System.clearProperty("onlook.baseUrl")
        backend.stop()
    }

    @Subscribe
    fun onAccountNotFound(event: AccountNotFound) {
        accountNotFoundEvents.add(event)
    }

    @Test
    fun signaturesOfQueriesObjectBodiesAndListBodiesAreAccepted() {
        // 40003 would mean a signature the stand-in does not accept
        assertEquals(0, api.getClientVersionStatus(udid, hashMapOf("udid" to udid, "version" to "1.5.0 beta")).blockingGet().code)
        // A code of 0 means the server accepted both the signature and the call.
        assertEquals(0, api.createAccount(udid, CreateAccount(udid, "", "device")).blockingGet().code)
        assertEquals(0, api.login(udid, Login(udid, "", "device")).blockingGet().code)
        assertEquals(0, api.patchAccount(udid, PatchAccount(name = "Ann", geoShare = true)).blockingGet().code)
        // A list body is signed differently from an object body.
        assertEquals(0, api.sendCoordinates(udid, listOf(Coordinate(80, 43.2389, 76.8897, 1700000000))).blockingGet().code)

        val party = api.createParty(udid, CreateParty("Family", "#E65D72")).blockingGet().data
        val place = api.createPlace(udid, party.id,
            PlaceCreateItem("Home", "43.2389", "76.8897", 100, "Home street", party.id, "home")).blockingGet().data
        val notifications = listOf(PlaceUpdateNotificationItem(true, party.members[0].id, "In"))
        // The place notification update sends a list body too, this time built from the party and
        // place just created.
        assertEquals(0, api.updatePlaceNotification(udid, party.id, place.id, notifications).blockingGet().code)
    }

    @Test
    fun unknownTokenIsRenewedAndTheCallRepeated() {
        // The server has never issued this token.
        preferences.setAuthToken("unknown-token")

        val response = api.getClientVersionStatus(udid, hashMapOf("udid" to udid)).blockingGet()

        assertEquals(0, response.code)
        assertEquals(false, response.data.isNeedUpdate)
        // The interceptor fetched and stored a new token, then repeated the call, which is why it
        // returned code 0.
        assertNotEquals("unknown-token", preferences.getAuthToken())
        assertTrue(preferences.getAuthToken().isNotEmpty())
    }

    @Test
    fun accountNotFoundClearsTheAccountAndIsPosted() {
        // An account is stored first, so its removal can be observed.
        preferences.setAccount(Profile("Ann", "", "free", "", "", false, false, true, "1", arrayListOf()))

        // login answers 42 to its own screen: nothing is cleared or posted
        assertEquals(42, api.login(udid, Login(udid, "", "device")).blockingGet().code)
        // The login answer of 42 left the event list empty.
        assertTrue(accountNotFoundEvents.isEmpty())

        assertEquals(42, api.getAccount(udid).blockingGet().code)
        // Any other call answering 42 posts exactly one event, clears the stored account and
        // empties the token.
        assertEquals(1, accountNotFoundEvents.size)
        assertNull(preferences.getAccount())
        assertEquals("", preferences.getAuthToken())
    }
}
