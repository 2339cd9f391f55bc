/*
 * Lets the user name a new party and choose its color, then asks the view model to create it and
 * reacts to the states it emits. On view creation the form is filled from a CreateParty passed in
 * the arguments under "CREATE_PARTY". Without one, the view model picks a first color, which comes
 * back through uiState as a Color state. The current color lives in a field, so Done and the color
 * screen both use the latest choice, while the name is read from the edit text each time.
 */
package kz.evtedor.onlook.feature.party.create_party

import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_party_create.*

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants

import org.koin.androidx.viewmodel.ext.android.viewModel

class CreatePartyFragment : BaseFragment() {

    private val viewModel: CreatePartyViewModel by viewModel()

    /**
     * Current color as a string for Color.parseColor; setInfo replaces it, Done sends it, and the
     * color screen receives it.
     */
    private var color: String = "#E65D72"

    override var layout: Int = R.layout.fragment_party_create

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.ADD_CIRCLE_SCREEN_SHOWN)
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // synthetic views used by the handlers exist when a state arrives; Error also closes the
        // progress dialog opened by Loading.
        viewModel.uiState.observe(viewLifecycleOwner, Observer { uiState ->
            when (uiState) {
                is CreatePartyViewModel.CreatePartyState.Loading -> {
                    showProgressDialog()
                }
                is CreatePartyViewModel.CreatePartyState.HideLoading -> {
                    dismissProgressDialog()
                }
                is CreatePartyViewModel.CreatePartyState.Color -> {
                    // The title is written as an empty string here, so a color coming from
                    // definePartyColor also clears any name already typed.
                    setInfo("", uiState.color)
                }
                is CreatePartyViewModel.CreatePartyState.Error -> {
                    dismissProgressDialog()
                    showSnackBar(uiState.e)
                }
            }
        })


        doneTextView.setOnClickListener {
            // The create request is sent only from the callback given to checkPartyPermission
            // under "createParty"; the fragment arguments go along so the view model can read its
            // flag from them.
            checkPartyPermission("createParty") {
                viewModel.sendPartyName(partyNameEditText.text.toString(), color, arguments)
            }
        }

        cancelTextView.setOnClickListener {
            viewModel.navigateToBack()
        }

        partyColorLayoutView.setOnClickListener {
            navigateToColorFragment()
        }

        // With a CreateParty in the arguments its title and color fill the form; otherwise the
        // resource color list goes to the view model, which posts the first color not yet chosen.
        val party: CreateParty? = arguments?.getSerializable("CREATE_PARTY") as CreateParty?
        if (party == null) {
            val colors = resources.getStringArray(R.array.party_color_list)
            viewModel.definePartyColor(colors)
        } else setInfo(party.title, party.color)
    }

    private fun setInfo(title: String, color: String) {
        // Color.parseColor throws on a string it cannot parse, so every color passed here must be
        // in a form it accepts, such as "#RRGGBB".
        this.color = color
        partyNameEditText.setText(title)
        customCircleView.fillColor = Color.parseColor(color)
    }

    private fun navigateToColorFragment() {
        // The trimmed name travels with the color, so the typed name goes into the color screen's
        // arguments.
        val name = partyNameEditText.text.toString().trim()
        val party = CreateParty(name, color)

        viewModel.navigateToColorFragment(party)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Sent on every destruction of the view, with the trimmed name as part of the event.
        AnalyticsUtils.sendAmplitudeEventByObject(Constants.Events.EVENT_FEATURES,
                partyNameEditText.text.toString().trim(),
                Constants.Events.ADD_CIRCLE_SCREEN_PASSED)
    }
}
