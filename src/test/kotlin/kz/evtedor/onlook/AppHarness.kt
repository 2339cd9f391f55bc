package kz.evtedor.onlook

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import kz.evtedor.onlook.stubs.backend.BackendServer
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part: the backend stand-in on this machine, the app's base URL pointed at it, a
 * device id, and MainActivity launched as a launcher would.
 */
class AppHarness(port: Int = 0) {
    val backend: BackendServer = BackendServer.start(port)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        System.setProperty("onlook.baseUrl", backend.baseUrl())
        Settings.Secure.putString(
            ApplicationProvider.getApplicationContext<App>().contentResolver, Settings.Secure.ANDROID_ID, "device-1"
        )
        // As on a device: binding creates the service, unbinding calls no onServiceDisconnected.
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(ApplicationProvider.getApplicationContext<App>()).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** From now on the app gets its own T through [wrap] of it (a test's way to make named calls fail). */
    inline fun <reified T : Any> wrap(crossinline wrap: (T) -> T) {
        val real = GlobalContext.get().get<T>()
        loadKoinModules(module(override = true) { single { wrap(real) } })
    }

    /** Runs the main looper until condition holds, the app's network calls answering meanwhile. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun screen(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** Waits for the screen of the given class and returns it. */
    fun <T : Fragment> waitForScreen(type: Class<T>): T {
        check(waitUntil { type.isInstance(screen()) && screen()!!.view != null }) { "screen ${type.simpleName} not reached: ${screen()}" }
        return type.cast(screen())!!
    }

    fun texts(view: View? = screen()?.view): List<String> = when (view) {
        is TextView -> if (view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Ends the launched activity as the system would, so it leaves EventBus, then the stand-in. */
    fun close() {
        if (::controller.isInitialized && !activity.isDestroyed) controller.pause().stop().destroy()
        System.clearProperty("onlook.baseUrl")
        backend.stop()
    }
}
