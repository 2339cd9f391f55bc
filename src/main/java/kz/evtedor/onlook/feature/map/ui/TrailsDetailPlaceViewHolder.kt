/*
 * Binds a place entry of a trail timeline into a recycled row. The bound item is cast to
 * PlaceForTrailsItem, and its from/to span fills the interval and duration texts. Its address,
 * title and mapped icon fill the rest, and the two connector lines are hidden at the first and
 * last entries.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.PlaceForTrailsItem
import kz.evtedor.onlook.utils.DateTimeUtils
import kz.evtedor.onlook.utils.getMatchPlaceIcon

class TrailsDetailPlaceViewHolder(@LayoutRes layoutId: Int, val parent: ViewGroup) :
    BaseViewHolder<BaseTrailItem>(layoutId, parent, { }) {

    private val intervalTextView = itemView.findViewById<TextView>(R.id.intervalTextView)
    private val durationTextView = itemView.findViewById<TextView>(R.id.durationTextView)
    private val addressTextView = itemView.findViewById<TextView>(R.id.addressTextView)
    private val placeNameTextView = itemView.findViewById<TextView>(R.id.placeNameTextView)
    private val iconImageView = itemView.findViewById<ImageView>(R.id.iconImageView)
    private val upperLine = itemView.findViewById<View>(R.id.upperLine)
    private val downerLine = itemView.findViewById<View>(R.id.downerLine)

    override fun onBind(item: BaseTrailItem) {
        // Throws ClassCastException if the adapter hands this holder any other BaseTrailItem;
        // after the cast, item is smart-cast, so from, to, address, title and icon resolve.
        item as PlaceForTrailsItem
        super.onBind(item)

        // intervalTextView
        intervalTextView.text = DateTimeUtils.getInterval(item.from, item.to - item.from, itemView.context)
        // durationTextView
        durationTextView.text = DateTimeUtils.getDuration(item.to - item.from, itemView.context)
        // addressTextView
        addressTextView.text = item.address
        // placeNameTextView
        placeNameTextView.text = item.title
        // iconImageView
        val placeIconId: Int = getMatchPlaceIcon(item.icon)
        iconImageView.setImageResource(placeIconId)
        // upperLine, downerLine
        if (item.isFirstElement) upperLine.visibility = View.INVISIBLE
        else upperLine.visibility = View.VISIBLE
        // Both branches set visibility explicitly because a recycled row keeps the state of its
        // previous item. INVISIBLE keeps the line's layout space, so rows stay aligned, and a
        // single-entry trail hides both lines.
        if (item.isLastElement) downerLine.visibility = View.INVISIBLE
        else downerLine.visibility = View.VISIBLE
    }
}
