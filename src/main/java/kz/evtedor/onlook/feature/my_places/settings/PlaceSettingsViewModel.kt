/*
 * Backs a place settings screen. onViewCreated must run first: it reads the serialized place from
 * the bundle, fills the update payload and then loads the party's members, first fetching their
 * notification settings if the place already exists. Switch toggles are recorded per member in two
 * maps. On save, controlPlace either creates the place or goes straight to updatePlace; both paths
 * end with the notification update and navigation to main. Every request reports Loading,
 * HideLoading, SnackBar, Members or Error through one SingleLiveEvent.
 */
package kz.evtedor.onlook.feature.my_places.settings

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kz.evtedor.onlook.common.AppErrors
import kz.evtedor.onlook.common.CommonInfoInteractor
import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PlaceCreateItem
import kz.evtedor.onlook.common.models.PlaceIdItem
import kz.evtedor.onlook.common.models.PlaceNotificationItem
import kz.evtedor.onlook.common.models.PlaceUpdateItem
import kz.evtedor.onlook.common.models.PlaceUpdateNotificationItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.network.repository.PlaceRepository
import kz.evtedor.onlook.utils.getIconNameFromSource
import kz.evtedor.onlook.utils.getMatchPlaceIcon

class PlaceSettingsViewModel(
    val partyRepository: PartyRepository,
    val commonInfoInteractor: CommonInfoInteractor,
    val placeRepository: PlaceRepository,
    val preferences: Preferences
) :
    BaseViewModel() {

    /**
     * Keyed by member id and never cleared, so toggles persist across repeated saves in the same
     * ViewModel.
     */
    private val inParams = HashMap<String, PlaceUpdateNotificationItem>()
    private val outParams = HashMap<String, PlaceUpdateNotificationItem>()

    /**
     * Both lateinit values are set only in onViewCreated, and placeItem only when the bundle
     * carries "PLACE_ITEM"; any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var placeItem: PlaceItem
    private lateinit var placeUpdateItemParam: PlaceUpdateItem

    /**
     * Filled by getPlaceNotification and read by controlMembers to copy each member's saved
     * notification list onto the matching member.
     */
    private val notificationMembers = ArrayList<PlaceNotificationItem>()
    private val paramUpdatePlaceNotificationList = ArrayList<PlaceUpdateNotificationItem>()

    private val membersList = ArrayList<Member>()

    /**
     * Copied from placeItem.isCreate; it chooses between getMembers and getPlaceNotification on
     * load and between createPlace and updatePlace on save.
     */
    var isFromCreate = false

    private var mutableState = SingleLiveEvent<SettingPlaceState>()
    /**
     * Holds the drawable id of the chosen icon; iconContentViewClicked dereferences it with !!, so
     * a value must have been set before the user taps the icon.
     */
    var resource = SingleLiveEvent<Int>()

    fun getIcon(): SingleLiveEvent<Int> {
        return resource
    }

    fun getUiState(): LiveData<SettingPlaceState> {
        return mutableState
    }

    fun onViewCreated(bundle: Bundle?) {

        // A fresh payload on every call, so edits from an earlier onViewCreated are discarded.
        placeUpdateItemParam = PlaceUpdateItem()

        bundle?.getSerializable("PLACE_ITEM")?.let {
            placeItem = it as PlaceItem
            placeUpdateItemParam.address = placeItem.address
            placeUpdateItemParam.icon = placeItem.icon
            placeUpdateItemParam.latitude = placeItem.latitude.toString()
            placeUpdateItemParam.longitude = placeItem.longitude.toString()
            // The party id comes from preferences, not from the place, and the numeric coordinates
            // and radius are sent as strings.
            placeUpdateItemParam.partyId = preferences.getSelectedPartyIdForPlace()
            placeUpdateItemParam.radius = placeItem.radius.toString()
            placeUpdateItemParam.title = placeItem.title
            isFromCreate = placeItem.isCreate
            resource.postValue(getMatchPlaceIcon(placeItem.icon))
        }

        // Both branches read placeItem, so they rely on the bundle having carried the place.
        if (isFromCreate) {
            getMembers()
        } else {
            getPlaceNotification()
        }
    }

    fun iconContentViewClicked() {
        // Converts the current icon resource back to its name before leaving, so the payload keeps
        // the icon shown on screen.
        placeUpdateItemParam.icon = getIconNameFromSource(resource.value!!)
        val bundle = bundleOf("PLACE_ITEM" to placeItem)
        router.navigateTo(Screens.PlaceIconChoosing(bundle))
    }

    /**
     * Used only for existing places. If the request errors, getMembers is never reached and no
     * member list is posted.
     */
    fun getPlaceNotification() {
        notificationMembers.clear()
        placeRepository.getPlaceNotification(placeItem.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<PlaceNotificationItem>>() {
                override fun onResult(response: ResponseWrapper<List<PlaceNotificationItem>>) {
                    // A non-zero code leaves notificationMembers empty. The members are loaded
                    // only now, so they are merged with the notifications that arrived.
                    if (response.code == 0) {
                        notificationMembers.addAll(response.data)
                    }
                    getMembers()
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(SettingPlaceState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(SettingPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun getMembers() {
        // The party id is read from preferences; a successful response hands its members to
        // controlMembers.
        partyRepository.getParty(preferences.getSelectedPartyIdForPlace()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Party>() {
                override fun onResult(response: ResponseWrapper<Party>) {
                    if (response.code == 0) {
                        controlMembers(response.data.members)
                    } else {
                        mutableState.postValue(SettingPlaceState.SnackBar(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(SettingPlaceState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(SettingPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun updatePlace() {

        // Needed because after createPlace the id only exists in placeItem, set from the server
        // response.
        placeUpdateItemParam.placeId = placeItem.id

        placeRepository
            .updatePlace(placeItem.id, placeUpdateItemParam)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {

                    if (response.code != 0) {
                        mutableState.postValue(SettingPlaceState.SnackBar(response.message))
                    } else {
                        // Only after the place is saved. A successful notification update hides
                        // loading and navigates to main.
                        updatePlaceNotification()
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(SettingPlaceState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(SettingPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }

    private fun updatePlaceNotification() {
        paramUpdatePlaceNotificationList.clear()

        // One "In" and one "Out" entry per member at most, each the latest toggle of that switch.
        // Untouched switches send nothing.
        paramUpdatePlaceNotificationList.addAll(inParams.values)
        // Each entry's checked state is the member's isChecked at the moment of the toggle.
        paramUpdatePlaceNotificationList.addAll(outParams.values)

        placeRepository.updatePlaceNotification(
            placeItem.id,
            paramUpdatePlaceNotificationList
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<Unit>() {
                override fun onResult(response: ResponseWrapper<Unit>) {
                    if (response.code == 0) {
                        mutableState.postValue(SettingPlaceState.HideLoading)
                        navigateToMain()
                    } else {
                        mutableState.postValue(SettingPlaceState.SnackBar(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(SettingPlaceState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(SettingPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }


    fun inSwitchChecked(member: Member) {
        // The caller must update member.isChecked before calling; the "In" or "Out" string marks
        // which switch the entry belongs to.
        inParams[member.id] = PlaceUpdateNotificationItem(member.isChecked, member.id, "In")
    }

    fun outSwitchChecked(member: Member) {
        outParams[member.id] = PlaceUpdateNotificationItem(member.isChecked, member.id, "Out")
    }

    /**
     * Example: members [A (has a device flagged me), B, C] and a notification entry for B give a
     * posted list [B with B's notificationList, C]. The list passed in is changed in place and is
     * the one posted.
     */
    private fun controlMembers(memberList: ArrayList<Member>) {

        membersList.clear()

        // The current user's own member is dropped, so the screen shows only the other members.
        findMe(memberList)?.let {
            memberList.remove(it)
        }

        val items = ArrayList<Member>()

        // Matching is by member id against each notification's memberId; members without a match
        // keep their own notificationList.
        memberList.forEach { member ->
            notificationMembers.forEach {
                if (member.id == it.memberId) {

                    member.notificationList = it.notificationList
                }
                items.add(member)
            }
        }
        membersList.addAll(items)
        mutableState.postValue(SettingPlaceState.Members(memberList))
    }

    private fun findMe(array: List<Member>): Member? {
        for (element in array) {
            // Returns the first member owning any device flagged me; a member whose deviceList is
            // null makes the !! throw NullPointerException.
            if (element.deviceList!!.any { it.me }) {
                return element
            }
        }
        return null
    }


    fun createPlace() {

        // Unlike the update payload, radius is passed without conversion to a string.
        val item = PlaceCreateItem(
            placeItem.title,
            placeItem.latitude.toString(),
            placeItem.longitude.toString(),
            placeItem.radius,
            placeItem.address,
            preferences.getSelectedPartyIdForPlace(),
            placeItem.icon
        )

        placeRepository.createPlace(item)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<PlaceIdItem>() {
                override fun onResult(response: ResponseWrapper<PlaceIdItem>) {
                    if (response.code == 0) {

                        // The new id is stored on placeItem so the following updatePlace and
                        // notification calls target the created place.
                        placeItem.id = response.data.id

                        // Loading is hidden here, then shown again by updatePlace's onSubscribe,
                        // so a created place still goes through the update and notification
                        // requests before navigating.
                        mutableState.postValue(SettingPlaceState.HideLoading)

                        updatePlace()

                    } else {
                        mutableState.postValue(SettingPlaceState.SnackBar(response.message))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    mutableState.postValue(SettingPlaceState.Loading)
                }

                override fun onError() {
                    mutableState.postValue(SettingPlaceState.Error(AppErrors.UnknownError))
                }
            })
    }


    /**
     * Save entry point; a failure at any step posts SnackBar or Error and stops the chain before
     * navigation.
     */
    fun controlPlace() {
        if (isFromCreate) {
            createPlace()
        } else {
            updatePlace()
        }
    }

    /**
     * SnackBar carries the server message for a non-zero response code, while Error covers
     * failures reported through onError, always as AppErrors.UnknownError.
     */
    sealed class SettingPlaceState {
        object Loading : SettingPlaceState()
        object HideLoading : SettingPlaceState()
        class SnackBar(val msg: String) : SettingPlaceState()
        class Members(val members: List<Member>) : SettingPlaceState()
        class Error(val e: Throwable) : SettingPlaceState()
    }
}
