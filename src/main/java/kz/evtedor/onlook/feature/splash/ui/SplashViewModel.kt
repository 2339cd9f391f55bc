/*
 * Runs the splash-screen startup sequence as a chain of network calls, each started from the
 * success callback of the one before: version check, token creation, client configuration,
 * optional account refresh, then subscription status. Each step writes its results to Preferences
 * and reports progress through SplashState values on uiState. The last step uses the stored
 * first-opening flag, subscription state and cancel limit to replace the splash with onboarding,
 * authorization, subscription or the main screen. Any failure after the version check ends the
 * chain in an Error state, while a failed version check offers a retry dialog.
 */
package kz.evtedor.onlook.feature.splash.ui

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.AuthToken
import kz.evtedor.onlook.common.models.ClientConfiguration
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.SubscriptionStatus
import kz.evtedor.onlook.common.models.VersionStatus
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.DialogUtils

/**
 * Gets its repositories and preferences by constructor and navigates through the router inherited
 * from BaseViewModel.
 */
class SplashViewModel constructor(
    private val authRepository: AuthRepository,
    private val preferences: Preferences,
    private val commonInfoInteractor: CommonInfoInteractor
) : BaseViewModel() {

    /**
     * Written with postValue throughout, so observers get state changes on the main thread after
     * the current callback returns.
     */
    private var mutableState: MutableLiveData<SplashState> = MutableLiveData()
    /**
     * Collects subscriptions so that onCleared can dispose them when the ViewModel is destroyed.
     */
    private val disposables = CompositeDisposable()

    /**
     * Read-only view of mutableState for the screen to observe.
     */
    val uiState: LiveData<SplashState>
        get() = mutableState

    /**
     * Entry point of the chain; context is used only to show the error dialogs, and the dialog
     * buttons call this method again or finish the screen.
     */
    fun getClientVersion(context: Context?) {
        // Set before the request is made, so the flag is stored even when the version check fails.
        preferences.setFromSplash(true)
        authRepository.getClientVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<VersionStatus>() {
                override fun onSubscribe(
                    d: Disposable
                ) {
                    // Adding the subscription here lets onCleared cancel a version check that is
                    // still running.
                    disposables.add(d)
                    mutableState.postValue(SplashState.Loading)
                }

                override fun onResult(response: ResponseWrapper<VersionStatus>) {
                    // Reads the flag straight from data without checking the response code; when
                    // an update is needed the chain stops and no token is requested.
                    if (response.data.isNeedUpdate) {
                        mutableState.postValue(SplashState.NeedApplicationUpdate)
                    } else {
                        getSetToken()
                    }
                }

                override fun onError() {}
                // Unlike the later steps, this handler keeps the throwable so the dialog text can
                // depend on the failure type.
                override fun onError(e: Throwable) {
                    // An IOException is treated as having no connection; every other error gets
                    // the generic message with the same two buttons.
                    if (e is IOException) {
                        DialogUtils.showErrorDialogWithRetry(context,
                            R.string.no_internet_connection,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    di: DialogInterface,
                                    i: Int
                                ) {
                                    // Retry starts the whole chain again from the version check,
                                    // including the flag write.
                                    getClientVersion(context)
                                }
                            },
                            object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    di: DialogInterface,
                                    i: Int
                                ) {
                                    // The cancel button posts FinishActivity and leaves closing
                                    // the screen to the observer.
                                    mutableState.postValue(SplashState.FinishActivity)
                                }
                            })
                    } else {
                        DialogUtils.showErrorDialogWithRetry(context,
                            R.string.something_went_wrong,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    di: DialogInterface,
                                    i: Int
                                ) {
                                    getClientVersion(context)
                                }
                            },
                            object : DialogInterface.OnClickListener {
                                override fun onClick(
                                    di: DialogInterface,
                                    i: Int
                                ) {
                                    mutableState.postValue(SplashState.FinishActivity)
                                }
                            })
                    }
                }
            })
    }

    /**
     * Public so it can be called on its own; on success it stores the token and moves on to the
     * configuration request.
     */
    fun getSetToken() {
        // Token parameters are built by CommonInfoInteractor when the request is made.
        authRepository.createToken(commonInfoInteractor.getTokenParams())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<AuthToken>() {
                override fun onSubscribe(
                    d: Disposable
                ) {
                    mutableState.postValue(SplashState.Loading)
                }

                override fun onResult(response: ResponseWrapper<AuthToken>) {
                    // A code of 0 counts as success; any other code ends the chain with
                    // UnknownError.
                    if (response.code == 0) {
                        setToken(response.data.token)
                        getClientConfigurations()
                    } else {
                        mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                    }
                }

                override fun onError() {
                    mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                }
            })
    }

    /**
     * Stores the configuration, then picks the next step based on whether an account is already
     * saved.
     */
    private fun getClientConfigurations() {
        authRepository.getClientConfigurations()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<ClientConfiguration>() {
                override fun onSubscribe(
                    d: Disposable
                ) {
                    mutableState.postValue(SplashState.Loading)
                }

                override fun onResult(response: ResponseWrapper<ClientConfiguration>) {
                    if (response.code == 0) {
                        // The interval is stored as an Int apart from the full configuration saved
                        // on the next line.
                        preferences.setLocationUpdateRequestInterval(response.data.configuration.locationUpdateRequestInterval.toInt())
                        preferences.setClientConfiguration(response.data)
                        // With no saved account the rights refresh is skipped and the chain goes
                        // straight to the subscription status.
                        if(preferences.getAccount() == null){
                            getSubscriptionStatus()
                        } else {
                            getAccountConcreteRights()
                        }
                    } else {
                        mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                    }
                }

                override fun onError() {
                    mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                }
            })
    }

    /**
     * Refreshes the saved account and its rights before the subscription check; it does not post
     * Loading on subscribe.
     */
    private fun getAccountConcreteRights() {
        authRepository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Profile>() {
                override fun onResult(response: ResponseWrapper<Profile>) {
                    if (response.code == 0) {
                        // Existing permissions are cleared first so rights from an earlier account
                        // do not remain; toSet drops duplicate rights.
                        preferences.cleanPermissions()
                        val abstractRights = response.data.abstractRights
                        preferences.setPermissions(
                            abstractRights.toSet()
                        )
                        preferences.setAccount(response.data)
                        // The account is saved before the subscription step, which checks
                        // getAccount again to choose between authorization and main.
                        getSubscriptionStatus()
                    } else {
                        mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                    }
                }

                override fun onError() {
                    mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                }

                override fun onSubscribe(d: Disposable) {}
            })
    }

    /**
     * Last step of the chain; it stores the subscription flag and then picks the screen that
     * replaces the splash.
     */
    private fun getSubscriptionStatus() {
        authRepository.getSubscriptionStatus()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<SubscriptionStatus>() {
                override fun onSubscribe(
                    d: Disposable
                ) {
                    mutableState.postValue(SplashState.Loading)
                }

                override fun onResult(response: ResponseWrapper<SubscriptionStatus>) {
                    // Stored before any early return, so invited users also get the current
                    // subscription flag.
                    preferences.setSubscriptionActive(response.data.isActive)
                    // On first opening, non-invited users get the first-launch analytics and go to
                    // onboarding whatever their subscription state; invited users are not
                    // navigated anywhere here.
                    if (preferences.getIsFirstOpening()) {
                        if (App.invitedUser) return
                        setAnalytics()
                        navigateToOnboarding()
                    } else {
                        // SESSION_START is sent on every launch after the first, including
                        // launches by invited users.
                        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SESSION_START)
                        if (App.invitedUser) return
                        // Active subscription: without a saved account go to authorization, with
                        // one go to main.
                        if (response.data.isActive) {
                            if (preferences.getAccount() == null) navigateToAuth() else navigateToMain()
                        } else {
                            if (App.invitedUser) return
                            // Inactive subscription: the first such launch sets the cancel-limit
                            // flag and opens main, and later inactive launches open the
                            // subscription screen, for example main on one launch and the
                            // subscription screen on the next.
                            if (preferences.isSubscriptionCancelLimit()) navigateToSubscription() else {
                                preferences.setSubscriptionCancelLimit()
                                navigateToMain()
                            }
                        }
                    }
                }

                override fun onError() {
                    mutableState.postValue(SplashState.Error(AppErrors.UnknownError))
                }
            })
    }

    /**
     * Disposes the collected subscriptions when the ViewModel is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }

    /**
     * Called only on first opening, so the cohort day, week and month are recorded once from the
     * values AnalyticsUtils returns at that time.
     */
    private fun setAnalytics() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.LAUNCH_FIRST_TIME)
        preferences.setCohortDay(AnalyticsUtils.getCohortDay())
        preferences.setCohortWeek(AnalyticsUtils.getCohortWeek())
        preferences.setCohortMonth(AnalyticsUtils.getCohortMonth())
    }

    /**
     * Stores the token from createToken before the configuration request is sent.
     */
    private fun setToken(token: String) {
        preferences.setAuthToken(token)
    }

    /**
     * replaceScreen replaces the splash instead of stacking a screen over it, as with the other
     * navigation helpers.
     */
    private fun navigateToOnboarding() {
        router.replaceScreen(Screens.OnBoarding)
    }

    private fun navigateToSubscription() {
        router.replaceScreen(Screens.OnStartSubscription)
    }

    private fun navigateToAuth() {
        router.replaceScreen(Screens.Authorization)
    }


    companion object {}

    /**
     * States posted to uiState: Loading while a step runs, NeedApplicationUpdate when the version
     * check asks for an update, FinishActivity when the user cancels the retry dialog, and Error
     * when a later step fails.
     */
    sealed class SplashState {
        object Loading : SplashState()
        object NeedApplicationUpdate: SplashState()
        object FinishActivity: SplashState()
        /**
         * Every Error in this class is built with AppErrors.UnknownError, so the wrapped value
         * does not say which step failed.
         */
        class Error(val e: Throwable): SplashState()
    }
}
