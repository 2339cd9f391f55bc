/*
 * Builds device rows for the list; each holder gets the item layout, the delete callback and the
 * edit flag, which is fixed when the adapter is created and cannot change afterwards.
 */
package kz.evtedor.onlook.feature.devices.ui

import android.view.ViewGroup
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseAdapter
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Device

class DevicesAdapter(
    private val listener: (Device) -> Unit,
    private val isEditMode: Boolean,
) : BaseAdapter<Device>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<Device> {
        return DevicesViewHolder(R.layout.item_devices, parent, listener, isEditMode)
    }
}
