/*
 * Sends a join-party request and turns its progress into JoinPartyState values on a LiveData that
 * the fragment observes. The request runs on the io scheduler and its callbacks arrive on the main
 * thread. Subscribing emits Loading. A response with code 0 records the join in preferences and
 * emits NavigateToMain with the same code. Any other code, or a failure, emits Error. The fragment
 * then calls navigateToMain to log the outcome and leave the screen.
 */
package kz.evtedor.onlook.feature.party.join_party

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class JoinPartyViewModel(
    private val partyRepository: PartyRepository,
    private val preferences: Preferences
) : BaseViewModel() {

    sealed class JoinPartyState {
        object Loading : JoinPartyState()
        class Validity(val isValid: Boolean) : JoinPartyState()
        class NavigateToMain(val code: String) : JoinPartyState()
        class Error(val message: String) : JoinPartyState()
    }

    /**
     * The mutable holder stays private, so only this view model can emit states while uiState
     * exposes them read-only.
     */
    private val mutableUiState = MutableLiveData<JoinPartyState>()
    val uiState: LiveData<JoinPartyState>
        get() = mutableUiState

    fun joinParty(partyCode: String) {
        partyRepository.joinParty(JoinParty(partyCode, "link"))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    // Code 0 is the only success case; any other code shows the server's message
                    // to the user.
                    if (response.code == 0) {
                        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.JOIN_CIRCLE_SUCCESSFUL)
                        // The join is saved in preferences before navigation is posted.
                        preferences.setCirclesJoined()
                        mutableUiState.postValue(JoinPartyState.NavigateToMain(partyCode))
                    } else
                        mutableUiState.postValue(JoinPartyState.Error(response.message))
                }

                // Loading is posted as soon as the request is subscribed, before any response
                // arrives.
                override fun onSubscribe(d: Disposable) {
                    mutableUiState.postValue(JoinPartyState.Loading)
                }

                override fun onError() {
                    // On failure there is no server message to show, so a generic localized string
                    // is used instead.
                    mutableUiState.postValue(JoinPartyState.Error(App.applicationContext().getString(R.string.something_went_wrong)))
                }
            })
    }

    /**
     * The "join" method event is logged first, then the base class navigation runs.
     */
    fun navigateToMain(code: String) {
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_METHOD,
            "join",
            Constants.Events.JOIN_CIRCLE_CODE_SCREEN_PASSED
        )
        navigateToMain()
    }
}
