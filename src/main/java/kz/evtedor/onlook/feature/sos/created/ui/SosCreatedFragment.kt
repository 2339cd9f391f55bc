/*
 * Shows where an SOS alert was sent: the address text and a map with scroll and zoom gestures off,
 * centred on one marker. The fragment arguments go to SosCreatedViewModel, which posts a
 * SetSosData state back through LiveData, while the map arrives separately through getMapAsync.
 * Since either may come first, both the state observer and onMapReady call setAlertSentPlace,
 * which draws only once both are present. The OK button leaves navigation to the view model.
 */
package kz.evtedor.onlook.feature.sos.created.ui

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.SosCreatedData
import kz.evtedor.onlook.feature.map.CustomMapSupportFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class SosCreatedFragment : BaseFragment(), OnMapReadyCallback {

    private val viewModel: SosCreatedViewModel by viewModel()
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Null until onMapReady runs; setAlertSentPlace reads it to tell whether the map is ready.
     */
    private var map: GoogleMap? = null
    /**
     * Kept so that onMapReady can draw data that arrived before the map.
     */
    private var sosData: SosCreatedData? = null
    override var layout: Int = R.layout.fragment_sos_created

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMap()

        // Without arguments no state is posted, so the address and marker stay empty.
        arguments?.let { viewModel.onViewCreated(it) }

        viewModel.uiState.observe(viewLifecycleOwner, Observer { state ->
            when (state) {
                is SosCreatedViewModel.SosCreatedState.SetSosData -> {
                    sosData = state.sosData
                    requireView().findViewById<TextView>(R.id.addressTextView).text =
                        sosData!!.address

                    setAlertSentPlace()
                }
            }
        })

        requireView().findViewById<FrameLayout>(R.id.okButton).setOnClickListener {
            viewModel.goBack()
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        this.map = map?.apply {
            uiSettings?.isScrollGesturesEnabled = false
            uiSettings?.isZoomGesturesEnabled = false
        }
        // The SOS data may have come before the map.
        setAlertSentPlace()
    }

    private fun setMap() {
        // The cast throws if the sosMapView fragment is missing or of another type.
        mapFragment = childFragmentManager.findFragmentById(R.id.sosMapView) as CustomMapSupportFragment
        mapFragment.getMapAsync(this)
    }

    private fun setAlertSentPlace() {
        // Does nothing until both the map and the SOS data exist, so calling it from both paths
        // draws once both are in.
        map?.let { map ->
            sosData?.let { sosData ->
                val coordinate = LatLng(
                    sosData.createAlert.latitude.toDouble(),
                    sosData.createAlert.longitude.toDouble()
                )

                val markerOptions = MarkerOptions().apply {
                    position(coordinate)
                    icon(
                        BitmapDescriptorFactory.fromResource(
                            R.drawable.ic_sos_sent_marker
                        )
                    )
                }

                with(map) {
                    // Clearing first leaves a single marker when a later state redraws the map.
                    clear()
                    addMarker(markerOptions)

                    // Jumps without animation to the marker at zoom 17; with gestures off, this
                    // view stays fixed.
                    moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 17f))
                }
            }
        }
    }
}
