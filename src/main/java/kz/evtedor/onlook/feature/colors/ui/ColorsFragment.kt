/*
 * Lets the user pick a party colour from a grid of colour cells. The party is either one being
 * created or one taken from settings. The view model receives that party in onViewCreated and
 * replies through UI-state LiveData. A data state rebuilds the adapter, a loading state shows a
 * progress dialog and a toast state shows the colour-chosen notification. Taps in the grid reach
 * the view model through the adapter callback.
 */
package kz.evtedor.onlook.feature.colors.ui

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import kotlinx.android.synthetic.main.fragment_colors.view.*

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.CreateParty
import kz.evtedor.onlook.common.models.Party

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ColorsFragment : BaseFragment() {

    private lateinit var adapter: ColorsAdapter
    override var layout = R.layout.fragment_colors
    private val viewModel by lazy { getViewModel<ColorsViewModel>() }
    private var chosenColors = HashMap<String, String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.getUiState().observe(viewLifecycleOwner, Observer {
            when (it) {
                is ColorsViewModel.ColorState.Toast -> {
                    showToast(getString(R.string.color_chosen_notification))
                }
                is ColorsViewModel.ColorState.Data -> {
                    chosenColors = it.chosenColors
                    setAdapter(it.selectedColor)
                }
                is ColorsViewModel.ColorState.Loading -> {
                    showProgressDialog()
                }
                else -> {}
            }
        })

        requireView().backTextView.setOnClickListener {
            viewModel.navigateToBack()
        }

        // CREATE_PARTY takes priority. Without it the settings party must be present, or the !!
        // throws.
        val settingsParty = arguments?.getSerializable("party_settings_item") as Party?
        val createParty = arguments?.getSerializable("CREATE_PARTY") as CreateParty?
        if (createParty == null) viewModel.onViewCreated(settingsParty!!)
        else viewModel.onViewCreated(createParty)
    }

    /**
     * A new adapter is built for every data state because each adapter keeps the map and selection
     * it was created with.
     */
    private fun  setAdapter(selectedColor: String) {

        adapter = ColorsAdapter(context, chosenColors, selectedColor) {
            viewModel.colorSelected(it)
        }

        requireView().gridView.adapter = adapter
    }

}
