/*
 * Asks the user for location access and then opens the map screen as the new root. Tapping agree
 * checks fine and coarse location; if both are already granted it navigates at once, otherwise it
 * asks the system, whose answer comes back to onRequestPermissionsResult. That callback sends
 * analytics events and navigates whether or not access was granted, so every path except back ends
 * on the map.
 */
package kz.evtedor.onlook.feature.profile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.core.app.ActivityCompat

import kotlinx.android.synthetic.main.fragment_location_permission.*

import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.feature.Screens
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

import ru.terrakok.cicerone.Router

class PermissionsFragment : BaseFragment() {

    override var layout: Int = R.layout.fragment_location_permission

    /**
     * Taken from the application-wide router when the fragment is constructed, before any view
     * exists.
     */
    val router: Router

    private var localContext: Context? = null

    init {
        router = App.instance.router
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            localContext = it
        }

        agreeTextView.setOnClickListener {
            checkLocationPermission()
        }

        backTextView.setOnClickListener {
            router.exit()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Sent on every permission result, before the grant check.
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.GEOLOCATION_POPUP_SHOWN)
        // Granted only if every entry is PERMISSION_GRANTED. An empty grantResults (an interrupted
        // request) leaves it false.
        var granted = grantResults.isNotEmpty()
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false
                break
            }
        }

        // Records the user's answer, true only when all requested permissions were granted.
        AnalyticsUtils.sendAmplitudeEventByObject(
            Constants.Events.EVENT_ANSWER,
            granted,
            Constants.Events.GEOLOCATION_POPUP_PRESSED
        )

        navigateTo()
    }

    //location permission
    private fun checkLocationPermission() {
        // Both permissions must already be granted to skip the prompt; a fragment without a
        // context throws NullPointerException here.
        if (ActivityCompat.checkSelfPermission(
                context ?: throw NullPointerException(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context ?: throw NullPointerException(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            navigateTo()
        } else {
            // The fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult with request code 1.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ),
                REQUEST_LOCATION_PERMISSIONS
            )
        }
    }

    fun navigateTo() {
        // newRootScreen clears the router's chain, so back does not return to this screen.
        router.newRootScreen(Screens.Map)
    }

    companion object {
        const val REQUEST_LOCATION_PERMISSIONS = 1
    }

}
