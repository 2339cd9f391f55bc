/*
 * Shows the screen where a user either enters a party code to join or chooses to create a party.
 * JoinCreatePartyFragment forwards input to JoinCreatePartyViewModel and renders the states it
 * posts on uiState. Each text change in the code field is passed to validateCode. The Validity
 * state that comes back enables or disables the join button and switches its background. Both
 * buttons run their action through checkPartyPermission under a string key. Loading and
 * HideLoading show and hide a progress dialog, and Error hides the dialog and shows a snackbar.
 */
package kz.evtedor.onlook.feature.join_create.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

import org.koin.androidx.viewmodel.ext.android.viewModel

class JoinCreatePartyFragment : BaseFragment() {

    private val viewModel: JoinCreatePartyViewModel by viewModel()

    override var layout = R.layout.fragment_join_or_create_party

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sent on every onViewCreated, so a view that is recreated logs the event again.
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.CIRCLE_CREATE_OR_ENTER_SCREEN_SHOWN)

        // Using viewLifecycleOwner ties the observer to the view, so recreating the view does not
        // stack duplicate observers.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            if (it is JoinCreatePartyViewModel.JoinCreatePartyState.Loading) {
                showProgressDialog()
            } else if (it is JoinCreatePartyViewModel.JoinCreatePartyState.HideLoading) {
                dismissProgressDialog()
            } else if (it is JoinCreatePartyViewModel.JoinCreatePartyState.Validity) {
                setValidity(it.isValid)

            } else if (it is JoinCreatePartyViewModel.JoinCreatePartyState.Error) {
                // The dialog is dismissed before the snackbar so an error that ends a request does
                // not leave the progress dialog on screen.
                dismissProgressDialog()
                showSnackBar(it.e)
            }
        })

        // Focuses the code field as soon as the screen opens, so the user can type the code at
        // once.
        requireView()
                .findViewById<com.poovam.pinedittextfield.SquarePinField>(R.id.codeSquareField)
                .requestFocus()

        requireView()
                .findViewById<com.poovam.pinedittextfield.SquarePinField>(R.id.codeSquareField)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    // This fires on every edit, deletions included, so validity always follows the
                    // current contents of the field.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        viewModel.validateCode(s.toString())
                    }

                })

        requireView()
                .findViewById<TextView>(R.id.joinToPartyTextView)
                .setOnClickListener {
                    // The code is read from the field again at click time and trimmed; it is not
                    // taken from the value last passed to validateCode.
                    checkPartyPermission("joinPartyAbstract") {
                        viewModel.joinToParty(
                                requireView()
                                        .findViewById<com.poovam.pinedittextfield.SquarePinField>(R.id.codeSquareField)
                                        .text
                                        .toString()
                                        .trim()
                        )
                    }
                }

        requireView()
                .findViewById<TextView>(R.id.createPartyTextView)
                .setOnClickListener {
                    checkPartyPermission("createParty") { viewModel.navigateToCreateParty() }
                }
    }

    /**
     * Toggles the join button's enabled flag and its background together, green when valid and
     * gray otherwise, so the button's look always matches whether it can be tapped.
     */
    private fun setValidity(isValid: Boolean) {
        requireView()
                .findViewById<TextView>(R.id.joinToPartyTextView).isEnabled = isValid

        requireView()
                .findViewById<TextView>(R.id.joinToPartyTextView)
                .background = if (isValid)
            resources.getDrawable(R.drawable.bg_rounded_green_14, context?.theme)
        else resources.getDrawable(R.drawable.bg_gray_button_textview_rounded, context?.theme)
    }

}
