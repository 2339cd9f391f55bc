/*
 * Fills one list row with a Device and the Member who owns it, using a fresh Member when the
 * device has no owner. onBind picks one of three layouts. The user's own row hides the address,
 * the call button and the time line. Another member's row shows model, address, battery, distance
 * and time when isDetailsAllowed() returns true, each part gated by that member's showBattery and
 * geoShare flags. Otherwise every detail shows the hidden string in light gray. Rows are recycled,
 * so each branch must set every view it relies on.
 */
package kz.evtedor.onlook.feature.map.ui

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.basement.BaseViewHolder
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.utils.DateTimeUtils
import kz.evtedor.onlook.utils.getBattery
import kz.evtedor.onlook.utils.getBatteryIcon

class MemberViewHolder(
    @LayoutRes layoutId: Int,
    val parent: ViewGroup,
    val listener: (Device) -> Unit,
    val color: String,
    val isDetailsAllowed: () -> Boolean,
    val memberClickListener: (Device) -> Unit,
) :
    BaseViewHolder<Device>(layoutId, parent, listener) {

    private val context = parent.context
    private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    private val batteryTextView: TextView = itemView.findViewById(R.id.batteryTextView)
    private val avatarView: AvatarView = itemView.findViewById(R.id.avatarView)
    private val batteryImageView: ImageView = itemView.findViewById(R.id.batteryImageView)
    private val phoneCallImageView: ImageView = itemView.findViewById(R.id.phoneCallImageView)
    private val distanceTextView: TextView = itemView.findViewById(R.id.distanceTextView)
    private val locationImageView: ImageView = itemView.findViewById(R.id.locationImageView)
    private val timeTextView: TextView = itemView.findViewById(R.id.timeTextView)
    private val timeImageView: ImageView = itemView.findViewById(R.id.timeImageView)
    private val phoneTextView: TextView = itemView.findViewById(R.id.phoneModelTextView)
    private val adressTextView: TextView = itemView.findViewById(R.id.addressTextView)
    private val timeContainer: LinearLayout = itemView.findViewById(R.id.timeContainer)
    private val distanceContainer: LinearLayout = itemView.findViewById(R.id.distanceContainer)

    override fun onBind(item: Device) {
        super.onBind(item)
        // Without an owner the row is built from a default Member, so the reads below need no null
        // checks and the flags take whatever defaults Member() has.
        val member = item.owner ?: Member()
        // Both click listeners are set on every bind so they capture this item, not one left from
        // an earlier bind of the recycled view.
        itemView.setOnClickListener { memberClickListener.invoke(item) }
        nameTextView.text = member.name
        // The color string is parsed on every bind and must be a form Color.parseColor accepts,
        // such as "#E65D72"; otherwise parseColor throws IllegalArgumentException.
        avatarView.fillColor = Color.parseColor(color)
        avatarView.setName(member.name)
        avatarView.photo = member.photo
        phoneCallImageView.setOnClickListener { listener.invoke(item) }

        if (member.me) {
            adressTextView.visibility = View.GONE
            phoneCallImageView.visibility = View.GONE
            timeContainer.visibility = View.GONE
            // A recycled view may last have shown another member, so these fields go back to the
            // layout's empty state.
            batteryTextView.text = ""
            batteryImageView.setImageResource(R.drawable.ic_battery_hidden)
            phoneTextView.text = ""
            distanceTextView.text = ""
            locationImageView.setImageResource(R.drawable.ic_location_hidden)
        } else {
            // Made visible again because a recycled view may last have held the user's own row,
            // where this container was hidden.
            timeContainer.visibility = View.VISIBLE
            // The lambda is called on each bind, so a change in permission appears once the row is
            // bound again.
            if (isDetailsAllowed()) {
                adressTextView.text = item.address

                phoneTextView.text = item.model

                if (member.showBattery) {
                    batteryTextView.text = getBattery(item.battery)
                    // The color goes back to dark blue because the hidden branches leave it light
                    // gray on a recycled view.
                    batteryTextView.setTextColor(context.resources.getColor(R.color.colorDarkBlue))
                    batteryImageView.setImageResource(getBatteryIcon(item.battery))
                } else {
                    batteryTextView.setText(R.string.hidden)
                    batteryTextView.setTextColor(context.resources.getColor(R.color.lightGray))
                    batteryImageView.setImageResource(R.drawable.ic_battery_hidden)
                }

                avatarView.setMember(member)

                // With geoShare off, the distance, time and location views switch to their hidden
                // variants and the address is removed.
                if(member.geoShare) {
                    distanceTextView.text = item.destination
                    distanceTextView.setTextColor(context.resources.getColor(R.color.colorDarkBlue))
                    timeImageView.setImageResource(R.drawable.ic_time)
                    locationImageView.setImageResource(R.drawable.ic_location)
                    // The timestamp is multiplied by 1000, so a stored 60 reaches the formatter as
                    // 60000, and the result is padded with one space on each side.
                    timeTextView.text =
                        " ${
                            DateTimeUtils.formatUserLastUpdatedTimeAgoString(context,
                                item.timestamp * 1000)
                        } "
                    timeTextView.setTextColor(context.resources.getColor(R.color.colorDarkBlue))
                    adressTextView.visibility = View.VISIBLE


                }else{
                    timeImageView.setImageResource(R.drawable.ic_time_hidden)
                    locationImageView.setImageResource(R.drawable.ic_location_hidden)
                    timeTextView.setText(R.string.hidden)
                    distanceTextView.setText(R.string.hidden)
                    adressTextView.visibility = View.GONE
                    distanceTextView.setTextColor(context.resources.getColor(R.color.lightGray))
                    timeTextView.setTextColor(context.resources.getColor(R.color.lightGray))
                }


                // TextUtils.isEmpty is true for both null and "", so the call icon appears only
                // when the member has a phone number.
                if (TextUtils.isEmpty(member.phone))
                    phoneCallImageView.visibility = View.GONE
                else
                    phoneCallImageView.visibility = View.VISIBLE
            } else {
                // Without details, every field shows the hidden string in light gray and the call
                // icon is removed; the time container stays visible as set above.
                adressTextView.visibility = View.GONE
                batteryTextView.setText(R.string.hidden)
                batteryTextView.setTextColor(context.resources.getColor(R.color.lightGray))
                batteryImageView.setImageResource(R.drawable.ic_battery_hidden)
                timeImageView.setImageResource(R.drawable.ic_time_hidden)
                locationImageView.setImageResource(R.drawable.ic_location_hidden)
                phoneTextView.setText(R.string.hidden)
                timeTextView.setText(R.string.hidden)
                distanceTextView.setText(R.string.hidden)
                distanceTextView.setTextColor(context.resources.getColor(R.color.lightGray))
                timeTextView.setTextColor(context.resources.getColor(R.color.lightGray))
                phoneCallImageView.visibility = View.GONE
            }
        }
    }
}
