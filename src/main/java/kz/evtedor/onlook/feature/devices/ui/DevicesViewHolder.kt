/*
 * Binds one device row: it shows the device name, and in edit mode it shows a delete icon for any
 * device whose me flag is false, which passes that device to the callback.
 */
package kz.evtedor.onlook.feature.devices.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Device

class DevicesViewHolder(
    @LayoutRes layoutId: Int,
    val parent: ViewGroup,
    val listener: (Device) -> Unit,
    val isEditMode: Boolean
) : BaseViewHolder<Device>(layoutId, parent, listener) {

    private val deviceNameTextView: TextView =
        itemView.findViewById(R.id.deviceNameTextView)

    private val deleteDeviceImageView: ImageView =
        itemView.findViewById(R.id.deleteDeviceImageView)

    override fun onBind(item: Device) {
        super.onBind(item)

        deviceNameTextView.text = item.name

        // Removes any row click listener, so tapping the row does nothing and deletion is
        // reachable only through the icon.
        itemView.setOnClickListener(null)

        if (isEditMode) {
            // The device flagged as me never gets a delete icon, and its icon listener is cleared
            // so that a previous binding's listener does not survive.
            if (item.me) {
                deleteDeviceImageView.visibility = View.GONE
                deleteDeviceImageView.setOnClickListener(null)
            } else {
                deleteDeviceImageView.visibility = View.VISIBLE

                deleteDeviceImageView.setOnClickListener {
                    listener(item)
                }
            }
        } else {
            deleteDeviceImageView.visibility = View.GONE
        }
    }
}
