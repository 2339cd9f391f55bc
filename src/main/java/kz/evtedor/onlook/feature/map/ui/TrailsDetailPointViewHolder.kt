/*
 * Binds a trail point row. The item is cast to Trails, the span of to minus from drives the
 * interval and duration texts, and the address shown is the first point's.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.ViewGroup
import android.widget.TextView
import android.view.View
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.utils.DateTimeUtils

class TrailsDetailPointViewHolder(@LayoutRes layoutId: Int, val parent: ViewGroup) :
    BaseViewHolder<BaseTrailItem>(layoutId, parent, { }) {

    private val intervalTextView = itemView.findViewById<TextView>(R.id.intervalTextView)
    private val durationTextView = itemView.findViewById<TextView>(R.id.durationTextView)
    private val addressTextView = itemView.findViewById<TextView>(R.id.addressTextView)
    private val upperLine = itemView.findViewById<View>(R.id.upperLine)
    private val downerLine = itemView.findViewById<View>(R.id.downerLine)

    override fun onBind(item: BaseTrailItem) {
        item as Trails
        // item.points must be non-empty below, since first() throws NoSuchElementException on an
        // empty list. The duration passed is to minus from, so from 1000 and to 4000 give 3000.
        super.onBind(item)

        // intervalTextView
        intervalTextView.text = DateTimeUtils.getInterval(item.from, item.to - item.from, itemView.context)
        // durationTextView
        durationTextView.text = DateTimeUtils.getDuration(item.to - item.from, itemView.context)
        // addressTextView
        addressTextView.text = item.points.first().address
        // upperLine, downerLine
        if (item.isFirstElement) upperLine.visibility = View.INVISIBLE
        else upperLine.visibility = View.VISIBLE
        // Each branch sets visibility so that a reused row does not keep a hidden line from an
        // earlier first or last item.
        if (item.isLastElement) downerLine.visibility = View.INVISIBLE
        else downerLine.visibility = View.VISIBLE
    }
}
