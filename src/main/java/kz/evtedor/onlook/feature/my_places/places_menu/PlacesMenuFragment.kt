/*
 * Shows the places menu: the party's saved places, then fixed entries for creating a home, work,
 * school or other place. In onViewCreated it observes the view model's state, builds the adapter
 * with one callback for each kind of entry, and asks the view model to load places from the
 * fragment arguments. Loading and HideLoading show and dismiss the progress dialog. Each Places
 * state rebuilds the whole list, and until the first one arrives only the create entries are
 * shown.
 */
package kz.evtedor.onlook.feature.my_places.places_menu

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.fragment_my_places_menu.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.BasePlaceMenuItem
import kz.evtedor.onlook.common.models.PlaceCreateMenuItem
import kz.evtedor.onlook.feature.my_places.adapters.PlacesMenuAdapter

class PlacesMenuFragment : BaseFragment() {

    override var layout: Int = R.layout.fragment_my_places_menu
    private lateinit var adapter: PlacesMenuAdapter
    private val viewModel: PlaceMenuViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.uiState.observe(viewLifecycleOwner, Observer {
            // The list is rebuilt from scratch: fetched places first, then a fresh set of create
            // entries. Because of this, repeated results never duplicate rows.
            if (it is PlaceMenuViewModel.MyPlacesMenuState.Places) {
                dismissProgressDialog()
                adapter.items.clear()
                adapter.items.addAll(it.places)
                adapter.items.addAll(addDefaultCreateItems())
                adapter.notifyDataSetChanged()
            } else if (it is PlaceMenuViewModel.MyPlacesMenuState.Loading) {
                showProgressDialog()
            } else if (it is PlaceMenuViewModel.MyPlacesMenuState.HideLoading) {
                dismissProgressDialog()
            }

        })

        // navigateToBack is inherited from the view model's base class, not declared in
        // PlaceMenuViewModel.
        backTextView.setOnClickListener { viewModel.navigateToBack() }

        // The adapter is set before the load starts, so it is initialized by the time a Places
        // state reaches the observer.
        setAdapter()
        viewModel.getPlaces(arguments)
    }

    private fun setAdapter() {
        // The first callback receives create entries and the second receives saved places,
        // matching the two navigate methods.
        adapter = PlacesMenuAdapter(
            { viewModel.navigateToCreatePlaceFragment(it) },
            { viewModel.navigateToPlaceDetailFragment(it) }
        )

        // Only the create entries are shown until places arrive from the view model.
        adapter.setItems(addDefaultCreateItems())

        myPlacesRecyclerView.layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        myPlacesRecyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        myPlacesRecyclerView.adapter = adapter
    }

    // Entries for creating the standard places, shown after the user's own places
    private fun addDefaultCreateItems(): ArrayList<BasePlaceMenuItem> {
        // Built anew on every call, so each rebuild adds new item instances instead of reusing
        // those already in the adapter.
        val items = ArrayList<BasePlaceMenuItem>()

        val home = PlaceCreateMenuItem(
            icon = "home",
            iconOnScreen = R.drawable.ic_create_places_home,
            text = R.string.my_places_add_home,
            place = R.string.my_places_home
        )
        items.add(home)

        val work = PlaceCreateMenuItem(
            icon = "work",
            iconOnScreen = R.drawable.ic_create_places_work,
            text = R.string.my_places_add_work,
            place = R.string.my_places_work
        )
        items.add(work)

        val school = PlaceCreateMenuItem(
            icon = "school",
            iconOnScreen = R.drawable.ic_create_places_school,
            text = R.string.my_places_add_school,
            place = R.string.my_places_school
        )
        items.add(school)

        // The generic entry sets place to 0 instead of a string resource, unlike the three preset
        // entries above.
        val place = PlaceCreateMenuItem(
            icon = "",
            iconOnScreen = R.drawable.ic_create_places_place,
            text = R.string.my_places_add_place,
            place = 0
        )
        items.add(place)

        return items
    }
}
