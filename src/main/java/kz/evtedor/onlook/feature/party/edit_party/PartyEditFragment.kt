/*
 * Shows one party's settings and lets an admin rename it, recolour it or delete it, while other
 * members see it read-only and can leave it. The fragment reads the Party from its arguments and
 * hands it to PartyEditViewModel. It then draws whatever states that ViewModel posts to uiState.
 * Clicks are forwarded back to the ViewModel, which handles saving, navigation, deleting and
 * leaving. Analytics events are sent when the view is created and when it is destroyed.
 */
package kz.evtedor.onlook.feature.party.edit_party

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer

import org.koin.androidx.viewmodel.ext.android.viewModel

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.ui.CustomCircleView
import kz.evtedor.onlook.feature.party.edit_party.PartyEditViewModel.EditPartyState
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.ErrorMessageHandler

class PartyEditFragment : BaseFragment() {

    override var layout: Int = R.layout.fragment_party_edit

    private val viewModel: PartyEditViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.EDIT_CIRCLE_SCREEN_SHOWN)
        // The observer is bound to the view lifecycle, so it stops with the view and resubscribes
        // when a new view is created; uiState hands each state over once, so a new view gets no
        // earlier Delete or Leave again.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            // Data fills the form. Loading, Toast and Error open or close the shared progress
            // dialog. Delete and Leave only ask for confirmation, and the ViewModel acts after the
            // user agrees.
            when(it) {
                is EditPartyState.Data -> {
                    showPartyInformation(it.party, it.adminName)
                }
                is EditPartyState.Toast -> {
                    // A Toast state ends the loading dialog opened for the Loading state and shows
                    // its message.
                    dismissProgressDialog()
                    showToast(it.msg)
                }
                is EditPartyState.Error -> {
                    dismissProgressDialog()
                    showSnackBar(getString(ErrorMessageHandler.getErrorMessage(it.e)))
                }
                is EditPartyState.Loading -> {
                    showProgressDialog()
                }
                is EditPartyState.Delete -> {
                    showDeleteConfirmDialog()
                }
                is EditPartyState.Leave -> {
                    showLeaveConfirmDialog()
                }
                else -> {}
            }
        })
        // The caller must put a Party under this key. If the argument is missing, the cast of null
        // to the non-null Party type throws.
        val party: Party = arguments?.getSerializable("party_settings_item") as Party
        // This call comes after the observer is registered, so any state it posts reaches the
        // observer.
        viewModel.setPartyData(party)
        // The delete or leave button is shown only when the permission check for "deleteParty"
        // passes.
        requireView().findViewById<TextView>(R.id.deleteTextView).visibility =
            if(checkPartyPermission("deleteParty")) View.VISIBLE else View.GONE
    }

    private fun showPartyInformation(party: Party, adminName: String?) {
        // A Data state can follow a Loading state, so any open progress dialog is closed first.
        dismissProgressDialog()
        requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).setText(party.title)
        // The cursor is placed after the last character. This must follow setText, because a
        // selection past the current text length throws.
        requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).setSelection(party.title.length)
        requireView().findViewById<TextView>(R.id.membersCountTextView).text = party.members.size.toString()
        // Color.parseColor throws on a colour string it cannot parse, such as an empty one.
        requireView().findViewById<CustomCircleView>(R.id.customCircleView).fillColor = Color.parseColor(party.color)
        // Admins get an editable name, the Ready button and the colour picker, and the button
        // reads as delete. Everyone else sees the owner's name and an access-denied note, and the
        // button reads as leave.
        if(party.isAdmin()) {
            requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).isEnabled = true
            requireView().findViewById<FrameLayout>(R.id.ownerLayoutView).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.readyTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.accessDeniedTextView).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.deleteTextView).setText(R.string.edit_party_delete_party)
            requireView().findViewById<FrameLayout>(R.id.selectPartyColorLayoutView).setOnClickListener {
                // The edited title is written into the Party before it is passed on, so the colour
                // screen receives the unsaved name.
                party.title = requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).text?.trim().toString()
                viewModel.navigateToSelectPartyColor(party)
            }
        } else {
            requireView().findViewById<TextView>(R.id.ownesNameTextView).text = adminName
            requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).isEnabled = false
            requireView().findViewById<FrameLayout>(R.id.ownerLayoutView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.readyTextView).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.accessDeniedTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.deleteTextView).setText(R.string.edit_party_leave_party)
            // The listener is cleared so a non-admin cannot open colour selection. This also
            // removes a listener left over from an earlier admin Data state.
            requireView().findViewById<FrameLayout>(R.id.selectPartyColorLayoutView).setOnClickListener(null)
        }
        requireView().findViewById<TextView>(R.id.cancelTextView).setOnClickListener {
            viewModel.navigateToBack()
        }
        requireView().findViewById<TextView>(R.id.readyTextView).setOnClickListener {
            // Ready is visible only to admins. The name is trimmed before saving, so "  Team " is
            // saved as "Team".
            viewModel.saveChanges(requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).text.toString().trim())
        }
        requireView().findViewById<TextView>(R.id.deleteTextView).setOnClickListener {
            // The ViewModel's reply arrives as a Delete or Leave state, which the observer turns
            // into one of the confirmation dialogs below.
            viewModel.deleteClicked()
        }
        requireView().findViewById<FrameLayout>(R.id.membersLayoutView).setOnClickListener {
            viewModel.navigateToMembersListFragment(party)
        }
        requireView().findViewById<FrameLayout>(R.id.myPlacesLayoutView).setOnClickListener {
            // The lambda is passed to checkPartyPermission together with "getListGrantedPlace".
            checkPartyPermission("getListGrantedPlace") { viewModel.navigateToMyPlacesMenuFragment(party) }
        }
    }

    private fun showDeleteConfirmDialog() {
        // The dialog cannot be cancelled, so it closes only through a button. "No" has no listener
        // and just dismisses it, while "Yes" calls deleteParty.
        val builder = AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
        builder.setMessage(R.string.edit_party_delete_notification)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> viewModel.deleteParty() }
            .setNegativeButton(R.string.no, null)
            .create()
            .show()
    }

    private fun showLeaveConfirmDialog() {
        // This mirrors the delete dialog, except that "Yes" calls leaveParty.
        val builder = AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
        builder.setMessage(R.string.edit_party_leave_notification)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { _, _ -> viewModel.leaveParty() }
            .setNegativeButton(R.string.no, null)
            .create()
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sends the trimmed name and the fill colour (as its integer string) with the
        // screen-passed event.
        AnalyticsUtils.sendAmplitudeEventByObject(Constants.Events.EVENT_PARAMETER, requireView().findViewById<AppCompatEditText>(R.id.partyNameEditView).text.toString().trim(), Constants.Events.EVENT_PARAMETER, requireView().findViewById<CustomCircleView>(R.id.customCircleView).fillColor.toString(), Constants.Events.EDIT_CIRCLE_SCREEN_PASSED)
    }
}
