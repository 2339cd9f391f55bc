/*
 * Shows a menu that mixes a create entry and place entries in one list. getItemViewType picks
 * VIEW_CREATE for PlaceCreateMenuItem items and VIEW_PLACE for anything else. onCreateViewHolder
 * then maps that type to a holder and layout and wires the matching click callback.
 */
package kz.evtedor.onlook.feature.my_places.adapters

import android.view.ViewGroup

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BasePlaceMenuItem
import kz.evtedor.onlook.common.models.PlaceCreateMenuItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.feature.my_places.viewholders.PlacesMenuCreateViewHolder
import kz.evtedor.onlook.feature.my_places.viewholders.PlacesMenuPlaceViewHolder

class PlacesMenuAdapter(
        private val createOnClickListener: (PlaceCreateMenuItem) -> Unit,
        private val placeOnClickListener: (PlaceItem) -> Unit
) : BaseAdapter<BasePlaceMenuItem>() {

    /**
     * Type codes shared by getItemViewType and onCreateViewHolder, so changing one side without
     * the other sends items to the wrong holder.
     */
    companion object {
        const val VIEW_CREATE = 0
        const val VIEW_PLACE = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<BasePlaceMenuItem> {
        return if (viewType == VIEW_CREATE) {
            PlacesMenuCreateViewHolder(
                    R.layout.item_my_places_menu_create,
                    parent,
                    createOnClickListener
            )
        } else {
            PlacesMenuPlaceViewHolder(
                    R.layout.item_my_places_menu_place,
                    parent,
                    placeOnClickListener
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // For example, a list holding a create item followed by two places yields types 0, 1, 1.
        return if (items[position] is PlaceCreateMenuItem) VIEW_CREATE
        else VIEW_PLACE
    }

}
