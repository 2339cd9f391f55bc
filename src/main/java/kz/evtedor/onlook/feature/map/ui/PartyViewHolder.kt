/*
 * Binds one Party into a list row: its title, its code formatted through the circle_code string,
 * and a circle filled with its color. A check image shows only on the row whose id equals the
 * selectedId given at construction. The base class receives a no-op listener, so taps reach
 * callers only through the edit icon and the item container.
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
import kz.evtedor.onlook.common.models.Party
import kz.evtedor.onlook.common.ui.CustomCircleView

class PartyViewHolder(
    @LayoutRes layoutId: Int, val parent: ViewGroup,
    private val itemListener: (Party) -> Unit,
    private val editListener: (Party) -> Unit,
    private val selectedId: String,
) : BaseViewHolder<Party>(layoutId, parent, {}) {

    private val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
    private val codeTextView: TextView = itemView.findViewById(R.id.codeTextView)
    private val iconView: CustomCircleView = itemView.findViewById(R.id.iconView)
    private val partyImageView: ImageView = itemView.findViewById(R.id.partyImageView)
    private val editImageView: ImageView = itemView.findViewById(R.id.editImageView)
    private val itemContainer: LinearLayout = itemView.findViewById(R.id.itemContainer)

    override fun onBind(item: Party) {
        super.onBind(item)

        nameTextView.text = item.title
        codeTextView.text = parent.context.getString(R.string.circle_code, item.code)

        // A null or empty color is replaced with a default and written back into the item itself,
        // so later readers of item.color see "#E65D72" too.
        if (TextUtils.isEmpty(item.color)) {
            item.color = "#E65D72"
        }

        iconView.fillColor = Color.parseColor(item.color)
        // The comparison is against the id fixed when the holder was built.
        if (item.id == selectedId)
            partyImageView.visibility = View.VISIBLE
        else
            partyImageView.visibility = View.GONE

        editImageView.setOnClickListener{ editListener.invoke(item)}
        itemContainer.setOnClickListener { itemListener.invoke(item) }
    }
}
