/*
 * Drives a map screen that tracks the user's position from "CURRENT_LOCATION" broadcasts and loads
 * parties, party members' devices, trails, daily points and places. Every request runs on the io
 * scheduler, delivers on the main thread, and reports to the screen as MapState values posted to
 * uiState. Each subscription's Disposable goes into one CompositeDisposable, which onCleared
 * clears after unregistering the receiver. Calls share mutable state: getParty reads the broadcast
 * location, getTrailsInformation needs chosenDevice from setSelectedDevice, and place matching
 * only finds places that getPlace has already cached.
 */
package kz.evtedor.onlook.feature.map.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kz.evtedor.onlook.common.basement.SingleLiveEvent
import kz.evtedor.onlook.common.models.BasePointItem
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.CreateAlert
import kz.evtedor.onlook.common.models.Day
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PlaceForTrailsItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.common.models.Profile
import kz.evtedor.onlook.common.models.ResponseWrapper
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.common.preferences.Preferences
import kz.evtedor.onlook.feature.BaseViewModel
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.network.SingleCallBackWrapper
import kz.evtedor.onlook.network.repository.PartyRepository
import kz.evtedor.onlook.network.repository.PlaceRepository
import kz.evtedor.onlook.network.repository.TrailsRepository
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.BatteryUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.DateTimeUtils
import kz.evtedor.onlook.utils.getDistance

/**
 * The context is kept for the whole lifetime of the model: it registers and unregisters the
 * receiver and is passed to getDistance, DateTimeUtils.getDay and BatteryUtils.
 */
