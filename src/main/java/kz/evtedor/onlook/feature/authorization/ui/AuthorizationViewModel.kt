/*
 * Runs sign-up from first request to first screen. It creates an account from the device id or a
 * Facebook token, then logs in with the same values. Device sign-ups then send name and photo, and
 * every path ends by fetching the profile and rights and picking the next screen. Each request
 * runs on the io scheduler and reports on the main thread, posting Loading, HideLoading or Error
 * to uiState. The fields login, type, patchAccount and eventPhoto carry data between steps, so
 * setPhoto or deletePhoto must come before sendAccountInformation to affect what is sent.
 */
package kz.evtedor.onlook.feature.authorization.ui

import androidx.lifecycle.LiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.App
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.hasLocationPermission
import kz.evtedor.onlook.utils.isValidName

class AuthorizationViewModel(
    private val authRepository: AuthRepository,
    private val commonInfoInteractor: CommonInfoInteractor,
    private val preferences: Preferences
) : BaseViewModel() {

    private var mutableState = SingleLiveEvent<AuthState>()
    /**
     * Holds the credentials from the latest createAccount call; login() sends them, and an
     * ACCOUNT_NOT_FOUND reply sends them back to createAccount.
     */
    private var login = Login()
    /**
     * Decides the branch after a successful login: TYPE_FACEBOOK skips patchAccount, any other
     * value runs it.
     */
    private var type = "login"
    /**
     * Reported to analytics with the photo event once the profile is loaded; it follows setPhoto
     * and deletePhoto.
     */
    private var eventPhoto = Constants.Events.EVENT_NO

    private var patchAccount = PatchAccount()

    sealed class AuthState {
        object Loading : AuthState()
        object HideLoading : AuthState()
        class Error(val e: Throwable) : AuthState()
    }

    val uiState: LiveData<AuthState>
        get() = mutableState

    init {
        // An empty photo is what gets sent when setPhoto is never called, the same value
        // deletePhoto restores.
        patchAccount.photo = ""
        // Runs every time this ViewModel is constructed.
        preferences.setIsFirstTimeUsingApp(true)
    }

    /**
     * An invalid name posts WrongNameError and sends no request; a valid one is stored for the
     * later patch, with the device id used as the token.
     */
    fun sendAccountInformation(name: String, type: String) {
        if (isValidName(name)) {
            mutableState.postValue(AuthState.Loading)
            patchAccount.name = name
            createAccount(commonInfoInteractor.getDeviceId(), type)
        } else mutableState.postValue(AuthState.Error(AppErrors.WrongNameError))
    }

    /**
     * The Facebook path has no name check and never patches the account.
     */
    fun sendFacebookToken(tokenOrUdid: String) {
        createAccount(tokenOrUdid, TYPE_FACEBOOK)

    }

    private fun createAccount(tokenOrUdid: String, type: String) {
        this.type = type

        // Both create and login send an empty second field.
        val createAccount = CreateAccount(tokenOrUdid, "", type)
        login = Login(tokenOrUdid, "", type)

        authRepository.createAccount(createAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(AuthState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    // Codes 0, ACCOUNT_ALREADY_EXIST (40) and ACCOUNT_PASSWORD_REQUIRED (41) all
                    // go on to login(), so an existing account is logged into rather than
                    // reported; any other code is an UnknownError.
                    when (response.code) {
                        0,
                        ACCOUNT_ALREADY_EXIST,
                        ACCOUNT_PASSWORD_REQUIRED -> login()
                        else -> mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                    }
                }

                override fun onError() {
                    mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun login() {
        authRepository.login(login)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    when (response.code) {
                        // Login code 0 with TYPE_FACEBOOK logs the event and loads rights; with
                        // "device" or any other type it patches the account first.
                        0 -> when (type) {
                            TYPE_FACEBOOK -> {
                                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FACEBOOK_LOG_IN)
                                getAccountConcreteRights()
                            }
                            else -> patchAccount()
                        }
                        ACCOUNT_NOT_FOUND -> createAccount(login.login, login.type)
                        else -> mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(AuthState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                }
            })
    }

    fun setPhoto(photo: String) {
        eventPhoto = Constants.Events.EVENT_YES
        patchAccount.photo = photo
    }

    fun deletePhoto() {
        eventPhoto = Constants.Events.EVENT_NO
        patchAccount.photo = ""
    }

    /**
     * The response code is ignored: any result, success or not, goes on to load the profile, and
     * only a failed call posts an error.
     */
    fun patchAccount() {
        authRepository.setAccount(patchAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(AuthState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    getAccountConcreteRights()
                }

                override fun onError() {
                    mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun getAccountConcreteRights() {
        // Stored permissions are cleared first, so a failed profile fetch leaves none saved.
        preferences.cleanPermissions()
        authRepository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Profile>() {
                // No Loading is posted here, so the state from the previous step stays until this
                // call ends.
                override fun onSubscribe(d: Disposable) {
                }

                override fun onResult(response: ResponseWrapper<Profile>) {
                    when (response.code) {
                        0 -> {
                            // The saved permissions are replaced by the rights as a set, so
                            // duplicates collapse; HideLoading is posted before navigation.
                            preferences.setAccount(response.data)
                            val rights = response.data.abstractRights
                            preferences.setPermissions(rights.toSet())
                            AnalyticsUtils.sendAmplitudeEventByObject(
                                Constants.Events.EVENT_PICTURE, eventPhoto,
                                Constants.Events.AUTHORIZATION_SCREEN_PASSED
                            )
                            mutableState.postValue(AuthState.HideLoading)
                            controlNavigation()
                        }
                        else -> mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                    }
                }

                override fun onError() {
                    mutableState.postValue(AuthState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun navigateToPermission() {
        router.replaceScreen(Screens.Permissions)
    }

    fun controlNavigation() {
        // With location permission the main screen opens; without it the Permissions screen
        // replaces the current one.
        if (hasLocationPermission(App.applicationContext())) navigateToMain() else navigateToPermission()
    }

    companion object {
        /**
         * Compared against response.code from the create and login calls.
         */
        const val ACCOUNT_NOT_FOUND = 42
        const val ACCOUNT_ALREADY_EXIST = 40
        const val ACCOUNT_PASSWORD_REQUIRED = 41
        const val TYPE_DEVICE = "device"
        const val TYPE_FACEBOOK = "facebook"
    }
}
