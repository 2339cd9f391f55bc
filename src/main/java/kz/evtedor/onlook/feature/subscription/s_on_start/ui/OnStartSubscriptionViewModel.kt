/*
 * Drives the start-up subscription screen: getClientConfigurations fills the plan, button, title
 * and skip-button LiveData from the stored client configuration, and checkSubscribe verifies a
 * purchase with the server. A confirmed active subscription records analytics and status, reloads
 * account permissions through getAccountConcreteRights, and then routes through
 * onSkipSubscriptionBtnPressed. That method picks authorization or the main screen depending on
 * whether an account is stored. setIsSubscriptionWithTrial must be called before a check's result
 * arrives for the stored status to be trial. Progress and failures reach the view through uiState.
 */
package kz.evtedor.onlook.feature.subscription.s_on_start.ui

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.ClientConfigInteractor
import kz.evtedor.onlook.common.models.CheckSubscribe
import kz.evtedor.onlook.common.models.CheckSubscribeParams
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

import timber.log.Timber

class OnStartSubscriptionViewModel(
    private val preferences: Preferences,
    private val authRepository: AuthRepository,
    private val clientConfigInteractor: ClientConfigInteractor
) : BaseViewModel() {
    /**
     * Written only with postValue, so any thread may update it; the view reads it through uiState.
     */
    private var mutableState = MutableLiveData<OnStartSubscriptionState>()
    val uiState: LiveData<OnStartSubscriptionState>
        get() = mutableState

    /**
     * Receives a one-element list holding only the main product id of the sorted configuration.
     */
    var defaultPlanPrice = MutableLiveData<List<String>>()
    var btnText = MutableLiveData<String>()
    var titleText = MutableLiveData<String>()
    var skipBtnVisibility = MutableLiveData<Boolean>()
    /**
     * Read by sendAnalytics to choose the stored status; it stays false unless
     * setIsSubscriptionWithTrial runs first.
     */
    private var isTrial = false

    /**
     * Runs synchronously on the caller's thread; an exception while reading or sorting is logged,
     * and values after the failing step are not posted.
     */
    fun getClientConfigurations() {
        try {
            mutableState.postValue(OnStartSubscriptionState.Loading)

            val clientConfig = preferences.getClientConfiguration()

            // The sorting also depends on whether the user arrived through a deep link.
            val subscriptionConfig = clientConfigInteractor.getSortedClientConfigurations(
                clientConfig.configuration.subscriptionLabels,
                preferences.isDeepLinkUser()
            )

            val allProductsIdsList = arrayListOf(subscriptionConfig.mainProductId)
            defaultPlanPrice.postValue(allProductsIdsList)
            btnText.postValue(subscriptionConfig.btnText)
            titleText.postValue(subscriptionConfig.titleText)
            skipBtnVisibility.postValue(clientConfig.configuration.isSkipSubscriptionBtnVisible)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * The request runs on the io scheduler and its callbacks on the main thread; Loading is posted
     * as soon as it is subscribed.
     */
    fun checkSubscribe(productId: String, token: String) {
        try {
            authRepository.checkSubscribe(
                CheckSubscribeParams(
                    productId,
                    token
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleCallBackWrapper<CheckSubscribe>() {
                    override fun onSubscribe(d: Disposable) {
                        mutableState.postValue(OnStartSubscriptionState.Loading)
                    }

                    override fun onResult(response: ResponseWrapper<CheckSubscribe>) {
                        // The wrapper forwards every code except 40001 here, so a non-zero code
                        // and an inactive subscription both fall to the else branch. For example,
                        // code 0 with isActive false stores free and posts an Error carrying the
                        // server message.
                        if (response.code == 0 && response.data.isActive) {
                            // sendAnalytics runs first so the trial or subscriber status is stored
                            // before the account rights are fetched again.
                            sendAnalytics()
                            preferences.setSubscriptionActive(response.data.isActive)
                            getAccountConcreteRights()
                        } else {
                            preferences.setSubscriptionStatus("free")
                            mutableState.postValue(OnStartSubscriptionState.Error(Throwable(response.message)))
                        }
                    }

                    // Reached only on a transport failure, and the wrapper then shows its own
                    // error dialog as well.
                    override fun onError() {
                        mutableState.postValue(OnStartSubscriptionState.Error(AppErrors.UnknownError))
                    }
                })
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun getAccountConcreteRights() {
        // Old permissions are cleared before the request, so they stay cleared if the request
        // fails.
        preferences.cleanPermissions()
        authRepository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Profile>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(OnStartSubscriptionState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Profile>) {
                    if (response.code == 0) {
                        val profile = response.data
                        val permissions = profile.abstractRights
                        // Converting to a set drops duplicate rights.
                        preferences.setPermissions(permissions.toSet())
                        // Reuses the skip path, so a confirmed purchase ends in the same routing
                        // as skipping; only a code of 0 leads on to navigation.
                        onSkipSubscriptionBtnPressed()
                    }
                }

                override fun onError() {}

            })
    }

    /**
     * With no stored account, the loading indicator is hidden and authorization replaces this
     * screen; otherwise the cancel limit is reset before going to the main screen.
     */
    fun onSkipSubscriptionBtnPressed() {
        if (preferences.getAccount() == null) {
            mutableState.postValue(OnStartSubscriptionState.HideLoading)
            navigateToAuth()
        } else {
            preferences.resetSubscriptionCancelLimit()
            navigateToMain()
        }
    }

    fun setIsSubscriptionWithTrial(isTrial: Boolean) {
        this.isTrial = isTrial
    }

    private fun sendAnalytics() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_SCREEN_BUY_BUTTON_PRESSED)
        // Example: after setIsSubscriptionWithTrial(true) the stored status is trial; otherwise it
        // is subscriber.
        val subscriptionStatus = if (isTrial) "trial" else "subscriber"
        preferences.setSubscriptionStatus(subscriptionStatus)
    }

    fun navigateToBrowser(link: String) {
        val bundle = Bundle()
        // The Browser screen receives the link under the browserLink key.
        bundle.putString("browserLink", link)
        router.navigateTo(Screens.Browser(bundle))
    }

    private fun navigateToAuth() {
        router.replaceScreen(Screens.Authorization)
    }

    /**
     * States pushed to the view; Error wraps either the server message or AppErrors.UnknownError.
     */
    sealed class OnStartSubscriptionState {
        object Loading : OnStartSubscriptionState()
        object HideLoading : OnStartSubscriptionState()
        class Error(val e: Throwable) : OnStartSubscriptionState()
    }
}
