/*
 * Drives the invite sign-up chain for a party link: it loads the inviter for a party code, then
 * creates an account, logs in, optionally patches the name, loads the profile and joins the party
 * before moving to the photo screen. Each step is a Single run on the io scheduler and observed on
 * the main thread, and its success callback starts the next step, so the steps run strictly in
 * order. Progress and failures reach the screen only through uiState. The party code saved by
 * getInviteData, the login built by createAccount and the type it records are fields shared by
 * later steps, so getInviteData must run before the chain reaches joinToParty.
 */
package kz.evtedor.onlook.feature.invite

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.models.CreateAccount
import kz.evtedor.onlook.common.models.Inviter
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.Login
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AuthRepository
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.ApiErrorCodes
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.isValidName

class InviteNameViewModel(
    private val authRepository: AuthRepository,
    private val commonInfoInteractor: CommonInfoInteractor,
    private val preferences: Preferences,
    private val partyRepository: PartyRepository
) : BaseViewModel() {

    /**
     * Rebuilt by every createAccount call and read by login, including for the repeat on code 42.
     */
    private var login: Login = Login()
    /**
     * Set by createAccount; login reads it to choose between the facebook path and patching the
     * account.
     */
    private var type: String = ""
    /**
     * Party code saved by getInviteData and sent later by joinToParty.
     */
    private var code = ""
    private val mutableState: MutableLiveData<InviteState> = MutableLiveData()
    /**
     * Every step's subscription is added here so onCleared can dispose of it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Starts with an empty photo; only sendAccountInformation fills in the name before
     * patchAccount sends it.
     */
    private var patchAccount = PatchAccount().also { it.photo = "" }
    /**
     * Read-only view of mutableState; states are posted with postValue, so they are delivered on
     * the main thread, possibly after the call returns.
     */
    val uiState: LiveData<InviteState> get() = mutableState

    init {
        // Runs once per view model instance, as soon as it is built.
        preferences.setIsFirstTimeUsingApp(true)
    }

    sealed class InviteState {
        object Loading : InviteState()
        object HideLoading : InviteState()
        class InviteData(val data: Inviter) : InviteState()
        class Error(val e: Throwable) : InviteState()
        class ErrorString(val e: String) : InviteState()
    }

    /**
     * Reads the party code from the bundle into the code field, then fetches the inviter for it,
     * posting Loading on subscribe and then InviteData or a generic Error.
     */
    fun getInviteData(bundle: Bundle?) {
        code = bundle?.getString("PARTY_CODE").toString()
        val observer = object : SingleCallBackWrapper<Inviter>() {
            override fun onResult(response: ResponseWrapper<Inviter>) {
                mutableState.postValue(InviteState.InviteData(response.data))
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
                mutableState.postValue(InviteState.Loading)
            }

            override fun onError() {
                mutableState.postValue(InviteState.Error(AppErrors.UnknownError))
            }
        }
        partyRepository.inviteToParty(code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)

    }

    /**
     * Name-and-device path: an invalid name posts WrongNameError and sends nothing; a valid one is
     * kept in patchAccount for the later patch step, and an account is created with the device id
     * as the login.
     */
    fun sendAccountInformation(name: String, type: String) {
        if (isValidName(name)) {
            mutableState.postValue(InviteState.Loading)
            patchAccount.name = name
            // The type passed here is what login later compares with "facebook".
            createAccount(commonInfoInteractor.getDeviceId(), type)
        } else {
            mutableState.postValue(InviteState.Error(AppErrors.WrongNameError))
        }
    }

    private fun navigateToInvitePhoto() {
        router.replaceScreen(Screens.InvitePhoto)
    }

    /**
     * Facebook path: the token becomes the login, and since login skips patchAccount for this
     * type, no name is sent.
     */
    fun sendFacebookToken(tokenOrUdid: String) {
        createAccount(tokenOrUdid, "facebook")
    }

    private fun createAccount(tokenOrUdid: String, type: String) {
        this.type = type
        // The second argument is an empty string in both the CreateAccount and the Login built
        // here.
        val createAccount = CreateAccount(tokenOrUdid, "", type)
        // Kept in a field so a code 42 from login can create the account again with the same
        // values.
        login = Login(tokenOrUdid, "", type)
        val observer = object : SingleCallBackWrapper<Unit>() {
            override fun onResult(response: ResponseWrapper<Unit>) {
                // Success and these two server codes all continue with logging in
                when (response.code) {
                    0,
                    40,
                    41 -> {
                        login()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
                mutableState.postValue(InviteState.Loading)
            }

            override fun onError() {
                mutableState.postValue(InviteState.Error(AppErrors.UnknownError))
            }
        }

        authRepository.createAccount(createAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    private fun login() {
        val observer = object : SingleCallBackWrapper<Unit>() {
            override fun onResult(response: ResponseWrapper<Unit>) {
                when (response.code) {
                    0 -> {
                        // For example, after sendFacebookToken the type is "facebook", so the
                        // profile is loaded right away; after sendAccountInformation the name
                        // patch runs first.
                        if (type == "facebook") {
                            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.FACEBOOK_LOG_IN)
                            getAccountConcreteRights()
                        } else {
                            patchAccount()
                        }
                    }
                    // Creates the account again with the same credentials
                    42 -> {
                        // createAccount then calls login again on 0, 40 or 41, so these two steps
                        // repeat for as long as login answers 42.
                        createAccount(login.login, login.type)
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
                mutableState.postValue(InviteState.Loading)
            }

            override fun onError() {
                mutableState.postValue(InviteState.Error(AppErrors.UnknownError))
            }
        }
        authRepository.login(login)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    /**
     * Sends patchAccount, holding the name from sendAccountInformation and an empty photo, and
     * moves on to loading the profile for any result code.
     */
    fun patchAccount() {
        val observer = object : SingleCallBackWrapper<Unit>() {
            override fun onResult(response: ResponseWrapper<Unit>) {
                getAccountConcreteRights()
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
                mutableState.postValue(InviteState.Loading)
            }

            override fun onError() {
                mutableState.postValue(InviteState.Error(AppErrors.UnknownError))
            }
        }

        authRepository.setAccount(patchAccount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    /**
     * Clears stored permissions before the request, so none from an earlier account remain if the
     * profile load fails.
     */
    private fun getAccountConcreteRights() {
        preferences.cleanPermissions()
        val observer = object : SingleCallBackWrapper<Profile>() {
            override fun onResult(response: ResponseWrapper<Profile>) {
                when (response.code) {
                    0 -> {
                        // Stores the profile and replaces the permissions with the set of its
                        // abstract rights, so duplicate rights collapse into one entry.
                        preferences.setAccount(response.data)
                        preferences.setPermissions(response.data.abstractRights.toSet())
                        // HideLoading comes before joinToParty, which posts Loading again when it
                        // subscribes.
                        mutableState.postValue(InviteState.HideLoading)
                        joinToParty()
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                // Unlike the other steps, no Loading is posted here; the one from the previous
                // step is still showing.
                disposables.add(d)
            }

            override fun onError() {
                mutableState.postValue(InviteState.Error(AppErrors.UnknownError))
            }
        }

        authRepository.getAccount()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }


    /**
     * Joins the party saved by getInviteData with the source "link"; success navigates to the
     * photo step, while any unhandled result code shows the server's own message.
     */
    fun joinToParty() {
        val joinParty = JoinParty(code, "link")
        val observer = object : SingleCallBackWrapper<Unit>() {
            override fun onResult(response: ResponseWrapper<Unit>) {
                when (response.code) {
                    0 -> {
                        navigateToInvitePhoto()
                    }
                    // This server code also continues to the photo step
                    ApiErrorCodes.MEMBER_HAS_ALREADY_JOINED -> {
                        navigateToInvitePhoto()
                    }
                    else -> {
                        mutableState.postValue(InviteState.ErrorString(response.message))
                    }
                }
            }

            override fun onSubscribe(d: Disposable) {
                disposables.add(d)
                mutableState.postValue(InviteState.Loading)
            }

            override fun onError() {
                // Unlike the other steps, a failure here posts ErrorString carrying the generic
                // error text.
                mutableState.postValue(InviteState.ErrorString(App.applicationContext().getString(R.string.something_went_wrong)))
            }

        }

        partyRepository.joinParty(joinParty)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription still running, so no callback posts state after the view
        // model is gone.
        disposables.clear()
    }
}
