/*
 * Backs the default subscription screen: getClientConfigurations reads the stored client
 * configuration and publishes the main product id, button text, title text and skip-button
 * visibility through LiveData. checkSubscribe sends the product id and token to the server. If the
 * subscription is active, it stores the status, reloads the account's rights, narrows them to the
 * selected party's rights and then navigates back. Failures reach the screen only as Error values
 * on uiState. setIsSubscriptionWithTrial must be called before a successful check for the status
 * to be recorded as "trial".
 */
package kz.evtedor.onlook.feature.subscription.s_default.ui

import android.text.TextUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.ClientConfigInteractor
import kz.evtedor.onlook.common.models.CheckSubscribe
import kz.evtedor.onlook.common.models.CheckSubscribeParams
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import timber.log.Timber

class DefaultSubscriptionViewModel(
    private val preferences: Preferences,
    private val authRepository: AuthRepository,
    private val clientConfigInteractor: ClientConfigInteractor,
    private val partyRepository: PartyRepository
) : BaseViewModel() {
    /**
     * Read only inside sendAnalytics after a successful check, where it picks "trial" over
     * "subscriber".
     */
    private var isTrial = false

    sealed class DefaultSubscriptionState {
        object Loading : DefaultSubscriptionState()
        class Error(val e: Throwable) : DefaultSubscriptionState()
    }

    /**
     * Only Loading and Error are ever posted; success has no state of its own and ends in
     * navigateToBack.
     */
    private var mutableState = MutableLiveData<DefaultSubscriptionState>()
    val uiState: LiveData<DefaultSubscriptionState>
        get() = mutableState

    var defaultPlanPrice = MutableLiveData<List<String>>()
    var btnText = MutableLiveData<String>()
    var titleText = MutableLiveData<String>()
    var skipBtnVisibility = MutableLiveData<Boolean>()

    fun getClientConfigurations() {
        try {
            mutableState.postValue(DefaultSubscriptionState.Loading)
            val clientConfig = preferences.getClientConfiguration()
            val additionalData = clientConfigInteractor.getSortedClientConfigurations(
                clientConfig.configuration.subscriptionLabels,
                preferences.isDeepLinkUser()
            )
            // The price observer receives a one-element list holding the main product id, for
            // example [mainProductId], not a price.
            val productsId = arrayListOf<String>()
            productsId.add(additionalData.mainProductId)
            defaultPlanPrice.postValue(productsId)
            btnText.postValue(additionalData.btnText)
            titleText.postValue(additionalData.titleText)
            skipBtnVisibility.postValue(clientConfig.configuration.isSkipSubscriptionBtnVisible)
        } catch (e: Exception){
            Timber.e(e)
        }
    }

    fun checkSubscribe(productId: String, token: String) {
        try {
            authRepository.checkSubscribe(CheckSubscribeParams(productId, token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleCallBackWrapper<CheckSubscribe>() {
                    override fun onSubscribe(d: Disposable) {
                        mutableState.postValue(DefaultSubscriptionState.Loading)
                    }

                    override fun onResult(response: ResponseWrapper<CheckSubscribe>) {
                        // Both conditions must hold: code 0 with an inactive subscription still
                        // takes the else branch, which marks the status "free" and posts the
                        // server message as an Error.
                        if (response.code == 0 && response.data.isActive) {
                            preferences.setSubscriptionActive(response.data.isActive)
                            sendAnalytics()
                            getAccountConcreteRights()
                        } else {
                            preferences.setSubscriptionStatus("free")
                            mutableState.postValue(
                                DefaultSubscriptionState.Error(
                                    Throwable(response.message)
                                )
                            )
                        }
                    }

                    // Transport-level failures map to AppErrors.UnknownError rather than a server
                    // message.
                    override fun onError() {
                        mutableState.postValue(DefaultSubscriptionState.Error(AppErrors.UnknownError))
                    }
                })

        } catch (e: Exception){
            Timber.e(e)
        }
    }

    fun setIsSubscriptionWithTrial(isTrial: Boolean) {
        this.isTrial = isTrial
    }

    private fun sendAnalytics() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.SUBSCRIPTION_SCREEN_BUY_BUTTON_PRESSED)
        val subscriptionStatus = if(isTrial) "trial" else "subscriber"
        preferences.setSubscriptionStatus(subscriptionStatus)
    }

    private fun getAccountConcreteRights() {
        // Permissions are cleared before the request, so the account's abstract rights replace the
        // earlier set rather than merging with it; a non-zero code or an error leaves the set
        // empty and does not continue to getParty.
        preferences.cleanPermissions()

        authRepository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Profile>() {
                override fun onResult(response: ResponseWrapper<Profile>) {
                    if (response.code == 0) {
                        val abstractRights = response.data.abstractRights
                        preferences.setPermissions(abstractRights.toSet())
                        preferences.setAccount(response.data)
                        getParty()
                    }
                }

                override fun onError() {}

                override fun onSubscribe(d: Disposable) {}
            })
    }

    fun getParty() {
        // With no selected party, the account-wide rights stored above are kept and the screen
        // closes at once.
        if (TextUtils.isEmpty(preferences.getSelectedPartyId())) {
            navigateToBack()
            return
        }

        partyRepository.getParties()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<Party>>() {
                override fun onResult(response: ResponseWrapper<List<Party>>) {
                    if (response.code == 0) {
                        val parties = response.data as List<Party>
                        // Permissions of the selected party replace the account-wide ones
                        for (party in parties) {
                            // If no party matches, the account-wide rights stay; if several
                            // matched, the last one would win.
                            if (party.id == preferences.getSelectedPartyId()) {
                                preferences.setPermissions(party.concreteRights.toSet())
                            }
                        }
                    }
                    // Navigation happens for any response code, so a non-zero code keeps the
                    // account-wide rights and still closes the screen.
                    navigateToBack()
                }

                override fun onError() {
                    navigateToBack()
                }
            })
    }

    fun navigateToBrowser(link: String){
        // The Browser screen reads the URL from the "browserLink" key.
        val bundle = bundleOf("browserLink" to link)
        router.navigateTo(Screens.Browser(bundle))
    }
}
