/*
 * Lets the user pick a place icon from a grid and returns to the place settings screen with the
 * edited place. The place comes in through the arguments under "PLACE_ITEM", and the adapter
 * receives its current icon. A tap on a grid cell gives a resource id, which is turned into an
 * icon name and written into the same item. The item is then rebundled under the same key and
 * handed to the view model for navigation.
 */
package kz.evtedor.onlook.feature.my_places.settings

import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.core.os.bundleOf
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseFragment
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.feature.my_places.adapters.PlaceIconChoosingAdapter
import kz.evtedor.onlook.utils.AnalyticsUtils
import kz.evtedor.onlook.utils.Constants
import kz.evtedor.onlook.utils.getIconNameFromSource
import org.koin.androidx.viewmodel.ext.android.viewModel

class PlaceIconChoosingFragment : BaseFragment() {

    override var layout: Int = R.layout.fragment_places_icon

    private val viewModel: PlaceIconChoosingViewModel by viewModel()

    private lateinit var adapter: PlaceIconChoosingAdapter
    private lateinit var item: PlaceItem

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendAmplitudeEvent(Constants.Events.PLACE_ICON_CHANGED)

        requireView().findViewById<TextView>(R.id.backTextView)
            .setOnClickListener { viewModel.navigateToBack() }

        // A PlaceItem must be present under "PLACE_ITEM", because casting a missing argument to
        // the non-null type throws.
        item = arguments?.getSerializable("PLACE_ITEM") as PlaceItem

        adapter = PlaceIconChoosingAdapter(context, item.icon) {
            navigateToPlaceSettings(it)
        }
        requireView().findViewById<GridView>(R.id.gridView).adapter = adapter
    }

    /**
     * The source value is the tapped icon's resource id. The item must already be set in
     * onViewCreated before this runs.
     */
    private fun navigateToPlaceSettings(source: Int) {
        val iconNameFromSource = getIconNameFromSource(source)
        item.icon = iconNameFromSource
        val bundle = bundleOf("PLACE_ITEM" to item)
        viewModel.navigateToPlaceSettings(bundle)
    }
}
