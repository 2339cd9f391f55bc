/*
 * Lets the user attach or clear a profile photo and sends it as an account patch through
 * AuthRepository, with progress reported as ProfilePhotoState values on uiState. setPhoto and
 * deletePhoto only change the shared PatchAccount in memory. sendAccountWithPhoto runs setAccount
 * on the IO scheduler and handles the callbacks on the main thread. On subscribe it posts Loading;
 * success posts HideLoading and then replaces the screen with InvitePermission, while failure
 * posts Error. Each subscription is kept in disposables so onCleared can cancel a request still in
 * flight.
 */
package kz.evtedor.onlook.feature.invite

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.models.PatchAccount
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.AuthRepository

class InvitePhotoViewModel(preferences: Preferences, private val authRepository: AuthRepository) : BaseViewModel() {

    /**
     * There is no success state: a successful request posts HideLoading and then navigates away,
     * so the view only has to toggle its progress indicator and show errors.
     */
    sealed class ProfilePhotoState {
        object Loading : ProfilePhotoState()
        object HideLoading : ProfilePhotoState()
        class Error(val e: Throwable) : ProfilePhotoState()
    }

    private var mutableState = MutableLiveData<ProfilePhotoState>()
    val uiState: LiveData<ProfilePhotoState>
        get() = mutableState

    /**
     * One patch per ViewModel instance; setPhoto overwrites its photo, so the last photo set is
     * the one sent, unless deletePhoto cleared it.
     */
    private val account = PatchAccount()
    private val disposables = CompositeDisposable()

    fun setPhoto(photo: String) {
        account?.photo = photo
    }

    fun deletePhoto() {
        account?.photo = null
    }

    /**
     * Sends whatever photo the patch holds at call time, which is null after deletePhoto.
     */
    fun sendAccountWithPhoto() {
        account?.let {
            authRepository
                    .setAccount(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleCallBackWrapper<Unit>() {
                        override fun onSubscribe(d: Disposable) {
                            // Registering the subscription here lets onCleared dispose it if the
                            // screen goes away before the response arrives.
                            disposables.add(d)
                            mutableState.postValue(ProfilePhotoState.Loading)
                        }

                        override fun onResult(response: ResponseWrapper<Unit>) {
                            mutableState.postValue(ProfilePhotoState.HideLoading)
                            navigateToInvitePermission()
                        }

                        override fun onError() {
                            // The error detail from the wrapper is not passed on: every failure
                            // reaches the view as AppErrors.UnknownError.
                            mutableState.postValue(ProfilePhotoState.Error(AppErrors.UnknownError))
                        }

                    })
        }
    }

    private fun navigateToInvitePermission() {
        router.replaceScreen(Screens.InvitePermission)
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes every subscription added so far, so callbacks that arrive late no
        // longer post states or navigate.
        disposables.clear()
    }

}
