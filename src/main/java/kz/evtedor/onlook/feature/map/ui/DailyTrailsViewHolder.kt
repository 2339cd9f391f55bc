/*
 * Binds one row of a daily trail list, where the item is either a Trails entry or a visited place
 * (PlaceForTrailsItem). onBind first picks the icon, address, time and lower-line height from the
 * item's type. It then writes those values into the views. Finally it hides the line above the
 * first row and the line below the last, so the chain of rows has no open ends.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BasePointItem
import kz.evtedor.onlook.common.models.PlaceForTrailsItem
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.utils.DateTimeUtils
import kz.evtedor.onlook.utils.getMatchPlaceIcon

class DailyTrailsViewHolder(
    @LayoutRes layoutId: Int,
    val parent: ViewGroup
) : BaseViewHolder<BasePointItem>(layoutId, parent, {}) {

    private val addressTextView = itemView.findViewById<TextView>(R.id.addressTextView)
    private val timeTextView = itemView.findViewById<TextView>(R.id.timeTextView)
    private val placeNameTextView = itemView.findViewById<TextView>(R.id.placeNameTextView)
    private val iconImageView = itemView.findViewById<ImageView>(R.id.iconImageView)
    private val upperLine = itemView.findViewById<View>(R.id.upperLine)
    private val downerLine = itemView.findViewById<View>(R.id.downerLine)

    // These are per-bind values, overwritten on every onBind before they are applied to the views.
    private var iconSource: Int = 0
    private var address: String = ""
    private var timestamp: Long = 0L
    private var height: Int = 0

    override fun onBind(item: BasePointItem) {
        super.onBind(item)

        when (item) {
            is Trails -> {
                iconSource = R.drawable.ic_trail
                // Time and address come from the first point, so points must not be empty.
                timestamp = item.points.first().timestamp
                address = "${item.points.first().address}, ${item.points.first().city}"
                placeNameTextView.visibility = View.GONE
                height = itemView.context.resources.getDimension(R.dimen.dp_15).toInt()

            }
            else -> {
                // Every item that is not a Trails is expected to be a PlaceForTrailsItem, and
                // anything else fails this cast.
                item as PlaceForTrailsItem
                iconSource = getMatchPlaceIcon(item.icon)
                timestamp = item.timestamp
                address = "${item.address}, ${item.city}"
                placeNameTextView.visibility = View.VISIBLE
                placeNameTextView.text = item.title
                height = itemView.context.resources.getDimension(R.dimen.dp_36).toInt()
            }
        }

        addressTextView.text = address
        iconImageView.setImageResource(iconSource)
        // The stored timestamp is multiplied by 1000 before formatting, so 1,700,000,000 is passed
        // on as 1,700,000,000,000.
        timeTextView.text = DateTimeUtils.fromTimestampToHours(timestamp.times(1000))
        downerLine.layoutParams.height = height

        // INVISIBLE rather than GONE, so a hidden line still takes up its space in the layout.
        if (item.isFirstElement) upperLine.visibility = View.INVISIBLE
        else upperLine.visibility = View.VISIBLE

        if (item.isLastElement) downerLine.visibility = View.INVISIBLE
        else downerLine.visibility = View.VISIBLE
    }
}
