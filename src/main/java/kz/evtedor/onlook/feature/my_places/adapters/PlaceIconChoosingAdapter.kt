/*
 * Supplies the choosable place icons from the places_icons typed array to a list-style widget by
 * implementing ListAdapter directly. Each getView call inflates a new item view and binds it
 * through a PlaceIconChoosingViewHolder, which receives the click listener and the matched
 * selected icon. Count, emptiness and items all read the same TypedArray, and observer
 * registration is ignored.
 */
package kz.evtedor.onlook.feature.my_places.adapters

import android.content.Context
import android.content.res.TypedArray
import android.database.DataSetObserver
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter

import kz.evtedor.onlook.R
import kz.evtedor.onlook.feature.my_places.viewholders.PlaceIconChoosingViewHolder
import kz.evtedor.onlook.utils.getMatchPlaceIcon

class PlaceIconChoosingAdapter(
        context: Context?,
        selectedIcon: String,
        private val listener: (Int) -> Unit
) : ListAdapter {

    private var placesIconViewHolder: PlaceIconChoosingViewHolder? = null

    var inflater: LayoutInflater =
            context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater


    private val selectedIcon = getMatchPlaceIcon(selectedIcon)
    /**
     * Requires a non-null context, because the !! throws otherwise.
     */
    private val items: TypedArray = context!!.resources.obtainTypedArray(R.array.places_icons)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is not reused, so every call inflates a fresh view with no parent.
        val view: View = inflater.inflate(R.layout.item_places_icon, null)

        placesIconViewHolder = PlaceIconChoosingViewHolder(view, listener, selectedIcon)
        // Falls back to ic_places_star when the entry at this position has no resource id.
        placesIconViewHolder
                ?.onBind(items.getResourceId(position, R.drawable.ic_places_star))

        return view
    }

    override fun isEmpty(): Boolean = items.length() == 0

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        // do nothing
    }

    override fun getItem(position: Int): Drawable? = items.getDrawable(position)

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        // do nothing
    }

    /**
     * Every item reports id 0, which fits hasStableIds returning false.
     */
    override fun getItemId(position: Int): Long = 0L

    override fun getViewTypeCount(): Int = 1

    override fun getItemViewType(position: Int): Int = 0

    override fun getCount(): Int = items.length()

    override fun isEnabled(position: Int): Boolean = true

    override fun areAllItemsEnabled(): Boolean = true

    override fun hasStableIds(): Boolean = false
}
