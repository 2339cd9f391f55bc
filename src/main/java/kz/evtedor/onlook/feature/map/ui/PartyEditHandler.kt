/*
 * Function object that takes a Party and passes it to the view model's edit handler only once
 * MapFragment's updateParty permission check allows it.
 */
package kz.evtedor.onlook.feature.map.ui

import kz.evtedor.onlook.common.models.Party

internal class PartyEditHandler(private val fragment: MapFragment) : Function1<Party, Unit> {
    override fun invoke(party: Party) {
        fragment.apply {
            checkPartyPermission("updateParty") {
                viewModel.onPartyEditClicked(party)
            }
        }
    }
}
