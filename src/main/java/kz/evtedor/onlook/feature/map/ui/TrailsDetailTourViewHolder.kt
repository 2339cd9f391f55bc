/*
 * Binds a tour row of a trail timeline. The item is cast to Trails, its span fills the interval
 * and duration texts, and Glide loads item.map into the tour image. Tapping that image passes the
 * bound Trails to the imageClickedListener supplied by the caller.
 */
package kz.evtedor.onlook.feature.map.ui

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import androidx.annotation.LayoutRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.utils.DateTimeUtils

class TrailsDetailTourViewHolder(@LayoutRes layoutId: Int, val parent: ViewGroup,
    private val imageClickedListener: (Trails) -> Unit) :
    BaseViewHolder<BaseTrailItem>(layoutId, parent, { }) {

    private val intervalTextView = itemView.findViewById<TextView>(R.id.intervalTextView)
    private val durationTextView = itemView.findViewById<TextView>(R.id.durationTextView)
    private val tourImageView = itemView.findViewById<ImageView>(R.id.tourImageView)
    private val upperLine = itemView.findViewById<View>(R.id.upperLine)
    private val downerLine = itemView.findViewById<View>(R.id.downerLine)

    override fun onBind(item: BaseTrailItem) {
        item as Trails
        // Below, DiskCacheStrategy.RESOURCE makes Glide cache the decoded and transformed image on
        // disk rather than the original fetched data.
        super.onBind(item)

        // intervalTextView
        intervalTextView.text = DateTimeUtils.getInterval(item.from, item.to - item.from, itemView.context)
        // durationTextView
        durationTextView.text = DateTimeUtils.getDuration(item.to - item.from, itemView.context)
        // tourImageView
        Glide.with(itemView.context).load(item.map)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(tourImageView)
        // setOnClickListener replaces the previous listener on each bind, so a recycled row
        // reports its current item rather than the one it showed before.
        tourImageView.setOnClickListener {
            imageClickedListener(item)
        }
        // upperLine, downerLine
        if (item.isFirstElement) upperLine.visibility = View.INVISIBLE
        else upperLine.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the connector's space, so first and last rows keep the
        // same layout as middle ones.
        if (item.isLastElement) downerLine.visibility = View.INVISIBLE
        else downerLine.visibility = View.VISIBLE
    }
}
