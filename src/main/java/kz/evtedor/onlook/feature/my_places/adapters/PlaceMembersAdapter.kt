/*
 * Builds member rows for a place's notification settings. Every row gets a PlaceMembersViewHolder
 * on the same layout, handed the edit-mode flag and the two Member switch callbacks.
 */
package kz.evtedor.onlook.feature.my_places.adapters

import android.view.ViewGroup

import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.feature.my_places.viewholders.PlaceMembersViewHolder

class PlaceMembersAdapter(
        private val isEditMode: Boolean,
        private val inSwitchListener: (Member) -> Unit,
        private val outSwitchListener: (Member) -> Unit
) : BaseAdapter<Member>() {

    /**
     * viewType is ignored, so every position gets this same holder type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Member> {
        return PlaceMembersViewHolder(
                R.layout.item_place_notification_member,
                parent,
                isEditMode,
                inSwitchListener,
                outSwitchListener
        )
    }

}
