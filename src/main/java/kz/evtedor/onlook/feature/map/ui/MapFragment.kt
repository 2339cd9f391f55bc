/*
 * Shows a map of the selected party's member devices and drives two sheets around it: a top sheet
 * listing parties, and a bottom sheet that switches between the member list, one device's trail
 * history, a single tour and a daily route. MapViewModel state reaches the fragment through the
 * LiveData handlers registered in observeData, and each handler redraws markers and swaps the
 * adapter on locationsRecyclerView. Which mode is active lives in shared fields (trackingDevice,
 * isTrailsSetted, isDailyRouteClicked, isShowingTracking), and the update and back-navigation
 * paths read them to decide what to redraw and where to move the camera. A Handler runnable
 * re-requests the parties after each device load, which keeps member positions refreshing. The map
 * arrives asynchronously, and every drawing call goes through map?, so drawing before onMapReady
 * is silently dropped.
 */
package kz.evtedor.onlook.feature.map.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.BasePointItem
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.MapAfterUserInterection
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.models.PlaceForTrailsItem
import kz.evtedor.onlook.common.models.Points
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.common.ui.CustomCircleView
import kz.evtedor.onlook.common.ui.DialogFactory
import kz.evtedor.onlook.common.ui.bottomsheet.CustomBottomSheetBehavior
import kz.evtedor.onlook.feature.add_user_dialog.AddUserDialogFragment
import kz.evtedor.onlook.feature.add_user_for_sos_dialog.AddUserForSosDialogFragment
import kz.evtedor.onlook.feature.location_permission_dialog.LocationPermissionDialogFragment
import kz.evtedor.onlook.feature.map.CustomMapSupportFragment
import kz.evtedor.onlook.feature.map.TopSheetAnimator
import kz.evtedor.onlook.feature.map.adapter.CustomDividerItemDecoration
import kz.evtedor.onlook.feature.map.adapter.DailyDetailAdapter
import kz.evtedor.onlook.feature.map.adapter.MemberAdapter
import kz.evtedor.onlook.feature.map.adapter.PartyAdapter
import kz.evtedor.onlook.feature.map.adapter.TrailsDetailAdapter
import kz.evtedor.onlook.feature.map.ui.MapViewModel.MapState
import kz.evtedor.onlook.ui.components.bottom_sheet.BottomSheetBehaviorRecyclerManager
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.BatteryUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.DateTimeUtils
import kz.evtedor.onlook.utils.addUserMarkerCurrentDevice
import kz.evtedor.onlook.utils.getBitmapForDevice
import kz.evtedor.onlook.utils.getMatchPlaceIcon
import kz.evtedor.onlook.utils.hasLocationPermission
import kz.evtedor.onlook.utils.startTrackingServiceIfPermissionGranted
import kz.evtedor.onlook.utils.stopLocationTrackingService
import kz.evtedor.onlook.utils.vectorToBitmap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

/**
 * Registers itself both as the map-ready callback (in setMap) and as the marker click listener (in
 * onMapReady).
 */
