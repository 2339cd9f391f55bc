/*
 * Shows a party invitation: the screen asks its view model for inviter details using the party
 * code from its arguments, renders them, and joins the party when the join button is tapped. Every
 * screen change comes from the view model's uiState, and the fragment only reacts to each state
 * and forwards clicks. The progress dialog opened on Loading is closed on Data or Error, while
 * NavigateTo hands over to a permission check before the move to the main screen.
 */
package kz.evtedor.onlook.feature.invite

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import kz.evtedor.onlook.App
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Inviter
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import org.koin.androidx.viewmodel.ext.android.viewModel

class InviteByTextFragment : BaseFragment() {

    override var layout = R.layout.fragment_invite_by_text

    private val viewModel: InviteByTextViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.AUTHORIZATION_POPUP_SHOWN)
        // Observing with viewLifecycleOwner ties delivery to the view, so states stop arriving
        // once the view is destroyed.
        viewModel.uiState.observe(viewLifecycleOwner, Observer { uiState ->
            when (uiState) {
                is InviteByTextViewModel.InviteByTextState.Loading -> {
                    showProgressDialog()
                }
                is InviteByTextViewModel.InviteByTextState.Data -> {
                    setInviterInformation(uiState.data)
                }
                is InviteByTextViewModel.InviteByTextState.Error -> {
                    dismissProgressDialog()
                    showSnackBar(uiState.e)
                }
                is InviteByTextViewModel.InviteByTextState.NavigateTo -> {
                    checkForPermissions()
                }
            }
        })

        this.view!!.findViewById<TextView>(R.id.cancelTextView).setOnClickListener {
            viewModel.navigateToBack()
        }

        this.view!!.findViewById<TextView>(R.id.joinPartyTextView).setOnClickListener {
            viewModel.joinToParty()
        }

        viewModel.getInvitePartyInformation(arguments?.getString("PARTY_CODE").toString())
    }

    private fun setInviterInformation(data: Inviter) {
        dismissProgressDialog()

        // The inviter name and party title are placed into the resource string first, and the
        // result is then parsed as HTML so that markup in the resource is rendered.
        view!!.findViewById<TextView>(R.id.invitationInfoTextView).text =
            Html.fromHtml(
                getString(
                    R.string.invite_info,
                    data.inviterName,
                    data.partyTitle
                )
            )
    }

    private fun checkForPermissions() {
        // The main-map analytics event and the request to go to main are sent only from this
        // block, which is handed to checkPartyPermission with the given key.
        checkPartyPermission("joinPartyAbstract") {
            AnalyticsUtils.sendAmplitudeEvent(Constants.Events.MAIN_MAP_SHOWN_AFTER_CIRCLE_CODE)
            viewModel.navigateToMain()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving this screen clears the app-wide invited flag.
        App.invitedUser = false
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CIRCLE_CODE_SCREEN_APP_CLOSED)
    }
}
