package kz.evtedor.onlook.common.basement

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Inflates layoutId into parent; a tap on the row hands the bound item to listener.
 */
abstract class BaseViewHolder<T>(@LayoutRes layoutId: Int, parent: ViewGroup, private val listener: (T) -> Unit) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {

    open fun onBind(item: T) {
        itemView.setOnClickListener { listener.invoke(item) }
    }
}
