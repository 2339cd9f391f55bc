/*
 * Binds one row of the trail list to a Device and its owner. It casts the item, takes the owner
 * (or a default Member), sets the name and the avatar colour, and then picks one of three states.
 * The user's own row hides the address, the call button and the time. Another member's row shows
 * details only when isDetailsAllowed returns true, with the battery and location fields each gated
 * by the member's flags. Otherwise every field shows the hidden text and icons. Each branch sets
 * text and visibility explicitly, so a recycled row does not keep the previous item's values.
 */
package kz.evtedor.onlook.feature.map.ui

import android.content.Context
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
import kz.evtedor.onlook.common.models.BaseTrailItem
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.models.Member
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.utils.getBattery
import kz.evtedor.onlook.utils.getBatteryIcon
import kz.evtedor.onlook.utils.DateTimeUtils

/**
 * color must be a string that Color.parseColor accepts, and it is parsed on every bind.
 * isDetailsAllowed is called on every bind, so its answer can differ between rows bound at
 * different times.
 */
class TrailsMemberViewHolder(
  @LayoutRes layoutId: Int,
  val parent: ViewGroup,
  val listener: (Device) -> Unit,
  val color: String,
  val isDetailsAllowed: () -> Boolean
) : BaseViewHolder<BaseTrailItem>(layoutId, parent, {}) {

  private val context: Context = parent.context

  private val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
  private val batteryTextView = itemView.findViewById<TextView>(R.id.batteryTextView)
  private val avatarView = itemView.findViewById<AvatarView>(R.id.avatarView)

  private val batteryImageView = itemView.findViewById<ImageView>(R.id.batteryImageView)
  private val phoneCallImageView = itemView.findViewById<ImageView>(R.id.phoneCallImageView)

  private val distanceTextView = itemView.findViewById<TextView>(R.id.distanceTextView)
  private val locationImageView = itemView.findViewById<ImageView>(R.id.locationImageView)

  private val timeTextView = itemView.findViewById<TextView>(R.id.timeTextView)
  private val timeImageView = itemView.findViewById<ImageView>(R.id.timeImageView)

  private val phoneTextView = itemView.findViewById<TextView>(R.id.phoneModelTextView)
  private val adressTextView = itemView.findViewById<TextView>(R.id.addressTextView)
  private val timeContainer = itemView.findViewById<LinearLayout>(R.id.timeContainer)
  private val distanceContainer = itemView.findViewById<LinearLayout>(R.id.distanceContainer)

  override fun onBind(item: BaseTrailItem) {
    // The item must be a Device; any other BaseTrailItem throws ClassCastException here, before
    // super.onBind runs.
    val device = item as Device
    super.onBind(item)
    // A device with no owner is shown with a default Member, so the fields below read that
    // Member's defaults.
    val member = device.owner ?: Member()
    // Clears any row click listener, so only the call icon reacts to taps.
    itemView.setOnClickListener(null)
    nameTextView.text = member.name
    avatarView.fillColor = Color.parseColor(color)
    avatarView.setName(member.name)
    avatarView.photo = member.photo

    // The lambda captures this bind's device; binding the row again replaces it.
    phoneCallImageView.setOnClickListener {
      listener(device)
    }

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
      // Shows the time container again, since an earlier bind of the user's own row may have
      // hidden it.
      timeContainer.visibility = View.VISIBLE
      if (isDetailsAllowed()) {
        adressTextView.text = device.address
        phoneTextView.text = device.model

        if (member.showBattery) {
          batteryTextView.text = getBattery(device.battery)
          batteryTextView.setTextColor(parent.context.resources.getColor(R.color.colorDarkBlue))
          batteryImageView.setImageResource(getBatteryIcon(device.battery))
        } else {
          batteryTextView.setText(R.string.hidden)
          batteryTextView.setTextColor(context.resources.getColor(R.color.lightGray))
          batteryImageView.setImageResource(R.drawable.ic_battery_hidden)
        }
        // Called after the name and photo were set above, and only when details are allowed.
        avatarView.setMember(member)

        if (member.geoShare) {
          distanceTextView.text = device.destination
          distanceTextView.setTextColor(context.resources.getColor(R.color.colorDarkBlue))
          timeImageView.setImageResource(R.drawable.ic_time)
          locationImageView.setImageResource(R.drawable.ic_location)
          // device.timestamp is multiplied by 1000, so it is read as seconds and passed on as
          // milliseconds: 1700000000 becomes 1700000000000.
          timeTextView.text = DateTimeUtils.formatUserLastUpdatedTimeAgoString(context, device.timestamp * 1000)
          timeTextView.setTextColor(context.resources.getColor(R.color.colorDarkBlue))
          // The address is shown only while geoShare is on; otherwise it stays gone.
          adressTextView.visibility = View.VISIBLE
        } else {
          timeImageView.setImageResource(R.drawable.ic_time_hidden)
          locationImageView.setImageResource(R.drawable.ic_location_hidden)
          timeTextView.setText(R.string.hidden)
          distanceTextView.setText(R.string.hidden)
          adressTextView.visibility = View.GONE
          distanceTextView.setTextColor(context.resources.getColor((R.color.lightGray)))
          timeTextView.setTextColor(context.resources.getColor((R.color.lightGray)))
        }

        // TextUtils.isEmpty is true for both null and an empty phone, and in either case the call
        // icon is hidden.
        if (TextUtils.isEmpty(member.phone)) {
          phoneCallImageView.visibility = View.GONE
        } else {
          phoneCallImageView.visibility = View.VISIBLE
        }
      } else {
        // When details are not allowed, every field shows the hidden string in lightGray, and the
        // call icon is gone.
        adressTextView.visibility = View.GONE
        batteryTextView.setText(R.string.hidden)
        batteryTextView.setTextColor(context.resources.getColor(R.color.lightGray))
        batteryImageView.setImageResource(R.drawable.ic_battery_hidden)

        timeImageView.setImageResource(R.drawable.ic_time_hidden)
        locationImageView.setImageResource(R.drawable.ic_location_hidden)

        phoneTextView.setText(R.string.hidden)
        timeTextView.setText(R.string.hidden)
        distanceTextView.setText(R.string.hidden)

        distanceTextView.setTextColor(context.resources.getColor((R.color.lightGray)))
        timeTextView.setTextColor(context.resources.getColor((R.color.lightGray)))
        phoneCallImageView.visibility = View.GONE
      }
    }
  }
}
