/*
 * Shows one drawable resource id in an icon-picker cell, marks it as chosen when it equals the
 * icon given at construction, and passes the id to the listener on a tap. onBind needs the
 * three-argument constructor, because the empty one leaves view and listener unset and onBind
 * would then throw.
 */
package kz.evtedor.onlook.feature.my_places.viewholders

import android.view.View
import android.widget.ImageView

import kz.evtedor.onlook.R

class PlaceIconChoosingViewHolder() {
    private lateinit var view: View
    private lateinit var listener: (Int) -> Unit
    private var selectedIcon: Int = 0

    constructor(view: View, listener: (Int) -> Unit, selectedIcon: Int) : this() {
        this.view = view
        this.listener = listener
        this.selectedIcon = selectedIcon
    }

    fun onBind(item: Int) {
        val iconImageView: ImageView = view.findViewById(R.id.iconImageView)
        val chosenImageView: ImageView = view.findViewById(R.id.chosenImageView)
        iconImageView.setImageResource(item)

        view.setOnClickListener {
            listener.invoke(item)
        }
        // Both branches set the overlay and the alpha, so a view that is bound again keeps nothing
        // from its earlier item.
        if (selectedIcon == item) {
            chosenImageView.visibility = View.VISIBLE
            iconImageView.alpha = 0.2f
        } else {
            chosenImageView.visibility = View.GONE
            iconImageView.alpha = 1.0f
        }
    }
}
