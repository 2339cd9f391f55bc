/*
 * Base RecyclerView adapter over an owned list, where each holder binds the item at its position.
 */
package kz.evtedor.onlook.common.basement

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {

    val items = ArrayList<T>()

    /**
     * Replaces the whole list and redraws every row, so an empty list clears the view.
     */
    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        holder.onBind(items[position])
    }
}
