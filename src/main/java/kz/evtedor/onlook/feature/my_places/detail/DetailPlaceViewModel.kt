/*
 * Loads and deletes a saved place for the detail screen and reports each step as a
 * DetailsPlaceState on uiState. getPlaceNotification stores the place and fetches its notification
 * settings, then chains into getMembers, which fetches the party whose id is kept in Preferences.
 * controlMembers then copies the notification lists onto the matching members and posts them. Each
 * request runs on the IO scheduler and delivers on the main thread, posting Loading when
 * subscribed and Error on failure. settingsContentViewClicked reads placeItem, which
 * getPlaceNotification must have set first.
 */
package kz.evtedor.onlook.feature.my_places.detail

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PlaceNotificationItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.network.repository.PlaceRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class DetailPlaceViewModel(
    val partyRepository: PartyRepository,
    val commonInfoInteractor: CommonInfoInteractor,
    val placeRepository: PlaceRepository,
    val preferences: Preferences
) : BaseViewModel() {

    /**
     * Loading and HideLoading are singletons. SnackBar carries a server message, Members carries
     * the list to show, and Error carries a Throwable that the fragment maps to a string.
     */
    sealed class DetailsPlaceState {
        object Loading : DetailsPlaceState()

        object HideLoading : DetailsPlaceState()

        class SnackBar(val msg: String) : DetailsPlaceState()
        class Members(val members: List<Member>) : DetailsPlaceState()
        class Error(val e: Throwable) : DetailsPlaceState()
    }

    /**
     * Set only in getPlaceNotification; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var placeItem: PlaceItem
    /**
     * Cleared at the start of each getPlaceNotification call, so repeated loads do not add up.
     */
    private val notificationMembers: ArrayList<PlaceNotificationItem> = arrayListOf()
    private val membersList: ArrayList<Member> = arrayListOf()

    /**
     * Kept private and exposed read-only through uiState.
     */
    private var mutableState: SingleLiveEvent<DetailsPlaceState> = SingleLiveEvent()

    val uiState: LiveData<DetailsPlaceState>
        get() = mutableState


    fun deletePlace(item: PlaceItem) {
        placeRepository.deletePlace(item.id).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    // Starts as failed; only a response code of 0 switches it to success. The
                    // analytics event is sent on both paths but not from onError.
                    var event = Constants.Events.EVENT_FAILED
                    if (response.code == 0) {
                        event = Constants.Events.EVENT_SUCCESS
                        mutableState.postValue(DetailsPlaceState.HideLoading)
                        // The place is gone, so the screen is left; the server message is shown
                        // only on failure.
                        navigateToBack()
                    } else {
                        mutableState.postValue(DetailsPlaceState.SnackBar(response.message))
                    }
                    AnalyticsUtils.sendAmplitudeEventByObject(
                        Constants.Events.EVENT_ANSWER,
                        event,
                        Constants.Events.DELETE_PLACE
                    )

                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(DetailsPlaceState.Loading)

                }

                override fun onError() {
                    mutableState.postValue(DetailsPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }

    fun getPlaceNotification(item: PlaceItem) {
        placeItem = item
        notificationMembers.clear()
        placeRepository.getPlaceNotification(item.id).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<PlaceNotificationItem>>() {
                override fun onResult(response: ResponseWrapper<List<PlaceNotificationItem>>) {
                    // A non-zero code leaves notificationMembers empty. The members are loaded
                    // only now, so they are merged with the notifications that arrived.
                    if (response.code == 0) {
                        notificationMembers.addAll(response.data)
                    }
                    // Runs whatever the response code is, but not from onError, so a network
                    // failure here skips the members load.
                    getMembers()
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(DetailsPlaceState.Loading)

                }

                override fun onError() {
                    mutableState.postValue(DetailsPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun getMembers() {
        // The party id comes from Preferences, not from the place item.
        partyRepository.getParty(preferences.getSelectedPartyIdForPlace())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Party>() {
                override fun onResult(response: ResponseWrapper<Party>) {
                    if (response.code == 0) {
                        controlMembers(response.data.members)
                    } else {
                        mutableState.postValue(DetailsPlaceState.SnackBar(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(DetailsPlaceState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(DetailsPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }

    /**
     * Example: members [A (owns a device marked me), B, C] and notifications [one with memberId =
     * B]. findMe returns A, which is removed from the list. B then takes that notification's list,
     * and the list posted is [B, C]. The argument list is changed in place. If notificationMembers
     * is empty, no member gets a notification list, but the members are still posted.
     */
    private fun controlMembers(members: ArrayList<Member>) {
        membersList.clear()
        val me = findMe(members)
        // If findMe returns null, no element is removed.
        members.remove(me)
        val controlledMembers = ArrayList<Member>()
        members.forEach { member ->
            notificationMembers.forEach { notifMember ->
                if (!member.me) {
                    if (member.id == notifMember.memberId) {
                        member.notificationList = notifMember.notificationList
                        controlledMembers.add(member)
                    } else {
                        controlledMembers.add(member)
                    }
                }
            }
        }
        membersList.addAll(controlledMembers)
        mutableState.postValue(DetailsPlaceState.Members(members))
    }

    fun settingsContentViewClicked() {
        // Uses the same "PLACE_ITEM" key that the detail fragment reads, so the create screen gets
        // the place stored by getPlaceNotification.
        val data = bundleOf("PLACE_ITEM" to placeItem)
        router.navigateTo(Screens.CreatePlace(data))
    }

    // Returns the first member owning a device marked as the current one
    private fun findMe(members: List<Member>): Member? {
        members.forEach {
            // Each member must have a non-null deviceList; a null list throws here.
            it.deviceList!!.forEach { d ->
                if (d.me) return it
            }
        }
        return null
    }
}
