/*
 * Shows a place's settings: its icon, its members with in and out switches, and a ready action. A
 * sealed UI state from the view model drives the screen. Loading shows progress, and every other
 * handled state dismisses it before showing members, an empty notice or a message. Icon changes
 * arrive on their own LiveData as drawable resource ids. All observers and click listeners are set
 * up before the arguments are passed to the view model.
 */
package kz.evtedor.onlook.feature.my_places.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.feature.my_places.adapters.PlaceMembersAdapter
import kz.evtedor.onlook.utils.ErrorMessageHandler
import org.koin.androidx.viewmodel.ext.android.viewModel

class PlaceSettingsFragment : BaseFragment() {

    override var layout: Int = R.layout.fragment_my_places_settings

    private val viewModel: PlaceSettingsViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with the view lifecycle stops delivery once the view is destroyed, so
        // requireView() is only called while the view exists.
        viewModel.getUiState().observe(viewLifecycleOwner) {
            when (it) {
                is PlaceSettingsViewModel.SettingPlaceState.Members -> {
                    dismissProgressDialog()
                    // An empty member list shows the notice and leaves the list's adapter
                    // untouched.
                    if (it.members.size == 0) {
                        requireView().findViewById<TextView>(R.id.noMembersInPartyTextView).visibility = View.VISIBLE
                    } else {
                        setMembersAdapter(it.members)
                    }
                }
                is PlaceSettingsViewModel.SettingPlaceState.Loading -> {
                    showProgressDialog()
                }
                is PlaceSettingsViewModel.SettingPlaceState.SnackBar -> {
                    dismissProgressDialog()
                    showSnackBar(it.msg)
                }
                is PlaceSettingsViewModel.SettingPlaceState.HideLoading -> {
                    dismissProgressDialog()
                }
                is PlaceSettingsViewModel.SettingPlaceState.Error -> {
                    dismissProgressDialog()
                    // The error is mapped to a string resource id, which getString then turns into
                    // text.
                    showSnackBar(getString(ErrorMessageHandler.getErrorMessage(it.e)))
                }
                else -> {}
            }
        }

        viewModel.getIcon().observe(viewLifecycleOwner) {
            requireView().findViewById<ImageView>(R.id.iconImageView).setImageResource(it)
        }

        requireView().findViewById<TextView>(R.id.readyTextView)
            .setOnClickListener { viewModel.controlPlace() }

        // Tapping the icon area only notifies the view model, which decides what happens next.
        requireView().findViewById<RelativeLayout>(R.id.iconContentView)
            .setOnClickListener { viewModel.iconContentViewClicked() }

        // This comes last so the observers above already exist when the view model starts emitting
        // states for these arguments.
        viewModel.onViewCreated(arguments)
    }


    /**
     * A new adapter is built each time a non-empty Members state arrives. The switch callbacks
     * forward the affected member to the view model.
     */
    private fun setMembersAdapter(members: List<Member>) {
        val membersAdapter = PlaceMembersAdapter(true,
            { viewModel.inSwitchChecked(it) },
            { viewModel.outSwitchChecked(it) }
        )
        membersAdapter.setItems(members)

        requireView().findViewById<RecyclerView>(R.id.membersRv).adapter = membersAdapter
        requireView().findViewById<RecyclerView>(R.id.membersRv).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.membersRv).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
    }

}
