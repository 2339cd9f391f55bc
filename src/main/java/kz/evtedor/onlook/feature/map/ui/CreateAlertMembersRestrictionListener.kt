/*
 * Confirming the add-user-for-SOS dialog closes it and reuses the invite flow: MapFragment checks
 * the inviteParty permission, and only then the view model opens add-member for the selected
 * party.
 */
package kz.evtedor.onlook.feature.map.ui

import kz.evtedor.onlook.feature.add_user_for_sos_dialog.AddUserForSosDialogFragment

class CreateAlertMembersRestrictionListener(
    private val dialog: AddUserForSosDialogFragment,
    private val fragment: MapFragment
) : AddUserForSosDialogFragment.DialogListener {
    override fun onPositiveClicked() {
        dialog.dismiss()
        fragment.apply {
            checkPartyPermission("inviteParty") {
                viewModel.navigateAddMemberFragment(selectedParty)
            }
        }
    }
}
