/*
 * Binds the "create place" entry of the places menu: it casts the item to PlaceCreateMenuItem,
 * shows that item's icon and text, and hands the item to createOnClickListener when the row is
 * tapped.
 */
package kz.evtedor.onlook.feature.my_places.viewholders

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BasePlaceMenuItem
import kz.evtedor.onlook.common.models.PlaceCreateMenuItem

class PlacesMenuCreateViewHolder(
    @LayoutRes layoutId: Int,
    val parent: ViewGroup,
    private val createOnClickListener: (PlaceCreateMenuItem) -> Unit
) : BaseViewHolder<BasePlaceMenuItem>(layoutId, parent, {}) {
    private val icon: ImageView = itemView.findViewById(R.id.icon)
    private val namePlaceTextView: TextView = itemView.findViewById(R.id.namePlaceTextView)

    override fun onBind(item: BasePlaceMenuItem) {
        // Any other BasePlaceMenuItem subtype throws ClassCastException here, so only create
        // entries may be routed to this holder. After this line the item is smart-cast.
        item as PlaceCreateMenuItem
        super.onBind(item)

        icon.setImageResource(item.iconOnScreen)
        namePlaceTextView.setText(item.text)
        // Each bind replaces the listener, so a reused row reports the item it now shows.
        itemView.setOnClickListener {
            createOnClickListener.invoke(item)
        }
    }
}
