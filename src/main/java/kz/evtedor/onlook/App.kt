/*
 * Starts the app's services when the process launches: dependency injection, crash reporting,
 * navigation, AppsFlyer attribution, push notifications and Amplitude analytics, then sends a
 * batch of user properties to Amplitude. AppsFlyer reports an app-open attribution through a
 * listener that fills the shared Identify, sets the invitedUser and isDeferrerLink flags and posts
 * an AppLinkItem on the default EventBus. sendUserProperties reads those flags as they stand when
 * it runs, so values set by a later callback reach Amplitude only if it is called again.
 */
package kz.evtedor.onlook

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.Crashlytics
import com.onesignal.OneSignal
import io.fabric.sdk.android.Fabric
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.AppLinkItem
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.di.moduleList
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router

class App : Application() {

    companion object {
        const val APPSFLYER_LINK = "link"
        const val APPSFLYER_DEFERRER_LINK = "af_dp"
        const val APPSFLYER_PID = "pid"
        const val APPSFLYER_AGENCY = "af_prt"
        const val APPSFLYER_CAMPAIGN = "c"


        /**
         * instance is assigned in init, so it is usable as soon as Android constructs the
         * Application; context is assigned only in onCreate.
         */
        lateinit var instance: App
        lateinit var context: Context

        /**
         * navigatorHolder and router throw if read before initCicerone has run in onCreate.
         */
        private lateinit var cicerone: Cicerone<Router>

        fun applicationContext(): Context {
            return instance.applicationContext
        }

        /**
         * Set only by the attribution callback; it feeds both the invited-user and flow
         * properties.
         */
        var invitedUser = false
    }

    /**
     * Resolved lazily through Koin, so it must not be read before initKoin has run.
     */
    private val preferences: Preferences by inject()

    /**
     * Shared accumulator: the attribution callback and sendUserProperties both write to it, and it
     * reaches Amplitude only in sendUserProperties.
     */
    var identify: Identify = Identify()
    private var isDeferrerLink: Boolean = false

    internal var conversionDataListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
        override fun onInstallConversionDataLoaded(conversionData: Map<String, String>) {

        }

        override fun onInstallConversionFailure(errorMessage: String) {

        }

        override fun onAppOpenAttribution(conversionData: Map<String, String>) {
            if (conversionData.containsKey(APPSFLYER_LINK)) {
                val link = conversionData[APPSFLYER_LINK]

                if (!TextUtils.isEmpty(link)) {
                    // The link is non-empty here, so this is its last slash index or -1; for "a/b"
                    // it is 1 and the item is posted, for "ab" it is -1 and nothing is posted.
                    val lastSlash = link?.lastIndexOf("/")

                    if (lastSlash == null || lastSlash != -1) {
                        invitedUser = true
                        EventBus.getDefault().post(AppLinkItem(link!!, lastSlash!!))
                    }
                }
            }
            // Only the presence of the key matters; its value is not read.
            if (conversionData.containsKey(APPSFLYER_DEFERRER_LINK)) {
                isDeferrerLink = true
            }

            // Attribution source, agency and campaign are staged in identify and are not sent
            // until the next sendUserProperties call.
            if (conversionData.containsKey(APPSFLYER_PID)) {
                identify.set(Constants.Events.PID, conversionData[APPSFLYER_PID])
            }
            if (conversionData.containsKey(APPSFLYER_AGENCY)) {
                identify.set(Constants.Events.AGENCY, conversionData[APPSFLYER_AGENCY])
            }
            if (conversionData.containsKey(APPSFLYER_CAMPAIGN)) {
                identify.set(Constants.Events.CAMPAIGN, conversionData[APPSFLYER_CAMPAIGN])
            }
        }

        override fun onAttributionFailure(errorMessage: String) {

        }
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        context = this

        // Koin must start first because initAppsflyer and initAmplitude read the injected
        // preferences, and AppsFlyer must come before Amplitude, which uses the stored AppsFlyer
        // id.
        initKoin()
        initFabric()
        initCicerone()
        initAppsflyer()
        initOneSignal()
        initAmplitude()
        sendUserProperties()
    }

    private fun initCicerone() {
        cicerone = Cicerone.create()
    }

    val navigatorHolder: NavigatorHolder
        get() = cicerone.navigatorHolder

    val router: Router
        get() = cicerone.router

    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            androidLogger(Level.ERROR)
            modules(moduleList)
        }
    }

    private fun initFabric() {
        Fabric.with(this, Crashlytics.Builder().build())
    }

    private fun initOneSignal() {
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
    }

    private fun initAppsflyer() {
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), conversionDataListener, this)
        // Stores the AppsFlyer UID so that initAmplitude can reuse it as the Amplitude device id.
        preferences.setAppsflyerId(AppsFlyerLib.getInstance().getAppsFlyerUID(this))
        AppsFlyerLib.getInstance().startTracking(this)
    }

    private fun initAmplitude() {
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key)).enableForegroundTracking(this)
        Amplitude.getInstance().setDeviceId(preferences.getAppsflyerId())
    }

    /**
     * Rebuilds the stored counters, permissions, cohorts and flags into identify and sends it
     * together with any attribution fields already staged; it can be called again to push updated
     * values.
     */
    fun sendUserProperties() {
        identify.set(Constants.Events.CAMERA_PERMISSION, preferences.getCameraPermission())
        identify.set(Constants.Events.CAMERA_ROLL_PREMISSION, preferences.getGalleryPermission())
        identify.set(Constants.Events.COHORT_DAY, preferences.getCohortDay())
        identify.set(Constants.Events.COHORT_WEEK, preferences.getCohortWeek())
        identify.set(Constants.Events.COHORT_MONTH, preferences.getCohortMonth())
        identify.set(Constants.Events.INTRO_COMPLETED, AnalyticsUtils.getIntroCompleted(preferences.getIsFirstOpening()))
        identify.set(Constants.Events.DEFFERED_DEEPLINK, AnalyticsUtils.getDeferrerLink(isDeferrerLink))
        identify.set(Constants.Events.INVITED_USER, AnalyticsUtils.getInvitedUser(invitedUser))
        identify.set(Constants.Events.SUBSCRIPTION_STATUS, preferences.getSubscriptionStatus())
        // The flow property is derived from invitedUser, the same flag used for the invited-user
        // property.
        identify.set(Constants.Events.FLOW, AnalyticsUtils.getFlow(invitedUser))
        identify.set(Constants.Events.FRIENDS_INVITED, preferences.getFriendsInvited())
        identify.set(Constants.Events.CIRCLES_JOINED, preferences.getCirclesJoined())
        identify.set(Constants.Events.UNIQUE_UESERS_IN_OWN_CIRCLES, preferences.getUniqueUsersInOwnCircles())
        Amplitude.getInstance().identify(identify)
    }
}
