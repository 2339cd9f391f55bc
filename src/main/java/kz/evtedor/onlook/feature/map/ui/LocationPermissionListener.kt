/*
 * Confirming the location-permission dialog closes it and hands off to MapFragment's
 * requestLocationPermission.
 */
package kz.evtedor.onlook.feature.map.ui

import kz.evtedor.onlook.feature.location_permission_dialog.LocationPermissionDialogFragment

class LocationPermissionListener(
    private val dialog: LocationPermissionDialogFragment,
    private val fragment: MapFragment
) : LocationPermissionDialogFragment.DialogListener {
    override fun onPositiveClicked() {
        // The dialog is dismissed before the permission request starts.
        dialog.dismiss()
        fragment.apply { requestLocationPermission() }
    }
}
