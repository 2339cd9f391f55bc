/*
 * Confirming the add-user dialog closes it, then, only once MapFragment's inviteParty permission
 * check passes, opens adding a member to the selected party.
 */
package kz.evtedor.onlook.feature.map.ui

import kz.evtedor.onlook.feature.add_user_dialog.AddUserDialogFragment

class AddMemberDialogListener(
    private val dialog: AddUserDialogFragment,
    private val fragment: MapFragment
) : AddUserDialogFragment.DialogListener {
    override fun onPositiveClicked() {
        dialog.dismiss()
        fragment.apply {
            checkPartyPermission("inviteParty") {
                viewModel.navigateAddMemberFragment(selectedParty)
            }
        }
    }
}
