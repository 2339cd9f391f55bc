/*
 * Loads who invited the user to a party and joins that party, turning each network step into one
 * of four screen states. Both requests run on the io scheduler and report back on the main thread.
 * Each posts Loading when subscribed, then Data, NavigateTo or Error. The party code passed to
 * getInvitePartyInformation is kept and reused by joinToParty, so the info request has to come
 * first. Subscriptions are collected so that onCleared can drop them.
 */
package kz.evtedor.onlook.feature.invite

import androidx.lifecycle.LiveData
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.Inviter
import kz.evtedor.onlook.common.models.JoinParty
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.utils.ApiErrorCodes

class InviteByTextViewModel(private val partyRepository: PartyRepository) : BaseViewModel() {

    /**
     * postValue hands values to the main thread, and values posted before it runs are merged. An
     * observer can therefore miss Loading when a result follows quickly. Each state is handed over
     * once, so a view created again does not repeat an earlier NavigateTo.
     */
    private var mutableState = SingleLiveEvent<InviteByTextState>()
    private val disposables = CompositeDisposable()
    /**
     * Set by getInvitePartyInformation and sent unchanged in the join request.
     */
    private var code: String = ""

    val uiState: LiveData<InviteByTextState>
        get() = mutableState

    fun getInvitePartyInformation(code: String) {
        this.code = code
        partyRepository.inviteToParty(code)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Inviter>() {
                override fun onResult(response: ResponseWrapper<Inviter>) {
                    mutableState.postValue(InviteByTextState.Data(response.data))
                }

                override fun onError() {
                    mutableState.postValue(InviteByTextState.Error(App.applicationContext().getString(R.string.something_went_wrong)))
                }

                // Registering the subscription lets onCleared dispose of it if the view model is
                // cleared before the reply arrives.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    mutableState.postValue(InviteByTextState.Loading)
                }
            })
    }

    fun joinToParty() {
        partyRepository.joinParty(JoinParty(code, "link"))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    // Code 0 posts NavigateTo, which starts the fragment's permission check. A
                    // member who has already joined is sent to main and is also shown the server
                    // message. Any other code only shows that message.
                    when (response.code) {
                        0 -> {
                            mutableState.postValue(InviteByTextState.NavigateTo)
                        }
                        ApiErrorCodes.MEMBER_HAS_ALREADY_JOINED -> {
                            navigateToMain()
                            mutableState.postValue(InviteByTextState.Error(response.message))
                        }
                        else -> {mutableState.postValue(InviteByTextState.Error(response.message))}
                    }
                }

                // Failures that reach onError show the generic something_went_wrong string rather
                // than a server message.
                override fun onError() {
                    mutableState.postValue(InviteByTextState.Error(App.applicationContext().getString(R.string.something_went_wrong)))
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    mutableState.postValue(InviteByTextState.Loading)
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes of pending requests, so none of them posts a state after the view
        // model is gone.
        disposables.clear()
    }

    /**
     * Loading and NavigateTo carry no data and are single objects. Data holds the inviter shown on
     * screen, and Error holds the text for the snackbar.
     */
    sealed class InviteByTextState {
        object Loading : InviteByTextState()
        class Data(val data: Inviter) : InviteByTextState()
        class Error(val e: String) : InviteByTextState()
        object NavigateTo : InviteByTextState()
    }

}
