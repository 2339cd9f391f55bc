/*
 * Binds a Day entry of a trail list, showing its day text and calling itemListener with that Day
 * when the daily-map text is tapped.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.Day

class TrailsDayViewHolder(
    @LayoutRes layoutId: Int, val parent: ViewGroup,
    private val itemListener: (Day) -> Unit,
) : BaseViewHolder<BaseTrailItem>(layoutId, parent, {}) {

    private val dayTextView: TextView = itemView.findViewById(R.id.dayTextView)
    private val dailyMapTextView: TextView = itemView.findViewById(R.id.dailyMapTextView)

    override fun onBind(item: BaseTrailItem) {
        // The cast assumes the adapter sends only Day items here; any other BaseTrailItem type
        // throws ClassCastException before anything is bound.
        val day = item as Day
        super.onBind(item)
        dayTextView.text = day.day
        dailyMapTextView.setOnClickListener { itemListener.invoke(day) }
    }
}
