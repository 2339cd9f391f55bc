package kz.evtedor.onlook.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.io.ByteArrayOutputStream
import kz.evtedor.onlook.R
import kz.evtedor.onlook.common.models.Device
import kz.evtedor.onlook.common.ui.AvatarView
import kz.evtedor.onlook.common.ui.CustomCircleView

fun addUserMarkerCurrentDevice(context: Context, color: String): Bitmap {
    return addUserMarker(context, "", color, true)
}

fun fromBitmapToString(bitmap: Bitmap): String {
    val stream = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
    val byteArray = stream.toByteArray()

    return Base64.encodeToString(byteArray, Base64.DEFAULT)
}

fun addUserMarker(context: Context, model: String, color: String, nowUsed: Boolean): Bitmap {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    val markerView = inflater.inflate(R.layout.marker_map_user_current, null)
    val circleView = markerView.findViewById<CustomCircleView>(R.id.circle_view)
    circleView.fillColor = Color.parseColor(color)

    if (!nowUsed) {
        val modelTextView = markerView.findViewById<TextView>(R.id.modelTextView)
        modelTextView.setText(model)
        modelTextView.setVisibility(View.VISIBLE)
        modelTextView.setTextColor(Color.parseColor(color))
    }

    return drawMarkerView(markerView)
}

fun getBitmapForDevice(context: Context, device: Device, bitmap: Bitmap?, color: String): Bitmap {
    return if (device.owner!!.me) {
        addUserMarker(context, device.model, color, device.me)
    } else
        addOthersMarker(context, device, bitmap, color)
}

fun addOthersMarker(context: Context, device: Device, bitmap: Bitmap?, color: String): Bitmap {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val markerView = inflater.inflate(R.layout.marker_for_others, null)
    val modelTextView = markerView.findViewById<TextView>(R.id.modelTextView)
    val avatarView = markerView.findViewById<AvatarView>(com.family.tracker.kids.gps.locator.phone.free.R.id.avatarView)

    modelTextView.text = device.model
    modelTextView.setTextColor(Color.parseColor(color))

    val name = device.owner?.name
    if (name != null) {
        avatarView.setName(name)
    }

    device.owner?.photo?.let { avatarView.photo = it }
    avatarView.fillColor = Color.parseColor(color)
    if (bitmap != null) {
        avatarView.setImageBitmap(bitmap)
    }
    return drawMarkerView(markerView)
}

private fun drawMarkerView(markerView: View): Bitmap {
    markerView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)

    markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)

    val bitmap = Bitmap.createBitmap(markerView.measuredWidth, markerView.measuredHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    markerView.draw(canvas)
    return bitmap
}

fun vectorToBitmap(id: Int, context: Context?): Bitmap {

    val resources = context?.resources ?: throw NullPointerException()
    val vectorDrawable = ResourcesCompat.getDrawable(resources, id, null) ?: throw NullPointerException()

    val bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(bitmap)
    vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
    vectorDrawable.draw(canvas)

    return bitmap
}

fun getBatteryIcon(battery: Int): Int {
    return when {
        81 <= battery && 100 >= battery -> R.drawable.ic_battery_100
        51 <= battery && 80 >= battery -> R.drawable.ic_battery_75
        21 <= battery && 50 >= battery -> R.drawable.ic_battery_50
        6 <= battery && 20 >= battery -> R.drawable.ic_battery_25
        else -> R.drawable.ic_battery_0
    }
}