class MapViewModel(
    private var context: Context,
    private val partyRepository: PartyRepository,
    private val trailsRepository: TrailsRepository,
    private val placeRepository: PlaceRepository,
    private var preferences: Preferences,
) : BaseViewModel() {

    /**
     * Every state change below is posted with postValue; the screen sees it only through the
     * read-only uiState.
     */
    private val mutableState = SingleLiveEvent<MapState>()
    val uiState: LiveData<MapState> get() = mutableState

    /**
     * Receives each broadcast location as a LatLng.
     */
    private val mutableCoordinates = MutableLiveData<LatLng>()
    val coordinates: LiveData<LatLng> get() = mutableCoordinates

    var account: Profile? = null
    /**
     * lastLocation keeps the full Location for distance and alert coordinates, and lastLatLng
     * holds the same point as a LatLng; both stay null until the first broadcast arrives.
     */
    private var lastLocation: Location? = null
    /**
     * One-shot coordinate set by setLastKnowUserLocation, posted to userMarker by the next
     * successful getParty and then cleared.
     */
    private var lastKnownLocation: LatLng? = null
    var lastLatLng: LatLng? = null

    var memberDevices = MutableLiveData<List<Device>>()
    var party = MutableLiveData<Party>()
    var points = MutableLiveData<List<Trails>>()
    var userMarker = MutableLiveData<LatLng>()
    /**
     * Devices of the other members of the last loaded party, cleared on each successful getParty;
     * createAlertAllowed uses its size to decide whether an alert can be made.
     */
    var devicesOfMembers = arrayListOf<Device>()
    /**
     * Places of the selected party, filled by getPlace and searched by findPlacesFromPoints.
     */
    var places = arrayListOf<PlaceItem>()
    /**
     * Timestamp of the day last requested through getDailyInformation.
     */
    var currentDailyTimestamp: Long = 0L
    var chosenDevice: Device? = null
    /**
     * Holds every request's Disposable so onCleared can clear them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Only intents with a CURRENT_LOCATION extra update the position; other intents on this action
     * are ignored.
     */
    private val locationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("CURRENT_LOCATION")) {
                lastLocation = intent.getParcelableExtra("CURRENT_LOCATION")
                // lastLatLng is built from the same Location, so both fields always describe the
                // same fix.
                lastLatLng = LatLng(lastLocation!!.latitude, lastLocation!!.longitude)
                mutableCoordinates.postValue(lastLatLng)
            }
        }
    }

    /**
     * The account is read once here, so later changes to the stored account don't update this
     * field.
     */
    init {
        account = preferences.getAccount()
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver; the
        // registration must be matched by the unregister in onCleared.
        ContextCompat.registerReceiver(
            context,
            locationReceiver,
            IntentFilter("CURRENT_LOCATION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Stored permissions are wiped and then rebuilt from the stored account's abstractRights;
     * without an account or rights they stay empty while the parties load.
     */
    fun getParties(isUpdate: Boolean) {
        preferences.cleanPermissions()
        preferences.getAccount()?.let { profile ->
            profile.abstractRights?.let { preferences.setPermissions(it.toSet()) }
        }

        partyRepository.getParties()
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : SingleCallBackWrapper<List<Party>>(isUpdate) {
                override fun onResult(response: ResponseWrapper<List<Party>>) {
                    // Code 0 is taken as success; admin colours and member counts are stored even
                    // when the list is empty, and an empty list navigates to JoinCreate instead of
                    // posting a state.
                    if (response.code == 0) {
                        setChosenPartyColors(response.data)
                        countAllMembersInOwnCircles(response.data)
                        if (response.data.isEmpty()) {
                            navigateToJoinCreate()
                        } else {
                            mutableState.postValue(
                                MapState.LoadedParties(
                                    response.data,
                                    isUpdate,
                                    preferences.getSelectedPartyId()
                                )
                            )
                        }
                    } else {
                        // A non-zero code only hides the loader and leaves the previous state on
                        // screen.
                        mutableState.postValue(MapState.HideLoading)
                    }
                }

                override fun onError() {
                    mutableState.postValue(MapState.HideLoading)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    // Only a first load shows the loader, so periodic refreshes with isUpdate set
                    // update silently.
                    if (!isUpdate)
                        mutableState.postValue(MapState.Loading)
                }
            })
    }

    /**
     * The selected id is stored before the request, so getPlace uses it even if this call fails.
     */
    fun getParty(selectedPartyId: String, isUpdate: Boolean) {
        preferences.setSelectedPartyId(selectedPartyId)
        // If several devices are marked me, the last one seen wins.
        var meDevice: Device? = null
        val devices: ArrayList<Device> = arrayListOf()
        partyRepository.getParty(selectedPartyId)
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : SingleCallBackWrapper<Party>(isUpdate) {
                override fun onResult(response: ResponseWrapper<Party>) {
                    if (response.code == 0) {
                        devicesOfMembers.clear()

                        response.data.members.forEach { member ->
                            if (member.deviceList != null) {
                                member.deviceList?.forEach { device ->
                                    if (device.me) {
                                        meDevice = device
                                        // The own device's server coordinates are replaced by the
                                        // latest broadcast position, so they are null before any
                                        // broadcast.
                                        device.latitude = lastLatLng?.latitude
                                        device.longitude = lastLatLng?.longitude
                                        // The member is flagged me and becomes the device owner,
                                        // as for every other device.
                                        member.me = true
                                        meDevice!!.owner = member
                                    } else {
                                        device.owner = member
                                        // A Location is built only when both coordinates are
                                        // present; one missing coordinate yields null.
                                        val deviceLocation =
                                            if (device.latitude != null && device.longitude != null) {
                                                Location("dummyprovider").apply {
                                                    latitude = device.latitude!!
                                                    longitude = device.longitude!!
                                                }
                                            } else {
                                                null
                                            }
                                        // Distance from the last broadcast location to this
                                        // device. Either end may be null: lastLocation before any
                                        // broadcast, and deviceLocation when the server sent no
                                        // coordinates.
                                        device.destination = getDistance(
                                            context, lastLocation, deviceLocation
                                        )

                                        // The own device is kept out of this list and is added
                                        // first to devices below.
                                        devicesOfMembers.add(device)
                                    }
                                }
                            }
                        }

                        // The user's own device goes first, then the other members' devices
                        devices.clear()
                        meDevice?.let {
                            devices.add(it)
                        }
                        // The stored coordinate is posted once and then cleared, so later
                        // refreshes don't move the marker again unless setLastKnowUserLocation is
                        // called anew.
                        if (lastKnownLocation != null) {
                            userMarker.postValue(lastKnownLocation)
                            lastKnownLocation = null
                        }
                        devices.addAll(devicesOfMembers)
                        memberDevices.postValue(devices)
                        party.postValue(response.data)

                        // The same list goes out in both states; isUpdate only decides whether the
                        // screen treats it as a refresh or a fresh load.
                        if (isUpdate) {
                            mutableState.postValue(MapState.LoadedUpdatedDevices(devices))
                        } else {
                            mutableState.postValue(MapState.LoadedNewDevices(devices))
                        }
                    } else {
                        mutableState.postValue(MapState.HideLoading)
                    }
                }

                override fun onError() {
                    mutableState.postValue(MapState.HideLoading)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    if (!isUpdate)
                        mutableState.postValue(MapState.Loading)
                }
            })
    }

    /**
     * Builds party id to colour for admin parties only and replaces the stored map, e.g. admin A
     * red plus non-admin B gives just {A: red}; a repeated id keeps the later colour.
     */
    private fun setChosenPartyColors(data: List<Party>) {
        val map = hashMapOf<String, String>()
        data.forEach { party ->
            if (party.isAdmin()) map[party.id] = party.color
        }
        preferences.setChosenColors(map)
    }

    fun setLastKnowUserLocation(coordinate: LatLng) {
        lastKnownLocation = coordinate
    }

    fun setPartyPermissions(permissions: Set<String>) {
        preferences.setPermissions(permissions)
    }

    /**
     * Clearing both flags makes isFirstParty return false from then on.
     */
    fun setDialogIsShown() {
        preferences.setIsFirstParty(false)
        preferences.setIsFirstTimeUsingApp(false)
    }

    /**
     * True only when both the first-party flag and the first-time-use flag are still set.
     */
    fun isFirstParty() = (preferences.isFirstParty() && preferences.isFirstTimeUsingApp())

    override fun onCleared() {
        super.onCleared()
        // The receiver is unregistered before the pending requests are disposed.
        context.unregisterReceiver(locationReceiver)
        disposables.clear()
    }

    /**
     * The device becomes the first list item, and trails from the current timestamp are appended
     * after it by groupByData.
     */
    fun setSelectedDevice(device: Device, partyId: String, limit: Int) {
        chosenDevice = device
        val itemListToAdapter = ArrayList<BaseTrailItem>()
        itemListToAdapter.add(device)

        getTrailsInformation(
            partyId,
            DateTimeUtils.getTimeStamp().toString(),
            limit,
            itemListToAdapter
        )
    }

    /**
     * chosenDevice and its owner must be set before this call; the !! turns a missing one into a
     * NullPointerException.
     */
    fun getTrailsInformation(
        partyId: String,
        timestamp: String,
        limit: Int,
        trails: ArrayList<BaseTrailItem>?
    ) {
        val paramsForTrails = hashMapOf<String, Any>()
        paramsForTrails["from"] = timestamp
        paramsForTrails["limit"] = limit

        trailsRepository.getTrailsInformation(
            partyId,
            chosenDevice?.owner!!.id,
            chosenDevice?.id!!,
            paramsForTrails
        )
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : SingleCallBackWrapper<List<Trails>>() {
                override fun onResult(response: ResponseWrapper<List<Trails>>) {
                    // The given trails list is handed on, so results are appended to the caller's
                    // list rather than a copy.
                    groupByData(response.data, trails)
                }

                override fun onError() {
                    mutableState.postValue(MapState.HideLoading)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }
            })
    }

    /**
     * A Day header is added only when an entry's date differs from the previous entry's, so dates
     * must come in order. For dates d1, d1, d2 the list gets Day(d1), t1, t2, Day(d2), t3.
     */
    private fun groupByData(result: List<Trails>, trails: ArrayList<BaseTrailItem>?) {
        val items = trails ?: arrayListOf()
        var currentDay = ""

        result.forEach {

            val newDateForGroupBy = DateTimeUtils.fromDateFormat(
                DateTimeUtils.fromTimestampToDate(it.from)
            )

            // A day header is inserted whenever the date changes
            if (currentDay != newDateForGroupBy) {
                currentDay = newDateForGroupBy
                items.add(
                    Day(
                        it.from,
                        DateTimeUtils.getDay(it.from, context)
                    )
                )
            }

            // The type match ignores case. A point trail whose first point has place ids is
            // swapped for a PlaceForTrailsItem, and is dropped when no cached place matches.
            if (it.type.lowercase(Locale.getDefault()) == "point"
                && !it.points[0].placeIdList.isEmpty()
            ) {
                findPlacesFromPoints(it)?.let { place -> items.add(place) }
            } else {
                items.add(it)
            }
        }

        // Posts the whole list, including any items the caller passed in.
        mutableState.postValue(MapState.LoadedTrails(items))
    }

    /**
     * The range covers the whole day holding the timestamp, converted from milliseconds to
     * seconds, e.g. 1_700_000_000_000 ms becomes "1700000000".
     */
    fun getDailyInformation(partyId: String, device: Device, timestamp: Long) {
        currentDailyTimestamp = timestamp
        val paramsForPoints = hashMapOf<String, String>()

        val startOfDay = DateTimeUtils.getStartOfDayInMillis(timestamp)
        val endOfDay = DateTimeUtils.getEndOfDayInMillis(timestamp)

        paramsForPoints["from"] = (startOfDay / 1000).toString()
        paramsForPoints["to"] = (endOfDay / 1000).toString()

        trailsRepository.getDailyInformation(
            partyId,
            device.owner!!.id,
            device.id,
            paramsForPoints
        )
            .subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : SingleCallBackWrapper<List<Trails>>() {
                override fun onResult(response: ResponseWrapper<List<Trails>>) {
                    // The raw list goes to points for drawing before getOnlyPoints filters it for
                    // the list view.
                    points.postValue(response.data)

                    getOnlyPoints(response.data)
                }

                override fun onError() {
                    mutableState.postValue(MapState.HideLoading)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                }
            })
    }

    /**
     * Unlike groupByData this matches the type exactly, and non-point trails are dropped.
     */
    private fun getOnlyPoints(result: List<Trails>) {
        val pointList = arrayListOf<BasePointItem>()
        result.forEach {
            if (it.type == "point") {
                if (it.points.first().placeIdList.isEmpty()) {
                    pointList.add(it)
                } else {
                    findPlacesFromPoints(it)?.let { place -> pointList.add(place) }
                }
            }
        }

        // The first and last entries are flagged; with a single entry both flags land on that
        // item.
        if (pointList.isNotEmpty()) {
            pointList[0].isFirstElement = true
            pointList[pointList.size - 1].isLastElement = true
        }

        mutableState.postValue(MapState.LoadedDailyPoints(pointList))
    }

    /**
     * Uses the stored selected party id and always shows the loader, unlike the party loads.
     */
    fun getPlace() {
        placeRepository.getPlaces(preferences.getSelectedPartyId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleCallBackWrapper<List<PlaceItem>>() {
                override fun onResult(response: ResponseWrapper<List<PlaceItem>>) {
                    if (response.code == 0) {
                        places.clear()
                        places.addAll(response.data)
                        mutableState.postValue(MapState.LoadedPlaces)
                    } else {
                        mutableState.postValue(MapState.HideLoading)
                    }
                }

                override fun onError() {
                    mutableState.postValue(MapState.HideLoading)
                }

                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    mutableState.postValue(MapState.Loading)
                }
            })
    }

    /**
     * Only the first place id of the first point is used. It is parsed to Long and back, so "007"
     * is compared as "7", and a non-numeric id throws NumberFormatException. The first cached
     * place with that id wins.
     */
    private fun findPlacesFromPoints(trail: Trails): BasePointItem? {
        val item = trail.points.first()

        val placeId = item.placeIdList.first().toLong()
        places.forEach {
            if (it.id == placeId.toString()) {
                return PlaceForTrailsItem(
                    it.title,
                    it.icon,
                    it.address,
                    item.city,
                    item.deviceId,
                    item.timestamp,
                    trail.from,
                    trail.to,
                    it.latitude,
                    it.longitude
                )
            }
        }

        return null
    }

    /**
     * Sums member counts of admin parties only; a member in two admin parties is counted in both,
     * e.g. admin parties of 3 and 2 give 5.
     */
    private fun countAllMembersInOwnCircles(result: List<Party>) {
        var countMembers = 0

        result.forEach {
            if (it.isAdmin() && it.members != null) {
                countMembers += it.members!!.size
            }
        }

        preferences.setUniqueUsersInOwnCircles(countMembers)
    }

    fun isFromSplash() = preferences.isFromSplash()

    fun setNotFromSplash() {
        preferences.setFromSplash(false)
    }

    /**
     * The preference is set before it is read, and the result is true only when that check passes
     * and BatteryUtils.isRequestBatteryOptimization returns false.
     */
    fun checkBatteryOptimization(): Boolean {
        preferences.setBatteryOptimization()
        return preferences.checkBatteryOptimization() && !BatteryUtils.isRequestBatteryOptimization(
            context
        )
    }

    /**
     * At least one other member's device from the last getParty is required. A null party does
     * nothing, and before any broadcast the coordinates become the text "null".
     */
    fun createAlertAllowed(profile: Profile, selectedParty: Party?) {
        if (devicesOfMembers.size > 0) {
            if (selectedParty != null) {
                val alert = CreateAlert(
                    lastLocation?.latitude.toString(),
                    lastLocation?.longitude.toString(),
                    selectedParty.id
                )

                navigateToCreateAlert(
                    bundleOf(
                        "PROFILE_DATA_TO_CREATE_SOS" to profile,
                        "CREATE_SOS_DATA" to alert,
                    )
                )
            }
        } else {
            mutableState.postValue(MapState.ToCreateAlertInPartyShouldBeAtLeastOneMember)
        }
    }

    /**
     * The party is passed to the edit screen under "party_settings_item".
     */
    fun onPartyEditClicked(party: Party) {
        val bundle = bundleOf("party_settings_item" to party)
        router.navigateTo(Screens.EditParty(bundle))
    }

    /**
     * The analytics event is sent before navigating.
     */
    fun navigateToCreateParty() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ADD_CIRCLE_BUTTON_PRESSED)
        router.navigateTo(Screens.CreateParty(null))
    }

    /**
     * The analytics event is sent before navigating.
     */
    fun navigateToJoinParty() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.JOIN_CIRCLE_BUTTON_PRESSED)
        router.navigateTo(Screens.JoinParty)
    }

    /**
     * Uses the same "party_settings_item" key as the edit screen, even when the party is null.
     */
    fun navigateAddMemberFragment(selectedParty: Party?) {
        val bundle = bundleOf("party_settings_item" to selectedParty)
        router.navigateTo(Screens.AddMembers(bundle))
    }

    fun navigateToSettings() {
        router.navigateTo(Screens.SettingsProfile)
    }

    /**
     * Also called by createAlertAllowed with the profile and alert bundle.
     */
    fun navigateToCreateAlert(arguments: Bundle) {
        router.navigateTo(Screens.CreateAlert(arguments))
    }

    /**
     * Reached from getParties when the user has no parties.
     */
    private fun navigateToJoinCreate() {
        router.navigateTo(Screens.JoinCreate)
    }

    /**
     * Everything the screen receives through uiState, posted from the request callbacks above.
     */
    sealed class MapState {
        class LoadedTrails(val trails: List<BaseTrailItem>) : MapState()
        /**
         * selectedPartyId is the stored id read when the state is posted, so it may name a party
         * missing from parties.
         */
        class LoadedParties(
            val parties: List<Party>,
            val isUpdate: Boolean,
            val selectedPartyId: String
        ) : MapState()

        object Loading : MapState()
        object ToCreateAlertInPartyShouldBeAtLeastOneMember : MapState()
        class LoadedNewDevices(val devices: List<Device>) : MapState()
        class LoadedUpdatedDevices(val devices: List<Device>) : MapState()
        class Error(val e: Throwable) : MapState()
        object HideLoading : MapState()
        class LoadedDailyPoints(val points: List<BasePointItem>) : MapState()
        object LoadedPlaces : MapState()
    }
}
