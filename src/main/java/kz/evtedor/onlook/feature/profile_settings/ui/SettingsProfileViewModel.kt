/*
 * Loads the signed-in profile and sends the setting toggles to the server, reporting progress
 * through one LiveData of SettingsProfileState. Each request posts Loading when subscribed, then
 * Account, Toast or HideLoading, which the fragment maps to filling the screen, a message or
 * closing its dialog. Toggles accumulate in one PatchAccount, so each send carries every switch
 * changed so far. Navigation calls go straight to the router from BaseViewModel.
 */
package kz.evtedor.onlook.feature.profile_settings.ui

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AccountRepository
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class SettingsProfileViewModel(
    private val preferences: Preferences,
    private val accountRepository: AccountRepository,
    private val authRepository: AuthRepository
) : BaseViewModel() {
    /**
     * Written with postValue, which delivers on the main thread; if two values are posted before
     * dispatch, only the latest reaches the observer.
     */
    private var mutableState = MutableLiveData<SettingsProfileState>()
    val uiState: LiveData<SettingsProfileState> get() = mutableState

    private var account = kz.evtedor.onlook.common.models.Account()
    /**
     * Shared by both toggle methods and never reset, so a later send still carries an earlier
     * toggle's value.
     */
    private var patchAccount: PatchAccount? = PatchAccount()

    /**
     * The request runs on the io scheduler and its callbacks run on the main thread.
     */
    fun getAccountInformation() {
        authRepository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Profile>() {
                override fun onResult(response: ResponseWrapper<Profile>) {
                    // Code 0 means success. The profile is cached in preferences before the screen
                    // receives it. Any other code shows the server message.
                    if (response.code == 0) {
                        preferences.setAccount(response.data)
                        mutableState.postValue(
                            SettingsProfileState.Account(
                                response.data,
                                preferences.isSubscriptionActive()
                            )
                        )
                    } else mutableState.postValue(SettingsProfileState.Toast(response.message))
                }

                override fun onSubscribe(d: Disposable) {
                    // Loading is posted when the request starts. Success then posts Account rather
                    // than HideLoading, and the fragment closes the dialog while filling the
                    // screen.
                    mutableState.postValue(SettingsProfileState.Loading)
                }

                // A failure only hides the progress dialog and shows no message; a server code
                // other than 0 shows one.
                override fun onError() {
                    mutableState.postValue(SettingsProfileState.HideLoading)
                }
            })
    }

    // Меняет показ заряда и отправляет изменения
    fun setBatteryValue(isChecked: Boolean) {
        // The toggle is logged as "on" or "off" before it is applied to the patch.
        val enabled = if (isChecked) "on" else "off"
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_ANSWER,
            enabled,
            Constants.Events.BATTERY_SHARING_SWITCH
        )
        // Only this field changes; geoShare keeps whatever setGeoShareValue last set.
        patchAccount?.showBattery = isChecked
        sendSettingsChanges()
    }

    // Меняет показ местоположения и отправляет изменения
    fun setGeoShareValue(isChecked: Boolean) {
        val enabled = if (isChecked) "on" else "off"
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_ANSWER,
            enabled,
            Constants.Events.LOCATION_SHARING_SWITCH
        )
        patchAccount?.geoShare = isChecked
        sendSettingsChanges()
    }

    // Отправляет на сервер все внесенные изменения
    private fun sendSettingsChanges() {
        // Each toggle sends its own request carrying the whole patch. For example, battery on and
        // then location off sends showBattery=true, and then showBattery=true with geoShare=false.
        accountRepository.editAccount(patchAccount!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    // A code other than 0 shows the server message, and the fragment's Toast
                    // handling also closes the dialog.
                    if (response.code != 0)
                        mutableState.postValue(SettingsProfileState.Toast(response.message))
                    else mutableState.postValue(SettingsProfileState.HideLoading)
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(SettingsProfileState.Loading)

                }

                override fun onError() {
                    mutableState.postValue(SettingsProfileState.HideLoading)
                }
            })
    }

    // Перейти в браузер с нужной ссылкой
    fun navigateToBrowser(link: String) =
        router.navigateTo(Screens.Browser(Bundle().apply { putString("browserLink", link) }))

    // Перейти к фрагменту редактирования профиля
    fun navigateToEditProfileFragment() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ACCOUNT_SETTINGS_PRESSED)
        router.navigateTo(Screens.EditProfile)
    }

    // Перейти к фрагменту подписки
    fun navigateToSubscriptionFragment() = router.navigateTo(Screens.DefaultSubscription)

    // Перейти к фрагменту мест
    fun navigateToPlacesFragment() = router.navigateTo(Screens.PlacesMenu(null))

    /**
     * These are all the states the screen can receive; the fragment's when handles every one
     * except Error, which falls into its empty else branch.
     */
    sealed class SettingsProfileState {
        class Account(val account: Profile, val isSubscriptionActive: Boolean) :
            SettingsProfileState()

        object Loading : SettingsProfileState()
        object HideLoading : SettingsProfileState()
        class Toast(val message: String) : SettingsProfileState()
        class Error(val e: Throwable) : SettingsProfileState()
    }
}
