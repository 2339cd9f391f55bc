/*
 * Backs the party edit screen by loading a party, letting the user rename, delete or leave it, and
 * routing to its member, colour and places screens. Every network call runs on the io scheduler
 * and is observed on the main thread. Each call posts Loading when subscribed, then a result state
 * through one SingleLiveEvent. A response code of 0 counts as success; other codes post their
 * message as a Toast. setPartyData must run first, since every other action reads the lateinit
 * item.
 */
package kz.evtedor.onlook.feature.party.edit_party

import android.content.Context
import android.text.TextUtils
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.UpdateParty
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class PartyEditViewModel(
    private val context: Context,
    private val partyRepository: PartyRepository,
    private val preferences: Preferences
) : BaseViewModel() {

    /**
     * Current party. Set by setPartyData and replaced by findAdmin with the server copy; reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var item: Party

    /**
     * States are sent with postValue, so callbacks on any thread can update it; uiState exposes it
     * only as read-only LiveData.
     */
    private var mutableState = SingleLiveEvent<EditPartyState>()

    val uiState: LiveData<EditPartyState>
        get() = mutableState


   sealed class EditPartyState {
       class Data(
           val party: Party,
           val adminName: String
       ) : EditPartyState()

       class Toast(val msg: String) : EditPartyState() //display message
       class Members(val party: Party) : EditPartyState()
       class Color(val party: Party) : EditPartyState()
       class Error(val e: Throwable) : EditPartyState()
       object Loading : EditPartyState() //display loading while request sent
       object Delete : EditPartyState() //posted when the user is admin
       object Leave : EditPartyState() //posted when the user is not admin
   }

    /**
     * Keeps the passed party as item right away, so its title and colour survive into findAdmin
     * once the fetch returns.
     */
    fun setPartyData(party: Party) {
        this.item = party
        getParty(party.id)
    }

    /**
     * Only chooses which confirmation to show from the admin flag; no request is sent here.
     */
    fun deleteClicked() {
        if (item.isAdmin()) {
            mutableState.postValue(EditPartyState.Delete)
        } else {
            mutableState.postValue(EditPartyState.Leave)
        }
    }

    /**
     * On success it marks the party removed in preferences and navigates back. The analytics event
     * gets EVENT_YES or EVENT_NO as both of its first two arguments.
     */
    fun deleteParty() {
        partyRepository.deleteParty(item.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditPartyState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    val status = if (response.code == 0) {
                        preferences.partyRemoved()
                        navigateToBack()
                        Constants.Events.EVENT_YES
                    } else {
                        mutableState.postValue(EditPartyState.Toast(response.message))
                        Constants.Events.EVENT_NO
                    }
                    AnalyticsUtils.sendAmplitudeEventByObject(status, status, Constants.Events.DELETE_CIRCLE)
                }

                // Any failure, whatever its cause, becomes AppErrors.UnknownError.
                override fun onError() {
                    mutableState.postValue(EditPartyState.Error(AppErrors.UnknownError))
                }
            })

    }

    fun leaveParty() {
        // If no member owns this device, the method returns without posting any state.
        val member: Member = findMe() ?: return

        partyRepository.leaveParty(item.id, member.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditPartyState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        preferences.partyRemoved()
                        navigateToBack()
                    } else {
                        mutableState.postValue(EditPartyState.Toast(response.message))
                    }
                }

                override fun onError() {
                    mutableState.postValue(EditPartyState.Error(AppErrors.UnknownError))
                }

            })
    }

    fun saveChanges(partyName: String) {

        // isEmpty is true only for null or zero length, so a name such as "  " passes and is sent.
        if (TextUtils.isEmpty(partyName)) {
            mutableState.postValue(EditPartyState.Toast(context.getString(R.string.name_can_not_be_empty)))
            return
        }

        // The title changes locally before the request, so item keeps the new name even if the
        // update fails.
        item.title = partyName

        // Sends the colour currently held in item, which may be one set before the screen loaded.
        val party = UpdateParty(partyName, item.id, item.color)
        partyRepository.updateCircle(party)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditPartyState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        navigateToBack()
                    } else {
                        mutableState.postValue(EditPartyState.Toast(response.message))
                    }
                }

                override fun onError() {
                    mutableState.postValue(EditPartyState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun getParty(id: String) {

        // Clears the first-time flag each time a party is fetched, whether or not the fetch
        // succeeds.
        preferences.setIsFirstTimeUsingApp(false)

        partyRepository.getParty(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Party>() {
                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(EditPartyState.Loading)
                }

                override fun onResult(response: ResponseWrapper<Party>) {
                    if (response.code == 0) {
                        findAdmin(response.data)
                    } else {
                        mutableState.postValue(EditPartyState.Toast(response.message))
                    }

                }

                override fun onError() {
                    mutableState.postValue(EditPartyState.Error(AppErrors.UnknownError))
                }
            })
    }

    /**
     * Overwrites the server's colour and title with the local ones, then replaces item. Data is
     * posted only for the first member whose status reads "admin". If no member matches, nothing
     * follows the Loading state.
     */
    private fun findAdmin(party: Party) {
        party.color = item.color
        party.title = item.title
        this.item = party
        for (member in party.members) {
            // Status is compared case-insensitively, so "Admin" or "ADMIN" both become "admin" and
            // match.
            if (member.status.lowercase(Locale.getDefault()) == "admin") {
                mutableState.postValue(EditPartyState.Data(party, member.name))
                break
            }
        }
    }

    /**
     * Returns the first member with any device flagged as me. deviceList is asserted non-null, so
     * a member without a list throws NullPointerException.
     */
    private fun findMe(): Member? {
        for (member in item.members) {
            for (device in member.deviceList!!) {
                if (device.me) return member
            }
        }
        return null
    }

    fun navigateToMembersListFragment(party: Party) {
        // The members and colour screens both receive the whole party under the same bundle key.
        val bundle = bundleOf("party_settings_item" to party)
        router.navigateTo(Screens.Members(bundle))
    }

    fun navigateToSelectPartyColor(party: Party) {
        val bundle = bundleOf("party_settings_item" to party)
        router.navigateTo(Screens.Colors(bundle))
    }

    /**
     * Only the party id is passed, under "PARTY_ID".
     */
    fun navigateToMyPlacesMenuFragment(party: Party) = router.navigateTo(
        Screens.PlacesMenu(
            bundleOf(Pair("PARTY_ID", party.id))
        )
    )
}
