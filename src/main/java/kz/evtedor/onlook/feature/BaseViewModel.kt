/*
 * Shared ViewModel base offering back navigation and a reset of the whole stack to the map screen
 * through a Cicerone Router; each construction overwrites the companion router from App.
 */
package kz.evtedor.onlook.feature

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.ViewModel

import kz.evtedor.onlook.App

import ru.terrakok.cicerone.Router

open class BaseViewModel() : ViewModel() {
    companion object {
        lateinit var router: Router
    }
    private val handler = Handler(Looper.getMainLooper())

    init {
        router = App.instance.router
    }


    fun navigateToBack() {
        router.exit()
    }

    fun navigateToMain() {
        try {
            router.newRootScreen(Screens.Map)
        } catch (e: IllegalStateException) {
            // Fallback: попробовать через небольшую задержку
            handler.postDelayed({
                // Single retry, run on the main thread 100 ms later.
                router.newRootScreen(Screens.Map)
            }, 100)
        }
    }
}
