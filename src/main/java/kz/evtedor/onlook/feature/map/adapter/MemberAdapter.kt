/*
 * Member list adapter that creates a MemberViewHolder for each device. It shares one details flag
 * with every holder and rebinds all rows whenever that flag changes.
 */
package kz.evtedor.onlook.feature.map.adapter

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.feature.map.ui.MemberViewHolder

class MemberAdapter(
    private val color: String,
    private val listener: (Device) -> Unit,
    private val memberClickListener: (Device) -> Unit
) : BaseAdapter<Device>() {

    private var isDetailsAllowed = false

    fun updateVisibilityAccess(isDetailsAllowed: Boolean) {
        // Setting the flag alone would not update the rows already shown, so every row is rebound
        // here.
        this.isDetailsAllowed = isDetailsAllowed
        notifyDataSetChanged()
    }

    /**
     * The holder gets a lambda rather than the value, so even holders created earlier read the
     * flag as it is now.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Device> =
        MemberViewHolder(R.layout.item_member_device, parent, listener, color, { isDetailsAllowed }, memberClickListener)
}
