/*
 * Backs the profile editing screen: it loads the account and the user's devices, and sends edit,
 * logout and delete requests. Each request runs on the IO scheduler, is observed on the main
 * thread and goes through a SingleCallBackWrapper, whose callbacks post EditProfileState values to
 * uiState. Each one posts Loading on subscribe and HideLoading on error, then a result on response
 * code 0 or a Toast with the server message on any other code. Logout and delete share one
 * cleanup-and-navigate path. editAccount sends patchAccount, which setPhoto fills beforehand, so a
 * chosen photo must be set before editAccount is called.
 */
package kz.evtedor.onlook.feature.profile.profile_edit.ui

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Account
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AccountRepository
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.network.repository.DeviceRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.stopLocationTrackingService

class EditProfileViewModel(
    private val context: Context,
    private val preferences: Preferences,
    private val repository: AuthRepository,
    private val deviceRepository: DeviceRepository,
    private val accountRepository: AccountRepository
) : BaseViewModel() {

    /**
     * Every update goes through postValue, so the Rx callbacks can publish states whatever thread
     * they run on.
     */
    private var mutableState = MutableLiveData<EditProfileState>()
    val uiState: LiveData<EditProfileState> get() = mutableState
    /**
     * Receives the profile loaded by getAccountInformation; observers of data see the last value
     * posted here.
     */
    var mutableData = MutableLiveData<Profile>()
    val data: LiveData<Profile> get() = mutableData

    var account: Account = Account()
    /**
     * Builds up the patch request across calls: setPhoto writes the photo, and editAccount writes
     * the name and phone just before sending it.
     */
    var patchAccount: PatchAccount? = PatchAccount()

    /**
     * Fetches the user's devices and reports them as OneDevice or ManyDevices, depending on how
     * many came back.
     */
    fun getUserDevice() {
        deviceRepository.getUserDevice()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<Device>>() {

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditProfileState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(EditProfileState.HideLoading)
                }

                override fun onResult(response: ResponseWrapper<List<Device>>) {
                    // A non-zero code shows the server message.
                    if (response.code == 0) {
                        val list = response.data
                        // Only a single device gives OneDevice; an empty list and any list of two
                        // or more both give ManyDevices.
                        if (list.size == 1) {
                            mutableState.postValue(EditProfileState.OneDevice(list[0]))
                        } else mutableState.postValue(EditProfileState.ManyDevices(list))
                    } else mutableState.postValue(EditProfileState.Toast(response.message))
                }
            })
    }

    fun deleteAccount() {
        // The analytics event is sent before the request, so it is recorded whether or not the
        // deletion succeeds.
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_PARAMETER, "delete",
            Constants.Events.PROFILE_ACCOUNT
        )
        accountRepository.deleteAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditProfileState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(EditProfileState.HideLoading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        // Session data is cleared before navigating, so the authorization screen
                        // starts without the stored account.
                        clearServices()
                        mutableState.postValue(EditProfileState.HideLoading)
                        // newRootScreen replaces the whole back stack, so the user cannot go back
                        // to the profile screen.
                        navigateToAuth()
                    } else mutableState.postValue(EditProfileState.Toast(response.message))
                }
            })
    }

    /**
     * Loads the account and caches it in Preferences. On success it posts no HideLoading;
     * observers of data get the profile instead.
     */
    fun getAccountInformation() {
        repository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Profile>() {

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditProfileState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(EditProfileState.HideLoading)
                }

                override fun onResult(response: ResponseWrapper<Profile>) {
                    if (response.code == 0) {
                        // The profile is stored in Preferences before it is published, so anything
                        // reading preferences after data fires sees the new account.
                        preferences.setAccount(response.data)
                        mutableData.postValue(response.data)
                    } else mutableState.postValue(EditProfileState.Toast(response.message))
                }
            })
    }

    fun logout() {
        // Same analytics pattern as deleteAccount, with "log_out" as the value.
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_PARAMETER, "log_out",
            Constants.Events.PROFILE_ACCOUNT
        )
        accountRepository.logout()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditProfileState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(EditProfileState.HideLoading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        // Logout reuses the deletion cleanup, so both leave the app in the same
                        // signed-out state.
                        clearServices()
                        mutableState.postValue(EditProfileState.HideLoading)
                        navigateToAuth()
                    } else mutableState.postValue(EditProfileState.Toast(response.message))
                }
            })
    }

    /**
     * Validates the name, then sends name, phone and any photo set earlier as a single patch.
     */
    fun editAccount(name: String, phone: String) {
        // A name such as "Al" (length 2) fails here: only the Toast is posted, and nothing is
        // sent. The phone is passed on without any check.
        if (name.length < 3) {
            mutableState.postValue(EditProfileState.Toast(context.getString(R.string.invalid_name)))
            return
        }
        patchAccount?.name = name
        patchAccount?.phone = phone
        accountRepository.editAccount(patchAccount!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditProfileState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(EditProfileState.HideLoading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        mutableState.postValue(EditProfileState.HideLoading)
                        // On success the screen is closed with navigateToBack, and the loaded
                        // profile is not refreshed.
                        navigateToBack()
                    } else mutableState.postValue(EditProfileState.Toast(response.message))
                }
            })
    }

    /**
     * Only stores the photo; nothing is sent until editAccount is called.
     */
    fun setPhoto(photo: String) {
        patchAccount?.photo = photo
    }

    // Stops location tracking and drops the stored session.
    private fun clearServices() {
        stopLocationTrackingService()
        preferences.setAuthToken("")
        preferences.setAccount(null)
    }

    /**
     * Public, so the screen can also reset to authorization directly, not only after logout or
     * deletion.
     */
    fun navigateToAuth() {
        router.newRootScreen(Screens.Authorization)
    }

    fun navigateToDevicesFragment() {
        router.navigateTo(Screens.Devices)
    }

    /**
     * The set of states that uiState can carry: the loading toggles, device results, messages and
     * the other listed variants.
     */
    sealed class EditProfileState {
        object Loading : EditProfileState()
        object HideLoading : EditProfileState()
        class OneDevice(val device: Device) : EditProfileState()
        class ManyDevices(val deviceList: List<Device>) : EditProfileState()
        object ActionWasSuccessfFully : EditProfileState()
        class Toast(val msg: String) : EditProfileState()
        class Error(val e: Throwable) : EditProfileState()
    }
}
