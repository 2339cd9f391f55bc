/*
 * Click handler that opens the add-member screen for the selected party, gated by the inviteParty
 * permission check.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.View

internal class InvitePartyClickListener(private val fragment: MapFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.apply {
            // Does nothing when no party is selected.
            if (selectedParty != null) {
                checkPartyPermission("inviteParty") {
                    viewModel.navigateAddMemberFragment(selectedParty)
                }
            }
        }
    }
}
