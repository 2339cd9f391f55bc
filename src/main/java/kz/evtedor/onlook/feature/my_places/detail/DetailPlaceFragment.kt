/*
 * Shows one saved place and the members of its party, and passes the user's actions on to
 * DetailPlaceViewModel. onViewCreated first subscribes to uiState, then reads the PlaceItem from
 * the "PLACE_ITEM" argument, starts the notification load and fills in the fixed views. Each state
 * either opens or closes the progress dialog, or shows a snack bar, the member list or the
 * empty-party text. Cancel and change taps go straight to the view model, and a delete tap goes
 * there only after a confirmation dialog.
 */
package kz.evtedor.onlook.feature.my_places.detail

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.feature.my_places.adapters.PlaceMembersAdapter
import kz.evtedor.onlook.utils.ErrorMessageHandler
import kz.evtedor.onlook.utils.getMatchPlaceIcon
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Detail screen for one saved place, built from the PlaceItem passed in its arguments.
 */
class DetailPlaceFragment : BaseFragment() {

    /**
     * Layout resource handed to BaseFragment through the overridden property.
     */
    override var layout: Int = R.layout.fragment_details_my_places

    /**
     * Koin resolves this view model lazily on first access, scoped to the fragment.
     */
    private val viewModel by viewModel<DetailPlaceViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered before the load starts, so the first Loading state is not missed, and tied to
        // viewLifecycleOwner so updates stop when the view is destroyed.
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            when (it) {
                is DetailPlaceViewModel.DetailsPlaceState.Loading -> {
                    // Loading arrives once per request subscription, so it can come several times
                    // for one screen load: once for notifications, then once for members.
                    showProgressDialog()
                }

                is DetailPlaceViewModel.DetailsPlaceState.HideLoading -> {
                    dismissProgressDialog()
                }


                is DetailPlaceViewModel.DetailsPlaceState.SnackBar -> {
                    // The view model sends no HideLoading after these outcomes, so each of them
                    // closes the dialog itself.
                    dismissProgressDialog()
                    showSnackBar(it.msg)
                }
                is DetailPlaceViewModel.DetailsPlaceState.Error -> {
                    dismissProgressDialog()
                    // getErrorMessage returns a string resource id, which getString resolves here.
                    showSnackBar(getString(ErrorMessageHandler.getErrorMessage(it.e)))
                }
                is DetailPlaceViewModel.DetailsPlaceState.Members -> {
                    dismissProgressDialog()
                    // With no members, only the empty text is shown and the RecyclerView gets no
                    // adapter.
                    if (it.members.size == 0)
                        requireView().findViewById<TextView>(R.id.noMembersInPartyTextView).visibility =
                            View.VISIBLE
                    else
                        setMembersAdapter(it.members)
                }
                else -> {}
            }
        })

        // The fragment must be created with a PlaceItem under "PLACE_ITEM"; if it is missing, the
        // cast of null to the non-null type throws.
        val item = arguments?.getSerializable("PLACE_ITEM") as PlaceItem
        // Starts the loads (members after notifications) before the views are bound. The results arrive later through uiState.
        viewModel.getPlaceNotification(item)
        setViews(item)

    }

    /**
     * Fills the title, address, icon and delete label, with the title formatted into the label
     * string, and wires the three buttons. requireView is valid here because it is called from
     * onViewCreated.
     */
    private fun setViews(item: PlaceItem) {
        requireView().findViewById<TextView>(R.id.addressTextView).text = item.address
        requireView().findViewById<TextView>(R.id.placeNameTextView).text = item.title
        requireView().findViewById<ImageView>(R.id.iconImageView)
            .setImageResource(getMatchPlaceIcon(item.icon))
        requireView().findViewById<TextView>(R.id.deletePlaceTextView).text =
            getString(R.string.my_places_delete_place, item.title)


        requireView().findViewById<TextView>(R.id.cancelTextView).setOnClickListener {
            viewModel.navigateToBack()
        }

        requireView().findViewById<TextView>(R.id.changeTextView).setOnClickListener {
            viewModel.settingsContentViewClicked()
        }

        requireView().findViewById<TextView>(R.id.deletePlaceTextView).setOnClickListener {
            showConfirmDeletePlaceAlert(item)
        }
    }

    private fun setMembersAdapter(members: List<Member>) {
        val adapter =
            PlaceMembersAdapter(false, { _ -> }, { _ -> })
        adapter.setItems(members)
        requireView().findViewById<RecyclerView>(R.id.membersRv).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.membersRv).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.membersRv).addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
    }

    /**
     * Because the dialog cannot be cancelled, the user must pick a button; only the positive one
     * calls deletePlace, and the negative one just closes the dialog.
     */
    private fun showConfirmDeletePlaceAlert(item: PlaceItem) {
        val alertDialog =
            AlertDialog.Builder(context, R.style.AppThemeAlertDialog)
        alertDialog.apply {
            setMessage(R.string.my_places_delete_place_notification)
            setCancelable(false)
            setPositiveButton(R.string.yes) { _, _ ->
                viewModel.deletePlace(item)
            }
            setNegativeButton(R.string.cancel, null)
        }.create().show()
    }
}
