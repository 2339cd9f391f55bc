/*
 * Holds the state of the join-or-create party screen and publishes it through uiState. joinToParty
 * first logs an analytics event, then runs the repository request on the IO scheduler and handles
 * the result on the main thread. The state moves from Loading to either HideLoading, followed by a
 * switch to the map screen, or Error. validateCode only publishes Validity from the code's length,
 * and navigateToCreateParty opens the create screen.
 */
package kz.evtedor.onlook.feature.join_create.ui

import android.text.TextUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class JoinCreatePartyViewModel(
    private val partyRepository: PartyRepository
) : BaseViewModel() {

    /**
     * Loading and HideLoading bracket a join request, Validity follows each length check, and
     * Error carries the text to show.
     */
    sealed class JoinCreatePartyState {
        object Loading : JoinCreatePartyState()
        object HideLoading : JoinCreatePartyState()
        class Validity(val isValid: Boolean) : JoinCreatePartyState()
        class Error(val e: String) : JoinCreatePartyState()
    }

    /**
     * Every update uses postValue, so it may come from any thread, but LiveData delivers only the
     * latest value if several are posted before the main thread runs.
     */
    private val mutableUiState = MutableLiveData<JoinCreatePartyState>()
    val uiState: LiveData<JoinCreatePartyState>
        get() = mutableUiState

    fun joinToParty(code: String) {
        // A null or empty code counts as not entered, while any other text, even only spaces,
        // counts as entered.
        val event =
            if (TextUtils.isEmpty(code)) Constants.Events.EVENT_NOT_ENTERED else Constants.Events.EVENT_ENTERED
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_CODE,
            event,
            Constants.Events.CREATE_CIRLCLE_BUTTON_PRESSED
        )
        partyRepository.joinParty(JoinParty(code, "link"))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                // A transport failure carries no server message, so the generic error text is shown.
                override fun onError() {
                    mutableUiState.postValue(JoinCreatePartyState.Error(App.applicationContext().getString(R.string.something_went_wrong)))
                }

                // Only code 0 counts as success. Any other code shows the server's message, and no
                // HideLoading is posted on that path, so Error follows Loading directly.
                override fun onResult(response: ResponseWrapper<Unit>) {

                    if (response.code == 0) {
                        mutableUiState.postValue(JoinCreatePartyState.HideLoading)
                        navigateToMapFragment()

                    } else {
                        mutableUiState.postValue(JoinCreatePartyState.Error(response.message))
                    }
                }

                // This runs when the subscription starts, before the request resolves, so Loading
                // always comes before HideLoading or Error.
                override fun onSubscribe(d: Disposable) {
                    mutableUiState.postValue(JoinCreatePartyState.Loading)
                }
            })
    }

    fun validateCode(code: String) {
        // Seven characters is the minimum, so "ABC1234" gives Validity(true) and "ABC123" gives
        // Validity(false).
        if (code.length >= 7) {
            mutableUiState.postValue(JoinCreatePartyState.Validity(true))
        } else {
            mutableUiState.postValue(JoinCreatePartyState.Validity(false))
        }
    }

    fun navigateToCreateParty() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CREATE_CIRLCLE_BUTTON_PRESSED)
        val bundle = bundleOf(
            "party_created_or_updated" to "joinCreate"
        )
        router.navigateTo(Screens.CreateParty(bundle))
    }

    private fun navigateToMapFragment() {
        router.newChain(Screens.Map)
    }

}
