/*
 * Hosts the app's single fragment container and drives navigation through a Cicerone navigator
 * that is attached only between onResume and onPause. On creation it registers a boot-completion
 * receiver, starts the router at the splash screen and subscribes to the default EventBus;
 * onDestroy undoes the receiver and bus registrations. Bus events are handled on the main thread:
 * a missing account resets navigation to authorization, map touches stop tracking, and app links
 * open an invite screen.
 */
package kz.evtedor.onlook

import android.annotation.TargetApi
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import kz.evtedor.onlook.common.AccountNotFound
import kz.evtedor.onlook.common.basement.BaseActivity
import kz.evtedor.onlook.common.models.AppLinkItem
import kz.evtedor.onlook.common.models.EventBusItemData
import kz.evtedor.onlook.common.models.MapAfterUserInterection
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.feature.map.TouchableWrapper
import kz.evtedor.onlook.feature.map.ui.MapFragment
import kz.evtedor.onlook.feature.profile_settings.ui.SettingsProfileFragment
import kz.evtedor.onlook.feature.splash.ui.SplashFragment
import kz.evtedor.onlook.feature.tracking.receivers.AutoStartLocationTrackingReceiver
import kz.evtedor.onlook.utils.DialogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import ru.terrakok.cicerone.Navigator
import ru.terrakok.cicerone.android.support.SupportAppNavigator
import ru.terrakok.cicerone.commands.Command

class MainActivity : BaseActivity(), TouchableWrapper.UpdateMapAfterUserInterection {
    private val preferences: Preferences by inject()

    override var layout = R.layout.activity_main
    /**
     * Picks transition animations for each navigation: none when the splash screen enters or
     * leaves, left-right from the map to profile settings, a fade from the map to anything else,
     * and left-right for every other pair.
     */
    private val navigator: Navigator = object : SupportAppNavigator(this, supportFragmentManager, R.id.container) {
        @TargetApi(Build.VERSION_CODES.O)
        override fun setupFragmentTransaction(
            command: Command?,
            currentFragment: Fragment?,
            nextFragment: Fragment?,
            fragmentTransaction: FragmentTransaction
        ) {
            fragmentTransaction.setReorderingAllowed(true)
            if (nextFragment is SplashFragment || currentFragment is SplashFragment)
                return
            (currentFragment as? MapFragment)?.let {
                if (nextFragment is SettingsProfileFragment)
                    animateLeftRight(fragmentTransaction)
                else
                    animateFadeInFadeOut(fragmentTransaction)
                return
            }
            animateLeftRight(fragmentTransaction)
        }
    }

    /**
     * Kept so onDestroy can unregister the same instance; null until startTrackingAutoStartService
     * runs.
     */
    private var autoStartLocationTrackingReceiver: AutoStartLocationTrackingReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startTrackingAutoStartService()

        App.instance.router.replaceScreen(Screens.Splash)

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag lives in the companion object and outlives this activity, so it is reset here
        // by hand.
        isServiceDismissed = false
        if (autoStartLocationTrackingReceiver != null) unregisterReceiver(autoStartLocationTrackingReceiver)
        EventBus.getDefault().unregister(this)
    }

    private fun startTrackingAutoStartService() {
        autoStartLocationTrackingReceiver = AutoStartLocationTrackingReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.BOOT_COMPLETED")
        registerReceiver(autoStartLocationTrackingReceiver, intentFilter)
    }

    override fun onUpdateMapAfterUserInterection() {
        // Forwards the map wrapper's touch callback onto the bus, where onMessageEvent below turns
        // it into stopping tracking.
        EventBus.getDefault().post(MapAfterUserInterection(""))
    }

    override fun onResume() {
        super.onResume()
        DialogUtils.register(this)
        // Router commands reach this activity only while the navigator is attached here.
        App.instance.navigatorHolder?.setNavigator(navigator)
    }

    override fun onPause() {
        DialogUtils.unregister(this)
        super.onPause()
        App.instance.navigatorHolder?.removeNavigator()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusItemData) {
        (event as? AccountNotFound)?.let {
            navigateToAuthorization()
        }

        (event as? MapAfterUserInterection)?.let {
            // The labelled run lets the return below leave forEach at the first MapFragment, so
            // only that one stops tracking.
            run breaking@{
                supportFragmentManager.fragments.forEach {
                    (it as? MapFragment)?.let {
                        it.stopTracking()
                        return@breaking
                    }
                }
            }
        }

        (event as? AppLinkItem)?.let {
            // The code is everything after index start, e.g. link "host/join/AB12" with start 9
            // gives "AB12"; a null link puts a null code in the bundle.
            val partyCode = it.link?.substring(it.start + 1)
            val args: Bundle = bundleOf("PARTY_CODE" to partyCode)
            // Without a stored account the link opens InviteName, otherwise InviteByText; both
            // replace the current screen with the same arguments.
            if (preferences.getAccount() == null) {
                BaseViewModel.router.replaceScreen(Screens.InviteName(args))
            } else {
                BaseViewModel.router.replaceScreen(Screens.InviteByText(args))
            }
        }
    }

    fun navigateToAuthorization() {
        // newRootScreen clears the back stack, so back cannot return past authorization.
        BaseViewModel.router.newRootScreen(Screens.Authorization)
    }

    /**
     * The same pair serves pop transitions, so going back fades too.
     */
    private fun animateFadeInFadeOut(fragmentTransaction: FragmentTransaction) {
        fragmentTransaction.setCustomAnimations(
            R.anim.slide_fade_in,
            R.anim.slide_fade_out,
            R.anim.slide_fade_in,
            R.anim.slide_fade_out
        )
    }

    /**
     * Forward slides in from the right; pops mirror it, sliding in from the left.
     */
    private fun animateLeftRight(fragmentTransaction: FragmentTransaction) {
        fragmentTransaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
    }

    companion object {
        var isServiceDismissed = false
    }
}
