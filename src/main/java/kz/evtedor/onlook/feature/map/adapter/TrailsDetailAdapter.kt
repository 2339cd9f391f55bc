/*
 * Shows one mixed list of day headers, points, tours, places, members and a loading row, choosing
 * a holder for each item class. addItems replaces the contents, and updateItems appends a page
 * after dropping a trailing loading row. Both pass the result through a LinkedHashSet, which
 * removes repeats by equals and hashCode and keeps the order items were first seen.
 * findFisrtAndLastElements then rebuilds the list and marks the first and last point under each
 * day header.
 */
package kz.evtedor.onlook.feature.map.adapter

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.BasePointItem
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.Day
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.PlaceForTrailsItem
import kz.evtedor.onlook.common.models.ProgressItem
import kz.evtedor.onlook.common.models.Trails
import kz.evtedor.onlook.feature.map.ui.TrailsDayViewHolder
import kz.evtedor.onlook.feature.map.ui.TrailsDetailPlaceViewHolder
import kz.evtedor.onlook.feature.map.ui.TrailsDetailPointViewHolder
import kz.evtedor.onlook.feature.map.ui.TrailsDetailTourViewHolder
import kz.evtedor.onlook.feature.map.ui.TrailsMemberViewHolder
import kz.evtedor.onlook.feature.map.ui.TrailsProgressHolder

class TrailsDetailAdapter(private val selectedColor: String,
                          private val showDailyTourListener: (Day) -> Unit,
                          private val callMemberIntentListener: (Device) -> Unit,
                          private val imageClickedListener: (Trails) -> Unit) : BaseAdapter<BaseTrailItem>() {

    /**
     * Each member holder reads this value when it binds.
     */
    private var isDetailsAllowed = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<BaseTrailItem> {

        return when (viewType) {
            VIEW_DAY -> TrailsDayViewHolder(R.layout.item_trails_day, parent, showDailyTourListener)
            VIEW_POINT -> TrailsDetailPointViewHolder(R.layout.item_trails_point, parent)
            VIEW_TOUR -> TrailsDetailTourViewHolder(R.layout.item_trails_tour, parent, imageClickedListener)
            VIEW_MEMBER -> TrailsMemberViewHolder(R.layout.item_member_device, parent, callMemberIntentListener, selectedColor, { isDetailsAllowed })
            VIEW_PROGRESS -> TrailsProgressHolder(R.layout.item_progress_dialog, parent)
            VIEW_PLACE -> TrailsDetailPlaceViewHolder(R.layout.item_trails_place, parent)
            else -> TrailsDayViewHolder(R.layout.item_trails_day, parent, showDailyTourListener)
        }
    }

    /**
     * Checks run in this order, so an item that matches several classes takes the first match.
     * Trails with type "point" are points and all other Trails are tours. Anything unmatched falls
     * back to a day row.
     */
    override fun getItemViewType(position: Int): Int {
        if (items[position] is Day) {
            return VIEW_DAY
        }

        if (items[position] is Device) {
            return VIEW_MEMBER
        }

        if (items[position] is PlaceForTrailsItem) {
            return VIEW_PLACE
        }

        if (items[position] is ProgressItem) {
            return VIEW_PROGRESS
        }

        if (items[position] is Trails) {
            if ((items[position] as Trails).type == "point") {
                return VIEW_POINT
            }
            return VIEW_TOUR
        }
        return VIEW_DAY
    }

    fun updateVisibilityAccess(isEditAllowed: Boolean) {
        isDetailsAllowed = isEditAllowed
        notifyDataSetChanged()
    }

    fun addLoading() {
        // The loading row sits at the end of the list, where updateItems looks for it and removes
        // it.
        items.add(ProgressItem())
        notifyDataSetChanged()
    }

    /**
     * Appends to items instead of replacing them, so callers clear items first.
     */
    fun findFisrtAndLastElements(trails: LinkedHashSet<BaseTrailItem>) {
        val list = ArrayList<BaseTrailItem>()
        var lastItem: BasePointItem? = null
        var lastDay = ""
        var isFirstElement = false
        // Trace, where P are BasePointItem items and X is neither a Day nor a BasePointItem: Day
        // A, P1, P2, X, Day B, P3 becomes A, P1 (first), X, P2 (last), B, P3 (first and last).
        trails.forEach { item ->
            if (item is Day) {
                // A Day whose day matches that of the last Day seen is dropped, so repeated
                // headers for one day collapse into the first one.
                if (item.day != lastDay) {
                    if (lastItem != null) {
                        // Removing and re-adding moves the last point behind any non-point items
                        // that came after it, right before the new Day. It is then forgotten, so a
                        // day with no points does not take it.
                        list.remove(lastItem!!)
                        lastItem?.isLastElement = true
                        list.add(lastItem!!)
                        lastItem = null
                    }
                    list.add(item)
                    // The next point seen becomes the first point of this day.
                    isFirstElement = true
                }
                lastDay = item.day

            } else {
                if (item is BasePointItem) {
                    lastItem = item
                    // Flags are reset on every pass because updateItems feeds back points already
                    // marked in an earlier pass.
                    lastItem?.isLastElement = false
                    lastItem?.isFirstElement = false
                    if (isFirstElement) {
                        lastItem?.isFirstElement = true
                        isFirstElement = false
                    }

                    // A point that is the final element of the whole set closes its day here,
                    // since no later Day will.
                    if (trails.indexOf(item) == trails.size - 1) {
                        lastItem?.isLastElement = true
                    }
                }

                list.add(item)
            }
        }
        items.addAll(list)
        notifyDataSetChanged()
    }

    private fun checkForDuplicate(list: List<BaseTrailItem>): LinkedHashSet<BaseTrailItem> {
        val hashSet = LinkedHashSet<BaseTrailItem>()
        hashSet.addAll(list)
        return hashSet
    }

    fun addItems(trails: List<BaseTrailItem>) {
        items.clear()
        val hashSet = checkForDuplicate(trails)
        findFisrtAndLastElements(hashSet)
    }

    fun updateItems(trails: List<BaseTrailItem>) {
        if (items.isNotEmpty()) {
            if (items[items.size - 1] is ProgressItem) {
                items.removeAt(items.size - 1)
            }
        }
        // Old and new items are merged before duplicates are removed. A repeated item from the
        // next page is dropped, and the flags are worked out again over the whole list.
        items.addAll(trails)
        val hashSet = checkForDuplicate(items)
        items.clear()
        findFisrtAndLastElements(hashSet)
    }

    companion object {
        private const val VIEW_DAY = 1
        private const val VIEW_POINT = 2
        private const val VIEW_TOUR = 3
        private const val VIEW_MEMBER = 4
        private const val VIEW_PROGRESS = 5
        private const val VIEW_PLACE = 6
    }
}
