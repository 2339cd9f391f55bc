/*
 * Binds a saved place into the places menu, putting its title and address into text views and its
 * icon key, mapped through getMatchPlaceIcon, into the image. A tap hands the PlaceItem to
 * placeOnClickListener. The three views are looked up once, when the holder is made, and every
 * bind reuses them.
 */
package kz.evtedor.onlook.feature.my_places.viewholders

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BasePlaceMenuItem
import kz.evtedor.onlook.common.models.PlaceItem
import kz.evtedor.onlook.utils.getMatchPlaceIcon

class PlacesMenuPlaceViewHolder(
    @LayoutRes layoutId: Int,
    val parent: ViewGroup,
    private val placeOnClickListener: (PlaceItem) -> Unit
) : BaseViewHolder<BasePlaceMenuItem>(layoutId, parent, {}) {
    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val namePlaceTextView: TextView = itemView.findViewById(R.id.namePlaceTextView)
    private val addressTextView: TextView = itemView.findViewById(R.id.addressTextView)

    override fun onBind(item: BasePlaceMenuItem) {
        // This throws ClassCastException for any other BasePlaceMenuItem. After it, item is
        // smart-cast to PlaceItem.
        item as PlaceItem
        super.onBind(item)

        namePlaceTextView.text = item.title
        addressTextView.text = item.address
        // getMatchPlaceIcon turns item.icon into a drawable resource id, and setImageResource uses
        // that id.
        icon.setImageResource(getMatchPlaceIcon(item.icon))
        // Each bind sets this listener again and replaces the earlier one, so a recycled row
        // reports the place it currently shows.
        itemView.setOnClickListener {
            placeOnClickListener.invoke(item)
        }
    }
}
