/*
 * Lets the user type a party code and either cancel or join. It renders the view model's uiState:
 * a progress dialog for Loading, button state for Validity, and a snackbar for Error.
 * NavigateToMain is handed back to the view model.
 */
package kz.evtedor.onlook.feature.party.join_party

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.fragment_join_party.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

class JoinPartyFragment : BaseFragment() {

    override var layout: Int = R.layout.fragment_join_party
    internal val viewModel: JoinPartyViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.JOIN_CIRCLE_CODE_SCREEN_SHOWN)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so the
        // synthetic view references are not touched afterwards.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is JoinPartyViewModel.JoinPartyState.Loading -> {
                    showProgressDialog()
                }
                is JoinPartyViewModel.JoinPartyState.Validity -> {
                    setValidity(it.isValid)
                }
                is JoinPartyViewModel.JoinPartyState.NavigateToMain -> viewModel.navigateToMain(it.code)
                is JoinPartyViewModel.JoinPartyState.Error -> {
                    dismissProgressDialog()
                    it.message.showSnackBar()
                }
            }
        })
        // The analytics event is sent with method "cancel" before navigating back; the view model
        // logs the matching "join" event.
        cancelTextView.setOnClickListener {
            AnalyticsUtils.sendAmplitudeEventByObject(
                Constants.Events.EVENT_METHOD,
                "cancel",
                Constants.Events.JOIN_CIRCLE_CODE_SCREEN_PASSED
            )
            viewModel.navigateToBack()
        }
        joinPartyTextView.setOnClickListener {
            checkPartyPermission("joinPartyAbstract") {
                // The code is trimmed, so "  AB12 " is sent as "AB12", and the request runs only
                // inside the checkPartyPermission callback.
                viewModel.joinParty(codeEditTextView.text.toString().trim())
            }
        }
    }

    /**
     * Keeps enabled state and background together: green when the button can be tapped, gray when
     * not.
     */
    private fun setValidity(valid: Boolean) {
        joinToPartyTextView.isEnabled = valid
        joinToPartyTextView.background =
            if (valid) resources.getDrawable(R.drawable.bg_rounded_green_14, context?.theme) else resources.getDrawable(
                R.drawable.bg_gray_button_textview_rounded,
                context?.theme
            )
    }
}
