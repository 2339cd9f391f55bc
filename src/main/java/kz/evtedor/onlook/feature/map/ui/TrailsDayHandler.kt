/*
 * Function object that, for a chosen Day, loads that day's trail information for the selected
 * party and tracked device after the getListDailyTrail permission check.
 */
package kz.evtedor.onlook.feature.map.ui

import kz.evtedor.onlook.common.models.Day

internal class TrailsDayHandler(private val fragment: MapFragment) : Function1<Day, Unit> {
    override fun invoke(day: Day) {
        fragment.apply {
            checkPartyPermission("getListDailyTrail") {
                // Nothing is requested when there is no tracking device.
                if (trackingDevice != null) {
                    viewModel.getDailyInformation(
                        selectedParty!!.id,
                        trackingDevice!!,
                        day.timestamp
                    )
                }
            }
        }
    }
}
