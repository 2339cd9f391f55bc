/*
 * Runs a screen for creating a place, or editing one, by centring a map, naming the place and
 * picking an accuracy radius. The view model drives the screen through uiState: it sends camera
 * targets, geocoded addresses, an existing item to edit, progress and errors. When the map camera
 * stops moving, its centre is sent back for geocoding and the circle overlay is redrawn. The map
 * and accuracyRadius are shared by every callback. Any camera call made before onMapReady is
 * silently dropped because map is still null.
 */
package kz.evtedor.onlook.feature.my_places.create

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.SeekBar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.fragment_create_my_places.*
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.feature.map.CustomMapSupportFragment
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.ErrorMessageHandler
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.pow

@Suppress("DEPRECATION")
class CreatePlaceFragment : BaseFragment(),
    OnMapReadyCallback,
    GoogleMap.OnCameraIdleListener,
    TextWatcher,
    SeekBar.OnSeekBarChangeListener {

    override var layout: Int = R.layout.fragment_create_my_places

    /**
     * Stays null until getMapAsync calls back, so every use goes through a safe call.
     */
    private var map: GoogleMap? = null

    private lateinit var mapFragment: SupportMapFragment

    internal val viewModel: CreatePlaceViewModel by viewModel()

    /**
     * Holds the radius that is shown, drawn as a circle and passed to nextClicked. It is
     * overwritten by seek bar moves and by an edited item.
     */
    private var accuracyRadius: Int = Constants.Values.MIN_RADIUS_ACCURACY

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ADD_PLACE_SCREEN_SHOWN)
        // Observing starts before setView and viewModel.onViewCreated. That way the states caused
        // by the arguments reach listeners that are already wired.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is CreatePlaceViewModel.CreatePlaceState.CurrentLatLng -> {
                    animateToCurrentLocation(state.latLng)
                    // The idle listener is attached only once a starting position has been
                    // applied, so geocoding of the camera centre begins after that.
                    connectCameraIdle()
                }
                is CreatePlaceViewModel.CreatePlaceState.Address -> setAddressName(state.address)
                is CreatePlaceViewModel.CreatePlaceState.Settings -> setSettingsView(state.item)
                is CreatePlaceViewModel.CreatePlaceState.CreatePlace -> {
                    // The Int overload of setText reads the value as a string resource id, and
                    // zero is skipped as "no name".
                    if (state.place != 0) placeNameEditText.setText(state.place)
                    viewModel.initGoogleApiClient()
                }
                is CreatePlaceViewModel.CreatePlaceState.ConnectCameraIdle -> connectCameraIdle()
                is CreatePlaceViewModel.CreatePlaceState.SnackBar -> {
                    dismissProgressDialog()
                    showSnackBar(state.msg)
                }
                is CreatePlaceViewModel.CreatePlaceState.Loading -> showProgressDialog()
                is CreatePlaceViewModel.CreatePlaceState.HideLoading -> dismissProgressDialog()
                is CreatePlaceViewModel.CreatePlaceState.Error -> {
                    dismissProgressDialog()
                    showSnackBar(getString(ErrorMessageHandler.getErrorMessage(state.e)))
                }
                else -> {}
            }
        }
        setMap()
        setView()
        // This runs last so that the views and listeners exist before the view model reacts to the
        // arguments.
        viewModel.onViewCreated(arguments)
    }

    private fun setSettingsView(item: PlaceItem) {
        addPlaceTextView.setText(R.string.my_places_settings)
        placeNameEditText.setText(item.title)
        addressNameEditView.setText(item.address)
        addressNameEditView.isEnabled = false
        accuracyRadius = item.radius
        // The listener is already set by setView, so this can re-enter onProgressChanged with the
        // same value.
        placesSeekBar.progress = accuracyRadius
        animateToCurrentLocation(LatLng(item.latitude, item.longitude))
        connectCameraIdle()
        setRadius()
    }

    private fun setView() {
        placeNameEditText.addTextChangedListener(this)
        addressNameEditView.addTextChangedListener(this)
        cancelTextView.setOnClickListener {
            viewModel.navigateToBack()
        }
        nextTextView.setOnClickListener {
            // Alpha works as the enabled flag: onTextChanged sets it to 1.0f only while both
            // fields are non-blank.
            if (nextTextView.alpha == 1.0f) {
                checkPartyPermission("createPlace") {
                    viewModel.nextClicked(
                        placeName = placeNameEditText.text.toString().trim(),
                        radius = accuracyRadius,
                        addressName = addressNameEditView.text.trim().toString()
                    )
                }
            }
        }
        clearPlaceName.setOnClickListener {
            placeNameEditText.setText("")
        }
        placesSeekBar.setOnSeekBarChangeListener(this)
    }

    private fun setAddressName(address: String) {
        addressNameEditView.text = address
    }

    override fun onCameraIdle() {
        // The camera target is the map centre, so the address follows wherever the user drags the
        // map.
        map?.cameraPosition?.target?.let { latLng ->
            viewModel.getGeoCode(latLng)
            setRadius()
        }
    }

    private fun setMap() {
        // The fragment is looked up as CustomMapSupportFragment but used only through the
        // SupportMapFragment API.
        mapFragment = childFragmentManager.findFragmentById(R.id.mapView) as CustomMapSupportFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(p0: GoogleMap?) {
        map = p0
    }

    private fun animateToCurrentLocation(latLng: LatLng) {
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constants.Values.MAP_MAX_ZOOM_VALUE))
    }

    private fun setRadius() {
        radiusTextView.text = getString(R.string.my_places_accuracy_radius, accuracyRadius)
        // Integer division truncates, so any accuracyRadius below OBJECT_REDUCE gives a zero-size
        // circle.
        val radius: Int = accuracyRadius / Constants.Values.OBJECT_REDUCE
        // Needs a ready map with a camera position. Before onMapReady only the text is set.
        val degree: Double = (2.0).pow(map?.cameraPosition?.zoom?.toDouble() ?: return)
        // Math.round returns a Long, which is narrowed to Int for circleRadius.
        val spread: Long = Math.round((radius * degree) / Constants.Values.EARTH_RADIUS)
        circleView.circleRadius = spread.toInt()
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        /* ignored */
    }

    /**
     * Shared by both text fields, so it re-checks both fields whichever one changed.
     * Whitespace-only input counts as empty.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        if (placeNameEditText.text.toString().trim().isNotEmpty()) {
            clearPlaceName.visibility = View.VISIBLE
        } else {
            clearPlaceName.visibility = View.GONE
        }
        if (addressNameEditView.text.trim().isNotEmpty() && placeNameEditText.text.toString().trim().isNotEmpty()) {
            nextTextView.alpha = 1.0f
        } else {
            nextTextView.alpha = 0.5f
        }
    }

    override fun afterTextChanged(p0: Editable?) {
        /* ignored */
    }

    override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
        // The seek bar progress is used directly as the radius, with no scaling.
        accuracyRadius = p1
        setRadius()
    }

    override fun onStartTrackingTouch(p0: SeekBar?) {
        /* ignored */
    }

    override fun onStopTrackingTouch(p0: SeekBar?) {
        /* ignored */
    }

    private fun connectCameraIdle() {
        map?.setOnCameraIdleListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sends the final trimmed name and address when the view is torn down, whether or not the
        // place was saved.
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_PARAMETER,
            placeNameEditText.text.toString().trim(),
            Constants.Events.EVENT_PARAMETER,
            addressNameEditView.text.toString().trim(),
            Constants.Events.ADD_PLACE_SCREEN_PASSED
        )
    }

}
