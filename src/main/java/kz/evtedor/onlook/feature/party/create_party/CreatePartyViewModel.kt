/*
 * Creates a party through the repository and reports progress to the fragment as CreatePartyState
 * values posted to a LiveData. sendPartyName checks the name and substitutes the default color,
 * subscribes on the IO scheduler and handles the result on the main thread. Response code 0 stores
 * the new party id, sets the first-party flag and navigates to main, while any other code or
 * failure posts Error. definePartyColor offers a color not yet stored as chosen, and
 * navigateToColorFragment hands the draft party to the colors screen. Subscriptions are kept in a
 * CompositeDisposable that onCleared clears.
 */
package kz.evtedor.onlook.feature.party.create_party

import android.os.Bundle
import android.text.TextUtils

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository

class CreatePartyViewModel(private val partyRepository: PartyRepository,
                           private val preferences: Preferences
) : BaseViewModel() {

    /**
     * States are set with postValue, which hands them to the main thread; if several are posted
     * before it runs, only the last is delivered.
     */
    private var mutableState: MutableLiveData<CreatePartyState> = MutableLiveData()
    private val disposables = CompositeDisposable()

    val uiState: LiveData<CreatePartyState>
        get() = mutableState

    fun sendPartyName(name: String, color: String?, arguments: Bundle?) {
        val createdOrUpdated = arguments?.getString("party_created_or_updated")
        var isFromCreateOrUpdate = true
        if (!TextUtils.isEmpty(createdOrUpdated)) isFromCreateOrUpdate = true
        // Fall back to the default party color when none was chosen
        val tempColor = if (TextUtils.isEmpty(color)) "#E65D72" else color!!
        // Only an exactly empty string is rejected; the fragment passes untrimmed text, so a name
        // made only of spaces still reaches the repository.
        if (name.isNotEmpty()) {
            partyRepository.createParty(CreateParty(name, tempColor))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleCallBackWrapper<Party>() {
                        override fun onResult(response: ResponseWrapper<Party>) {
                            // A code of 0 counts as success; any other code posts the server
                            // message as the Error text.
                            if (response.code == 0) {
                                preferences.setSelectedPartyId(response.data.id)
                                if (isFromCreateOrUpdate) preferences.setIsFirstParty(true)
                                navigateToMain()
                            } else
                                mutableState.postValue(CreatePartyState.Error(response.message))
                        }

                        override fun onSubscribe(d: Disposable) {
                            // Keeping the disposable lets onCleared drop a request still in
                            // flight; Loading is posted before any result can arrive.
                            disposables.add(d)
                            mutableState.postValue(CreatePartyState.Loading)
                        }

                        // A failure with no usable response shows the generic string resource
                        // instead of a server message.
                        override fun onError() {
                            mutableState.postValue(CreatePartyState.Error(App.applicationContext().getString(R.string.something_went_wrong)))
                        }
                    })
        }else{
            mutableState.postValue(CreatePartyState.Error(App.applicationContext().getString(R.string.name_can_not_be_empty)))
        }
    }

    fun definePartyColor(colors: Array<String>) {
        // Only the values of the stored chosen-colors map are compared. Example: colors [A, B, C]
        // with chosen values {A} posts Color(B) and stops; if every color is chosen nothing is
        // posted and the fragment keeps its field color.
        val tempChosenColors = preferences.getChosenColors().values
        for (color: String in colors) {
            if (!tempChosenColors.contains(color)) {
                mutableState.postValue(CreatePartyState.Color(color))
                break
            }
        }
    }

    fun navigateToColorFragment(party: CreateParty) {
        // The fragment reads the same "CREATE_PARTY" key back with getSerializable, so the key
        // must match on both sides.
        val args = bundleOf(Pair("CREATE_PARTY", party))
        router.navigateTo(Screens.Colors(args))
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }


    /**
     * The fragment's when branches cover all four subclasses: Loading and HideLoading toggle the
     * progress dialog, Color fills the form and Error shows its text.
     */
    sealed class CreatePartyState {
        object Loading : CreatePartyState()
        object HideLoading : CreatePartyState()
        class Color(val color: String) : CreatePartyState()
        class Error(val e: String) : CreatePartyState()
    }
}