class MapFragment: BaseFragment(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    val viewModel: MapViewModel by viewModel()
    private lateinit var topSheetAnimator: TopSheetAnimator
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Pixel height of the party-list divider, read from dp_2 in onViewCreated before
     * initTopSheetView uses it.
     */
    private var verticalDivider: Int = 0
    /**
     * Null until onMapReady runs, so every map call uses a safe call and does nothing before then.
     */
    private var map: GoogleMap? = null
    private lateinit var sheetBehavior: CustomBottomSheetBehavior<View>
    /**
     * Holds only the markers for other members, added in addUserDeviceOnMap; clearAll removes just
     * these, leaving the user marker and the point and place markers to map.clear().
     */
    private var markerList: ArrayList<Marker> = arrayListOf()
    /**
     * Backs the party adapter; setSelectedParty replaces it only when a non-empty list arrives, so
     * an empty response keeps the previous parties.
     */
    private var parties: ArrayList<Party> = arrayListOf()
    private lateinit var partyAdapter: PartyAdapter
    private lateinit var memberAdapter: MemberAdapter
    private var trailsAdapter: TrailsDetailAdapter? = null
    /**
     * Becomes true once the trails adapter exists for the current tracking device; later
     * LoadedTrails pages then append instead of rebuilding, memberDevices updates no longer
     * replace the adapter, and position updates follow the tracked device.
     */
    private var isTrailsSetted = false
    var selectedParty: Party? = null
    /**
     * The device whose trails are open in the bottom sheet; null while the member list is shown.
     */
    var trackingDevice: Device? = null
    private var devices: ArrayList<Device> = arrayListOf()
    private var memberDevice: ArrayList<Device> = arrayListOf()
    /**
     * True while the daily route view is open; it suppresses coordinate updates, camera moves in
     * updatePosition, and stopTracking.
     */
    private var isDailyRouteClicked = false
    /**
     * Captured in onViewCreated only when context is non-null; any use before then throws, since
     * the property is lateinit.
     */
    private lateinit var localContext: Context
    /**
     * Shared with the paging scroll listener in showTrailsInBottomSheetView, which reads item
     * counts from it.
     */
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Paging guards: isLoading blocks a second request while one page is pending, and isLastPage
     * stops paging once a short page arrives.
     */
    private var isLoading = false
    private var isLastPage = false
    /**
     * True only in the trails view; the scroll listener checks it so that scrolling the member or
     * daily lists never requests more trails.
     */
    private var isShowingTracking = false
    /**
     * The marker for this device, tagged with the title MARKER_TYPE_USER so that markerClicked can
     * map it to the device flagged as me.
     */
    private var userMarker: Marker? = null
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment, so the refresh runnable runs there.
     */
    private var handler = Handler()
    override var layout: Int = R.layout.fragment_map

    /**
     * Setup order matters: the animator and localContext come before the listeners that use them,
     * and the bottom sheet is built before observeData, because LiveData observers can fire at
     * once with cached values and touch sheetBehavior and the views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.MAIN_MAP_SHOWN)
        // The fields outlive the view, so the mode flags are reset each time a new view is
        // created.
        trackingDevice = null
        isTrailsSetted = false
        isDailyRouteClicked = false
        topSheetAnimator = TopSheetAnimator(view)
        topSheetAnimator.collapseTopSheet()
        context?.let {
            localContext = it
        }
        verticalDivider = resources.getDimension(R.dimen.dp_2).toInt()
        setViewListeners()
        setMap()
        initTopSheetView()
        initBottomSheetView()
        observeData()

        // Stops the tracking service and starts it again, so it restarts under the current
        // permission.
        if(hasLocationPermission(context)){
            stopLocationTrackingService()
            startTrackingServiceIfPermissionGranted()
        }
        if(hasLocationPermission(context)) {
            // The battery optimization prompt is offered only when location permission is held and
            // the map was entered from the splash flow.
            if (viewModel.isFromSplash()) {
                if (viewModel.checkBatteryOptimization()) {
                    BatteryUtils.optimizeBattery(context)
                }
            }
        }
        // The initial load uses the non-update flag; its result arrives as MapState.LoadedParties.
        viewModel.getParties(false)

        // The view must be focusable and focused to receive key events through the key listener
        // below.
        view?.isFocusableInTouchMode = true
        view?.requestFocus()
        view?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

                // Back closes the innermost open layer first: top sheet, then tour or daily view
                // (back to trails), then trails (back to members), then an expanded bottom sheet,
                // and only then finishes the activity. Every ACTION_DOWN returns true, so all
                // key-down events are consumed, not only BACK.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_BACK -> {
                            when {
                                topSheetAnimator.isTopSheetExpanded -> topSheetAnimator.collapseTopSheet()
                                requireView().findViewById<RelativeLayout>(R.id.tourDetailContentView).visibility ==  View.VISIBLE -> onBackPressedFromToTrails()
                                requireView().findViewById<RelativeLayout>(R.id.dailyContentView).visibility ==  View.VISIBLE -> onBackPressedFromToTrails()
                                requireView().findViewById<TextView>(R.id.back).visibility ==  View.VISIBLE -> onBackPressedToMembers()
                                sheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED -> sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                                else -> activity?.finish()
                            }
                        }
                    }
                    return true
                }

                return false
            }
        })
    }

    /**
     * Hides the my-location button, shows zoom controls, clamps zoom between the two constants,
     * and sends marker taps to onMarkerClick.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.uiSettings?.isMyLocationButtonEnabled = false
        map?.uiSettings?.isZoomControlsEnabled = true
        map?.setMaxZoomPreference(Constants.Values.MAP_MAX_ZOOM_VALUE)
        map?.setMinZoomPreference(Constants.Values.MAP_MIN_ZOOM_VALUE)
        map?.setOnMarkerClickListener(this)
    }

    private fun setMap(){
        // The cast throws if the child fragment with id mapView is not a CustomMapSupportFragment.
        mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as CustomMapSupportFragment
        mapFragment.getMapAsync(this)
    }

    private fun setViewListeners() {

        requireView().findViewById<ImageView>(R.id.settingsImageView).setOnClickListener {
            viewModel.navigateToSettings()
        }

        // Toggling the party list always collapses the bottom sheet as well.
        requireView().findViewById<LinearLayout>(R.id.myPartyContainer).setOnClickListener {
            topSheetAnimator.toggleTopSheet()
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        requireView().findViewById<View>(R.id.overlayView).setOnClickListener {
            topSheetAnimator.collapseTopSheet()
        }

        requireView().findViewById<TextView>(R.id.createPartyTextView).setOnClickListener(
            CreatePartyClickListener(this)
        )

        requireView().findViewById<TextView>(R.id.joinPartyTextView).setOnClickListener {
            viewModel.navigateToJoinParty()
        }

        requireView().findViewById<FrameLayout>(R.id.addMemberContainer).setOnClickListener(
            InvitePartyClickListener(this)
        )

        requireView().findViewById<ImageView>(R.id.sosImageView).setOnClickListener {
           // The SOS action needs the createAlert party right and a known account; without the
           // right, restrictAccess is called instead.
           if(checkPartyPermission("createAlert")) {
               viewModel.account?.let {
                   viewModel.createAlertAllowed(it, selectedParty)
               }
           } else {
               restrictAccess("createAlert")
           }
        }
    }

    /**
     * Builds a new PartyAdapter on each call, highlighting the selected party's id (an empty id
     * when none is selected). Picking a party applies its rights and fetches it; the reply comes
     * through the party LiveData into setSelectedPartyView, which calls this method again.
     */
    private fun setAdapters(){
        partyAdapter = PartyAdapter(selectedParty?.id ?: "", { party ->
            selectedParty = party
            topSheetAnimator.collapseTopSheet()
            viewModel.setPartyPermissions(party.concreteRights.toSet())
            viewModel.getParty(party.id, false) }, PartyEditHandler(this)
        )
        partyAdapter.setItems(parties)
        requireView().findViewById<RecyclerView>(R.id.partyRecyclerView).adapter = partyAdapter
    }

    private fun observeData() {

        // All screen states arrive on this single stream and are dispatched by type.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is MapState.Loading -> showProgressDialog()

                is MapState.HideLoading -> dismissProgressDialog()

                is MapState.LoadedDailyPoints -> {
                    setDailyTourAdapter(it.points)
                    drawPoints(it.points)
                }

                is MapState.ToCreateAlertInPartyShouldBeAtLeastOneMember -> {
                    showCreateAlertMembersRestrictionDialog()
                }

                is MapState.LoadedTrails -> {
                    isLoading = false
                    // A page holds at most 10 trails, so a shorter page is the last. For example,
                    // 7 items set isLastPage. A first request of size 5 (without
                    // getListGrantedTrail) also ends paging at once, because 5 < 10.
                    if(it.trails.size < 10) {
                        isLastPage = true
                    }
                    // The first page builds the adapter with the tracked device at its head; later
                    // pages append to it.
                    if (!isTrailsSetted) {
                        setTrailsAdapter(it.trails)
                        isTrailsSetted = true
                    } else {
                        trailsAdapter?.updateItems(it.trails)
                    }
                }

                is MapState.LoadedParties -> {
                    val partyList = it.parties

                    // With exactly one party, the party is selected first and then the first-party
                    // flag picks the invite dialog over the location dialog; with several, the
                    // location dialog is requested before selection.
                    if (partyList.size == 1) {
                        setSelectedParty(partyList, it.isUpdate, it.selectedPartyId)
                        if (viewModel.isFirstParty()) {
                            showAddMemberDialog()
                        } else {
                            showLocationPermissionDialog()
                        }
                    } else {
                        showLocationPermissionDialog()
                        setSelectedParty(partyList, it.isUpdate, it.selectedPartyId)
                    }
                }

                is MapState.LoadedNewDevices -> {
                    // A fresh device set wipes every marker and polyline. The user marker is
                    // re-added from lastLatLng, and addUserMarker removes the stale one first.
                    clearAll()
                    map?.clear()
                    stopTracking()
                    devices.clear()
                    devices.addAll(it.devices)

                    if(viewModel.lastLatLng != null) {
                        addUserMarker(viewModel.lastLatLng)
                    }

                    // Places load only with the getListGrantedPlace right; otherwise the progress
                    // dialog is dismissed here rather than in the LoadedPlaces branch.
                    if(checkPartyPermission("getListGrantedPlace")) {
                        viewModel.getPlace()
                    } else {
                        dismissProgressDialog()
                    }

                    // Other members' markers and the fit-to-all camera move need the getParty
                    // right.
                    if(checkPartyPermission("getParty")) {
                        prepareAnotherMarkers(it.devices)
                        cameraUpdate()
                    }
                    // Re-arms the periodic refresh after every full device load.
                    setTimerForUpdateParty()
                }

                is MapState.LoadedUpdatedDevices -> {
                    devices.clear()
                    devices.addAll(it.devices)
                    // Without the getParty right, only this device's marker stays: its position is
                    // saved, member markers are cleared, and the marker is set back to that
                    // position. When there is no user marker, coordinates is null and nothing is
                    // re-set.
                    if(checkPartyPermission("getParty")) {
                        updatePosition(it.devices)
                    } else {
                        val coordinates = userMarker?.position?.latitude?.let { lat ->
                            userMarker?.position?.longitude?.let { lng ->
                                LatLng(lat,
                                    lng
                                )
                            }
                        }
                        clearAll()
                        coordinates?.let {
                            setUserMarker(it)
                        }
                    }
                    setTimerForUpdateParty()
                }

                is MapState.LoadedPlaces -> {
                    // The markers come from viewModel.places, which the view model filled before
                    // emitting this state.
                    addPlacesToMap()
                    dismissProgressDialog()
                }
                is MapState.Error -> {
                    Timber.e(it.e)
                    dismissProgressDialog()
                }
            }
        })

        viewModel.coordinates.observe(viewLifecycleOwner, Observer {
            // Location updates are ignored while the daily route is open; before a party is
            // selected, they are only stored as the last known location.
            if (isDailyRouteClicked) {
                return@Observer
            }
            if (selectedParty != null) {
                setUserMarker(it)
            }
            else {
                viewModel.setLastKnowUserLocation(it)
            }
        })

        viewModel.userMarker.observe(viewLifecycleOwner, Observer {
            if (selectedParty != null) {
                setUserMarker(it)
            }
        })

        // A daily route switches the bottom sheet to the daily view and draws the route on the
        // cleared map.
        viewModel.points.observe(viewLifecycleOwner, Observer {
            setDailyViewInBottomSheetView()
            drawRoute(it)
        })

        viewModel.memberDevices.observe(viewLifecycleOwner, Observer {
            memberDevice.clear()
            memberDevice.addAll(it)
            // The member list is cached on every update, but the adapter is replaced only in
            // member-list mode: no trails built and no device tracked.
            if(!isTrailsSetted) {
                if (trackingDevice == null) {
                    setMemberDeviceAdapter(it)
                }
            }
        })

        viewModel.party.observe(viewLifecycleOwner, Observer {
            dismissProgressDialog()
            setSelectedPartyView(it)
        })
    }

    /**
     * Rows use the party colour (black when none is set); one callback dials the owner, and the
     * other opens that device's trails through chosenDevice.
     */
    private fun setMemberDeviceAdapter(deviceList: List<Device>) {
        memberAdapter = MemberAdapter(
            selectedParty?.color ?: "#000000",
            { item -> intentToCallMember(item?.owner?.phone) },
            { item -> chosenDevice(item) }
        )
        memberAdapter.updateVisibilityAccess(
            checkPartyPermission("getParty")
        )
        memberAdapter.setItems(deviceList)
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).adapter = memberAdapter
    }

    private fun intentToCallMember(phoneNumber: String?) {
        // ACTION_DIAL only opens the dialer with the number filled in and places no call.
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        localContext.startActivity(intent)
    }

    /**
     * Redraws all member markers from the fresh list. The camera then stays put in the daily view,
     * follows the tracked device in the trails view, and fits every marker otherwise.
     */
    private fun updatePosition(devices: List<Device>) {
        clearAll()
        prepareAnotherMarkers(devices)
        if(isDailyRouteClicked) {
            return
        }
        if (isTrailsSetted) {
            trackingDeviceControl(devices)
        } else {
            cameraUpdate()
        }
    }

    /**
     * Collects the user marker plus each other device that shares location (geoShare true) and has
     * both coordinates; member devices count only with the getParty right.
     */
    private fun cameraUpdate(){
        val list = arrayListOf<LatLng>()
        if(userMarker != null) {
            userMarker?.position?.let { list.add(it) }
        }
        if(checkPartyPermission("getParty")) {
            devices.forEach {
                if (it.latitude != null && it.longitude != null && !it.me && it.owner?.geoShare == true) {
                    list.add(LatLng(it.latitude!!, it.longitude!!))
                }
            }
        }
        cameraUpdate(list)
    }

    private fun cameraUpdateForPoints(points: List<Trails>) {
        val list = arrayListOf<LatLng>()
        // Uses the first point of each trail, so each trail needs at least one point; first()
        // throws on an empty list.
        points.forEach {
            list.add(LatLng(it.points.first().latitude, it.points.first().longitude))
        }
        cameraUpdate(list)
    }

    private fun cameraUpdate(positions: List<LatLng>) {

        // LatLngBounds.Builder.build throws when nothing was included, so an empty list leaves the
        // camera as it is.
        if(positions.isEmpty()) {
            return
        }

        // Initializes the Maps SDK so that CameraUpdateFactory can be used even if this runs
        // before the map is ready.
        MapsInitializer.initialize(activity)
        val builder = LatLngBounds.Builder()

        val height = resources.displayMetrics.heightPixels
        // For example, a 2000 px tall screen gives 400 px of padding around the bounds.
        val padding = (height * 0.2).toInt() // offset from edges of the map 20% of screen

        for (position in positions) {
            builder.include(position)
        }

        val bounds = builder.build()
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        map?.animateCamera(cu)
    }

    private fun cameraUpdateForTour(points: List<Points>) {
        val list = arrayListOf<LatLng>()
        points.forEach {
            list.add(LatLng(it.latitude, it.longitude))
        }
        cameraUpdate(list)
    }

    private fun addAnotherUserMarker(device: Device) {
        // The owner must be non-null (the !! throws otherwise). The avatar loads asynchronously,
        // so markers are added as each load finishes; a failed load still draws a marker without
        // the avatar. No marker is drawn while the party has no colour.
        if(device.owner!!.geoShare && device.latitude != null && device.longitude != null && !device.me) {
            Glide.with(this)
                .asBitmap()
                .load(device.owner?.photo)
                .into(object : CustomTarget<Bitmap?>() {
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        selectedParty?.color?.let { prepareMarkers(device, null, it) }
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        selectedParty?.color?.let { prepareMarkers(device, resource, it) }
                    }
                })
        }
    }

    private fun prepareMarkers(device: Device, avatarBitmap: Bitmap?, color: String) {
        val bitmap = getBitmapForDevice(
            localContext,
            device, avatarBitmap, color
        )

        // The !! on the coordinates holds because addAnotherUserMarker checked both before
        // loading.
        addUserDeviceOnMap(
            device,
            bitmap,
            LatLng(device.latitude!!, device.longitude!!),
            device.id
        )

    }

    private fun prepareAnotherMarkers(devices: List<Device>) {
        devices.forEach { addAnotherUserMarker(it) }
    }

    /**
     * Always removes the old marker first, so a null position only removes it. A party with no
     * colour is given the default colour here, which also changes the colour later used for member
     * rows.
     */
    private fun addUserMarker(coordinates: LatLng?) {
        userMarker?.remove()
        if (coordinates == null)
            return
        if (selectedParty?.color.isNullOrEmpty()) {
            selectedParty?.color = "#E65D72"
        }

        val icBitmap = selectedParty?.color?.let { addUserMarkerCurrentDevice(localContext, it) }

        userMarker = map?.addMarker(
            MarkerOptions().position(coordinates)
                .icon(BitmapDescriptorFactory.fromBitmap(icBitmap))
        )

        userMarker?.title = "MARKER_TYPE_USER"
        // A z-index of 0.9 draws the user marker above member markers, which keep the default
        // z-index of 0.
        userMarker?.zIndex = 0.9f

        userMarker?.hideInfoWindow()

        cameraUpdate()
    }

    /**
     * Moves the existing marker instead of recreating it; when the tracked device is this device,
     * the camera follows at maximum zoom.
     */
    private fun setUserMarker(coordinates: LatLng) {

        if (userMarker == null) {
            addUserMarker(coordinates)
        } else {
            userMarker?.position = coordinates
        }
        if(trackingDevice != null && trackingDevice!!.me) {
            animateToUserLocation(coordinates.latitude, coordinates.longitude)
        }

    }

    private fun addUserDeviceOnMap(device: Device, bitmap: Bitmap?, latLng: LatLng, title: String) {

        // The marker title is the device id, which markerClicked matches back to the device list.
        val addedMarker = map?.addMarker(
            MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .title(device.id)
        )
        addedMarker?.hideInfoWindow()

        markerList.add(addedMarker!!)
    }

    /**
     * Removes only the markers listed in markerList, never the user, point or place markers.
     */
    private fun clearAll(){
        markerList.forEach{
            it.remove()
        }
        markerList.clear()
    }

    /**
     * Adds the user marker on the first selection that has a known location. The title is padded
     * with one space on each side, and Color.parseColor throws on a malformed colour string. The
     * party list is rebuilt each time so the highlight follows the selection.
     */
    private fun setSelectedPartyView(item: Party) {
        selectedParty = item
        if(userMarker == null && viewModel.lastLatLng != null) {
            addUserMarker(viewModel.lastLatLng)
        }
        selectedParty?.let {
            requireView().findViewById<TextView>(R.id.partyTextView).text = " ${it.title} "

            if (!it.color.isNullOrEmpty()) {
                requireView().findViewById<CustomCircleView>(R.id.partyColorView)
                    .fillColor = Color.parseColor(it.color)
            } else {
                requireView().findViewById<CustomCircleView>(R.id.partyColorView)
                    .fillColor = resources.getColor(R.color.circle_color_red)
            }
        }
        setAdapters()
    }

    private fun initTopSheetView() {
        requireView().findViewById<RecyclerView>(R.id.partyRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.partyRecyclerView).addItemDecoration(
            CustomDividerItemDecoration(CustomDividerItemDecoration.VERTICAL, verticalDivider)
        )
    }

    /**
     * The layoutManager built here is kept in a field so the trails paging listener can read item
     * counts from it.
     */
    private fun initBottomSheetView() {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).addItemDecoration(
            CustomDividerItemDecoration(CustomDividerItemDecoration.VERTICAL, 0)
        )
        sheetBehavior = CustomBottomSheetBehavior.from(requireView().findViewById<RelativeLayout>(R.id.bottom_sheet))
        addBehaviorManager()
    }

    /**
     * Registers locationsRecyclerView with BottomSheetBehaviorRecyclerManager, along with the
     * sheet container and the bottom sheet.
     */
    private fun addBehaviorManager() {
        val manager = BottomSheetBehaviorRecyclerManager(requireView().findViewById(R.id.sheetContainer),
            sheetBehavior, requireView().findViewById(R.id.bottom_sheet))
        manager.addControl(requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView))
        manager.create()
    }

    private fun animateToUserLocation(lat: Double?, lon: Double?) {
        // Either coordinate may be null for devices without a fix, and then the camera does not
        // move.
        if(lat == null || lon == null) {
            return
        }
        val currentLocation = LatLng(lat, lon)
        MapsInitializer.initialize(activity)
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, Constants.Values.MAP_MAX_ZOOM_VALUE))
    }


    /**
     * The result comes back in onRequestPermissionsResult under the same request code.
     */
    fun requestLocationPermission() {
        if (activity == null) return
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION), Constants.Values.REQUEST_CODE_LOCATION)
    }

    private fun askGPSAlertDialog() {
        val message = resources.getString(R.string.gps_request_on)
        val settings = resources.getString(R.string.settings)
        // Confirming opens the system location settings; the result returns under REQUEST_GPS.
        DialogFactory.createConfirmDialog(localContext, message, settings
        ) { _, _ -> startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.Values.REQUEST_GPS)
        }.show()
    }

    /**
     * The dialog is shown, and marked as shown in the view model, only when both the account and
     * the fragment manager are available.
     */
    private fun showCreateAlertMembersRestrictionDialog() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.POPUP_INVITE_FRIEND_SHOWN)
        viewModel.account?.let {
            val dialog = AddUserForSosDialogFragment.newInstance(it)
            dialog.setListener(CreateAlertMembersRestrictionListener(dialog, this))
            fragmentManager?.let { it1 ->
                dialog.show(it1, "DIALOG")
                viewModel.setDialogIsShown()
            }
        }
    }

    private fun showAddMemberDialog() {
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.POPUP_INVITE_FRIEND_SHOWN)
        viewModel.account?.let {
            val dialog = AddUserDialogFragment.newInstance(it)
            dialog.setListener(AddMemberDialogListener(dialog, this))
            fragmentManager?.let { it1 ->
                dialog.show(it1, "DIALOG")
                viewModel.setDialogIsShown()
            }
        }
    }

    private fun showLocationPermissionDialog() {
        // Shown only when permission is missing and the map was entered from splash;
        // setNotFromSplash runs before show, so the dialog appears at most once per splash entry.
        if(!hasLocationPermission(this.context!!)) {
            if (viewModel.isFromSplash()) {
                AnalyticsUtils.sendAmplitudeEvent(Constants.Events.POPUP_INVITE_FRIEND_SHOWN)
                viewModel.account?.let {
                    val dialog = LocationPermissionDialogFragment.newInstance(it)
                    dialog.setListener(LocationPermissionListener(dialog, this))
                    fragmentManager?.let {fm ->
                        viewModel.setNotFromSplash()
                        dialog.show(fm, "LOCATION_DIALOG")
                    }
                }
            }
        }
    }

    /**
     * Picks the party by id and falls back to the first. For example, with ids [a, b]: "b" selects
     * b, while "c" or null selects a. An empty partyList makes first() throw.
     */
    private fun setSelectedParty(partyList: List<Party>, isUpdate: Boolean, selectedPartyId: String?) {
        if(partyList.isNotEmpty()) {
            parties.clear()
            parties.addAll(partyList)
        }
        var isContains = false
        if (!selectedPartyId.isNullOrEmpty()) {
            for (party in partyList) {

                if (party.id == selectedPartyId) {
                    selectedParty = party
                    isContains = true
                    break
                }
            }
            if (!isContains) {
                selectedParty = partyList.first()
            }

        } else {
            selectedParty = partyList.first()
        }

        // The view is updated right away, and again when the getParty result arrives through the
        // party LiveData.
        selectedParty?.let {
            viewModel.getParty(it.id, isUpdate)
            setSelectedPartyView(it)
            viewModel.setPartyPermissions(it.concreteRights.toSet())
        }
    }

    private fun addPlacesToMap() {

        // Place markers share the MARKER_TYPE_POINT title, so taps on them are ignored.
        for (item in viewModel.places) {
            val coord = LatLng(item.latitude, item.longitude)
            val bitmap = vectorToBitmap(getMatchPlaceIcon(item.icon), context)

            map?.addMarker(
                MarkerOptions().position(coord).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title("MARKER_TYPE_POINT")
            )

        }
    }

    private fun markerClicked(marker: Marker) {

        // Point and place markers are skipped. A member marker matches by device id, and the user
        // marker matches the device flagged as me.
        if (marker.title == "MARKER_TYPE_POINT") {
            return
        }
        for (item in devices) {
            if (item.id == marker.title
                || (marker.title == "MARKER_TYPE_USER") && item.me
            ) {
                chosenDevice(item)
                break
            }
        }
    }

    private fun chosenDevice(item: Device) {
        // For this device, a missing permission triggers a request, but the trails still open.
        if (item.me) {
            if (!hasLocationPermission(context)) {
                requestLocationPermission()
            }
        }
        trackingDevice = item
        isTrailsSetted = false
        isLastPage = false
        showTrailsInBottomSheetView()
        // The first page is 10 trails with the getListGrantedTrail right and 5 without it;
        // selectedParty must be set, because the !! throws otherwise.
        val size = if(checkPartyPermission("getListGrantedTrail")) {
            10
        } else {
            5
        }
        viewModel.setSelectedDevice(item, selectedParty!!.id, size)
        // The camera moves to this device's last known location, or to a member's position only
        // with getParty, location sharing and both coordinates.
        if (item.me) {

            val lastlatlng = viewModel.lastLatLng
            if(lastlatlng != null) {
                animateToUserLocation(lastlatlng.latitude, lastlatlng.longitude)
            }
        } else {
            if (checkPartyPermission("getParty")) {
                if (item.owner!!.geoShare && item.latitude != null && item.longitude != null) {
                    animateToUserLocation(item.latitude, item.longitude)
                }
            }
        }
    }

    private fun trackingDeviceControl(devices: List<Device>) {
        devices.forEach {
            // return@forEach only skips to the next device when the tracked device is this one or
            // lacks coordinates; the plain return ends the method after the first camera move.
            if(it.id == trackingDevice?.id) {

                if (trackingDevice == null || trackingDevice!!.me || it.latitude == null || it.longitude == null) {
                    return@forEach
                }
                animateToUserLocation(it.latitude, it.longitude)
                return
            }
        }
    }

    private fun setTrailsAdapter(trailItems: List<BaseTrailItem>) {
        trailsAdapter = TrailsDetailAdapter(
            selectedParty!!.color,
            TrailsDayHandler(this),
            { item -> intentToCallMember(item?.owner?.phone) },
            { item -> showTourViewInBottomSheetView(item)}
        )

        // A page made of just one Device entry means there is no trail history, so the empty
        // message is shown.
        if(trailItems.size == 1 && trailItems.first() is Device) {
            requireView().findViewById<TextView>(R.id.empty_history_message).visibility = View.VISIBLE
        }

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.VISIBLE

        // The tracked device is put into the item list before the trails, so it heads the list.
        if(trackingDevice != null) {
            trailsAdapter?.items!!.add(trackingDevice!!)
        }
        trailsAdapter?.addItems(trailItems)
        trailsAdapter?.updateVisibilityAccess(checkPartyPermission("getParty"))

        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).adapter = trailsAdapter
    }

    private fun showTourViewInBottomSheetView(item: Trails) {
        // Clears every marker so only this tour's route and endpoints remain.
        map?.clear()
        requireView().findViewById<TextView>(R.id.back).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.tourContentView).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.tourDetailContentView).visibility = View.VISIBLE
        // The from and to values are in seconds: to - from is the duration (3600 to 5400 gives
        // 1800), and they are multiplied by 1000 for the millisecond formatter below.
        requireView().findViewById<TextView>(R.id.tourDayTextView).text = "${DateTimeUtils.getDayFromMonth(item.from, this.context!!)}, " +
                DateTimeUtils.getInterval(item.from, item.to - item.from, this.context!!)
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.GONE

        // The first and last points give the start and end addresses, so a tour needs at least one
        // point.
        requireView().findViewById<TextView>(R.id.fromAddressTextView).text = "${item.points.first().address}, ${item.points.first().city}"
        requireView().findViewById<TextView>(R.id.toAddressTextView).text = "${item.points[item.points.size - 1].address}, ${item.points[item.points.size - 1].city}"
        requireView().findViewById<TextView>(R.id.fromTimeTextView).text = DateTimeUtils.fromTimestampToHours(item.from * 1000L)
        requireView().findViewById<TextView>(R.id.toTimeTextView).text = DateTimeUtils.fromTimestampToHours(item.to * 1000L)

        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        drawTourRoute(item.points)
        drawTourPoints(item.points)

        requireView().findViewById<TextView>(R.id.closeTourTextView).setOnClickListener { onBackPressedFromToTrails() }
    }

    /**
     * Puts the sheet in its loading state until LoadedTrails arrives, and removes the bottom
     * padding and the add-member button.
     */
    private fun showTrailsInBottomSheetView() {

        isShowingTracking = true
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.empty_history_message).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.dailyContentView).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.bottom_sheet)
            .setPadding(0, 0, 0, 0)

        requireView().findViewById<FrameLayout>(R.id.addMemberContainer).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.back).setOnClickListener { onBackPressedToMembers() }

        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Loads the next page when the last item is on screen and at least 10 items exist.
                // For example, 4 visible items from position 6 of 10 gives 4 + 6 >= 10.
                if (!isLoading && !isLastPage && isShowingTracking && (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= 10)) {
                    isLoading = true
                    trailsAdapter?.apply { this.addLoading() }
                    var timeStamp = DateTimeUtils.getTimeStamp()

                    // The next page starts at the end time of the last loaded trail, or at the
                    // current time when that item is not a Trails.
                    if (trailsAdapter?.items!!.isNotEmpty()) {

                        if (trailsAdapter?.items!![totalItemCount - 1] is Trails) {
                            timeStamp =
                                (trailsAdapter?.items!![totalItemCount - 1] as Trails).to
                        }
                    }
                    viewModel.getTrailsInformation(
                        selectedParty!!.id,
                        timeStamp.toString(),
                        10,
                        null
                    )

                }
            }
        }
        // Paging is attached only with the getListGrantedTrail right.
        if (checkPartyPermission("getListGrantedTrail")) {
            requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView)
                .addOnScrollListener(scrollListener)
        }
    }

    /**
     * Returns to member-list mode: it clears the tracking state, rebuilds the member adapter from
     * the latest devices, restores the 60dp bottom padding and the add-member button, redraws
     * places and fits the camera.
     */
    private fun onBackPressedToMembers() {

        trackingDevice = null
        isShowingTracking = false
        isTrailsSetted = false
        requireView().findViewById<TextView>(R.id.back).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.empty_history_message).visibility = View.GONE
        setMemberDeviceAdapter(devices)

        requireView().findViewById<RelativeLayout>(R.id.bottom_sheet)
            .setPadding(0, 0, 0, resources.getDimension(R.dimen.dp_60).toInt())

        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        requireView().findViewById<FrameLayout>(R.id.addMemberContainer).visibility = View.VISIBLE

        addPlacesToMap()
        cameraUpdate()

    }

    /**
     * Marks the daily view as open, which freezes position-driven camera moves, and clears the map
     * for the route.
     */
    private fun setDailyViewInBottomSheetView() {
        isShowingTracking = false
        isDailyRouteClicked = true
        map?.clear()
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.dailyContentView).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.dayTextView).text =
            DateTimeUtils.getDay(viewModel.currentDailyTimestamp, this.context!!)
        requireView().findViewById<TextView>(R.id.nextDayTextView).setOnClickListener {
            // Next and previous days are counted from the view model's current daily timestamp;
            // the result comes back as LoadedDailyPoints.
            val timeStamp = DateTimeUtils.getNextDayTimeStamp(viewModel.currentDailyTimestamp)
            getNextDailyInfo(timeStamp)
        }
        requireView().findViewById<TextView>(R.id.previousDayTextView).setOnClickListener {
            val timeStamp = DateTimeUtils.getPreviousDayTimeStamp(viewModel.currentDailyTimestamp)
            getNextDailyInfo(timeStamp)
        }

        requireView().findViewById<TextView>(R.id.back).setOnClickListener { onBackPressedFromToTrails() }
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

    }

    /**
     * After map.clear() the old user marker is gone, so the reference is dropped; setUserMarker
     * then creates a new marker instead of moving the removed one.
     */
    private fun onBackPressedFromToTrails() {
        isDailyRouteClicked = false
        map?.clear()
        clearAll()
        userMarker = null
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.tourDetailContentView).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.tourContentView).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.dailyContentView).visibility = View.GONE
        // Reattaches the existing trails adapter, so loaded pages are kept without a refetch.
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).adapter = trailsAdapter
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE

        prepareAnotherMarkers(devices)
        viewModel.lastLatLng?.let { setUserMarker(it) }
        trackingDevice?.let { animateToUserLocation(it.latitude, it.longitude) }

        requireView().findViewById<TextView>(R.id.back).setOnClickListener { onBackPressedToMembers() }

        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    private fun getNextDailyInfo(timeStamp: Long) {
        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.empty_history_message).visibility = View.GONE

        // Runs only while a device is tracked; the !! requires a selected party.
        trackingDevice?.let { viewModel.getDailyInformation(selectedParty?.id!!, it, timeStamp) }
    }

    private fun setDailyTourAdapter(dailyPoints: List<BasePointItem>) {

        val dailyDetailAdapter = DailyDetailAdapter()
        dailyDetailAdapter.setItems(dailyPoints)

        requireView().findViewById<RecyclerView>(R.id.locationsRecyclerView).adapter =
            dailyDetailAdapter
    }

    private fun drawRoute(dailyRoute: List<Trails>) {

        // Every point of every trail gets a marker and joins one polyline, so separate trails are
        // linked end to end.
        val bitmap = vectorToBitmap(R.drawable.ic_point, context)
        val polylineOptions = PolylineOptions()
        dailyRoute.forEach {
            for (item in it.points) {
                val coord = LatLng(item.latitude, item.longitude)

                map?.addMarker(
                    MarkerOptions().position(coord).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                        .title("MARKER_TYPE_POINT")
                )
                polylineOptions.add(coord)
            }

        }

        polylineOptions.clickable(true)
        polylineOptions.width(resources.getDimension(R.dimen.dp_3))
        polylineOptions.color(Color.parseColor("#803D2EB1"))
        map?.addPolyline(polylineOptions)

        cameraUpdateForPoints(dailyRoute)
    }

    private fun drawTourRoute(dailyRoute: List<Points>) {

        val bitmap = vectorToBitmap(R.drawable.ic_point, context)
        val polylineOptions = PolylineOptions()

        // Same drawing as drawRoute, but for the points of a single tour.
        dailyRoute.forEach {
            val coord = LatLng(it.latitude, it.longitude)

            map?.addMarker(
                MarkerOptions().position(coord).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title("MARKER_TYPE_POINT")
            )
            polylineOptions.add(coord)

        }

        polylineOptions.clickable(true)
        polylineOptions.width(resources.getDimension(R.dimen.dp_3))
        polylineOptions.color(Color.parseColor("#3D2EB1"))
        map?.addPolyline(polylineOptions)

        cameraUpdateForTour(dailyRoute)
    }

    private fun drawTourPoints(dailyRoute: List<Points>) {

        // The first point gets the start icon and the last gets the end icon; with one point both
        // sit at the same spot, and an empty list throws.
        val bitmapFrom = vectorToBitmap(R.drawable.ic_tour_from, context)
        var coord = LatLng(dailyRoute.first().latitude, dailyRoute.first().longitude)
        map?.addMarker(
                MarkerOptions().position(coord).icon(BitmapDescriptorFactory.fromBitmap(bitmapFrom))
                    .title("MARKER_TYPE_POINT"))

        val bitmapTo = vectorToBitmap(R.drawable.ic_tour_to, context)
         coord = LatLng(dailyRoute[dailyRoute.size - 1].latitude, dailyRoute[dailyRoute.size - 1].longitude)
        map?.addMarker(
            MarkerOptions().position(coord).icon(BitmapDescriptorFactory.fromBitmap(bitmapTo))
                .title("MARKER_TYPE_POINT")
        )
    }

    private fun drawPoints(dailyPoints: List<BasePointItem>) {

        val bitmap = vectorToBitmap(R.drawable.ic_trail, context)

        if (dailyPoints.isEmpty()) {
            requireView().findViewById<TextView>(R.id.empty_history_message).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.empty_history_message).visibility = View.GONE
        }
        var coord: LatLng

        dailyPoints.forEach {

            // A trail is marked at its first point; any other item is cast to PlaceForTrailsItem,
            // and that cast throws for other types.
            if (it is Trails) {
                coord = LatLng(it.points.first().latitude, it.points.first().longitude)
            } else {
                it as PlaceForTrailsItem

                coord = LatLng(it.latitude, it.longitude)
            }

            map?.addMarker(
                MarkerOptions().position(coord).icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title("MARKER_TYPE_POINT")
            )

        }

    }


    override fun onMarkerClick(marker: Marker?): Boolean {
        marker?.let {
            markerClicked(it)
        }
        // Returning true consumes the tap, so the map's default handling (info window and camera
        // centering) is skipped.
        return true
    }

    fun stopTracking() {
        // Following is kept while the daily route is open.
        if(isDailyRouteClicked) {
            return
        }
        trackingDevice = null
    }

    /**
     * Requests a party update only while a party is selected; it never re-posts itself, so the
     * next device load must re-arm it.
     */
    private var runnable: Runnable = object : Runnable {
        override fun run() {
            if(selectedParty != null) {
                viewModel.getParties(true)
            }
        }
    }

    private fun setTimerForUpdateParty(){
        // Removing first keeps at most one refresh pending.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, Constants.Values.UPDATE_PERIOD)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the pending refresh so it cannot fire after the view is gone.
        handler.removeCallbacks(runnable)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>,
                                            grantResults: IntArray) {
        // Checks the actual permission state rather than grantResults, and restarts tracking only
        // for the location request code.
        if(hasLocationPermission(context)) {
            if (requestCode == Constants.Values.REQUEST_CODE_LOCATION) {
                stopLocationTrackingService()
                startTrackingServiceIfPermissionGranted()
            }
        }
    }

    /**
     * Delivered on the main thread; the event stops following the tracked device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MapAfterUserInterection) {
        stopTracking()
    }

    override fun onStart() {
        super.onStart()
        // Subscribed only between onStart and onStop, so events posted while the fragment is
        // stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
